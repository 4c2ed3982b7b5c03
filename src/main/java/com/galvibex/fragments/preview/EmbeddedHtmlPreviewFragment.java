/*
 * Shows a web page in a WebView with a horizontal progress bar. The page is loaded in onCreateView
 * from the url field inherited from the base, so setUrl must come before view creation.
 * loadPreview is a no-op, so the base's reload on resume does nothing here, and each progress
 * update also notifies the listener.
 */
package com.galvibex.fragments.preview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.galvibex.R;

public class EmbeddedHtmlPreviewFragment extends BasePreviewFragment {

    private WebView webView;
    private String urlToShow;
    String htmlContent="";
    private ProgressBar mProgressBarWeb;


    public static BasePreviewFragment instantiate(Context context, String url, OnStateChangedListener stateListener) {
        EmbeddedHtmlPreviewFragment fragment = new EmbeddedHtmlPreviewFragment();
        fragment.setOnStateChangedListener(stateListener);
        return fragment;
    }

    @Override
    public void loadPreview(String url) {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.embedded_html_preview, container, false);
        webView = (WebView) v.findViewById(R.id.webview);
        mProgressBarWeb = (ProgressBar) v.findViewById(R.id.progressweb);
        urlToShow = "";
        // A WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient() {
        });
        // Starts the bar at 0 before any progress callback arrives.
        showWebProgressBar();
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                mProgressBarWeb.setVisibility(View.VISIBLE);
                updateWebProgressBar(newProgress);
                if (newProgress == 100) {
                    hideWebProgressBar();
                }

                // Called on every progress change, not only at 100, and always with a null url.
                if(stateListener!=null)stateListener.onPreviewLoadFinished(EmbeddedHtmlPreviewFragment.this, null);
            }
        });
        webView.loadUrl(urlToShow);
        WebSettings webSettings = webView.getSettings();
        // Plugins and JavaScript are enabled before the final load so the page runs with them.
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setJavaScriptEnabled(true);
        webView.setScrollbarFadingEnabled(true);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.loadUrl(url);
        return v;
    }

    @Override
    public void onDestroyView() {
        // Destroys the WebView before super tears down the view hierarchy.
        webView.destroy();
        super.onDestroyView();
    }

    public void showWebProgressBar() {
        mProgressBarWeb.setVisibility(View.VISIBLE);
        mProgressBarWeb.setProgress(0);
        // Needs an attached activity to resolve the drawable.
        mProgressBarWeb.setProgressDrawable(AppCompatResources.getDrawable(getActivity(),R.drawable.progressbar_horizontal));
    }

    private void updateWebProgressBar(int progress) {
        mProgressBarWeb.setProgress(progress);
    }

    public void hideWebProgressBar() {
        mProgressBarWeb.setVisibility(View.GONE);
    }
}
