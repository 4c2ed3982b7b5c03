/*
 * Runs Bitly's OAuth sign-in in a WebView and hands an access token back to the activity that
 * launched it. onCreate reads the client id, secret and redirect URI from the intent extras and
 * loads the authorize page. The WebViewClient watches for navigation to the redirect URI, takes
 * the code query parameter and starts GetBitLyTokenTask. That task posts the exchange request,
 * parses the token from the reply and calls onResult, which sets RESULT_OK and finishes.
 */
package com.solronex.net.shortening;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.solronex.helper.UCLogger;
import com.solronex.net.HttpTransport;
import com.solronex.sharedlibrary.R;

import java.util.HashMap;
import java.util.Map;

public class BitLyAuthActivity extends Activity {

    /**
     * Extra key under which onResult returns the token, or null when the token reply could not be
     * parsed.
     */
    public static final String RESULT_ACCESS_KEY="result";

    public static final String CLIENT_ID="client_id", REDIRECT_URI="redirect_uri", CLIENT_SECRET="client_secret";

    public static final int REQUEST_CODE=31988;


    private WebView webView;
    private ProgressBar progress;

    String clientId;
    String clientSecret;
    String redirectUri;

    /**
     * The launching intent itself is returned as the result data, so the caller gets back its own
     * extras plus the result key; RESULT_OK is set even when result is null.
     */
    private void onResult(String result){
        Intent data=getIntent();
        data.putExtra(RESULT_ACCESS_KEY, result);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bitly_auth);

        Intent intent=getIntent();
        if (intent==null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }

        redirectUri=getIntent().getStringExtra(REDIRECT_URI);
        clientId=getIntent().getStringExtra(CLIENT_ID);
        clientSecret=getIntent().getStringExtra(CLIENT_SECRET);

        webView=(WebView)findViewById(R.id.bitly_webview);
        progress=(ProgressBar)findViewById(R.id.bitly_progress);
        webView.getSettings().setJavaScriptEnabled(true);

        String authUrl="https://bitly.com/oauth/authorize?client_id=" + clientId + "&redirect_uri=" + redirectUri;
        webView.setWebViewClient(new WebViewClient(){

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only navigations that start with the redirect URI are handled here; every other
                // URL returns false, so the WebView loads it itself, such as the login and consent
                // pages.
                if (url.startsWith(redirectUri)) {

                    if (url.contains("code=")) {
                        try {
                            Uri uri=Uri.parse(url);
                            String code=uri.getQueryParameter("code");
                            if (code!=null) {

                                Map<String,String> map=new HashMap<String, String>();
                                map.put("code", code);
                                map.put("redirect_uri", redirectUri);
                                map.put("client_id", clientId);
                                map.put("client_secret", clientSecret);

                                new GetBitLyTokenTask().execute(map);
                                // Returning true keeps the WebView from loading the redirect URI
                                // itself while the exchange runs.
                                return true;
                            }

                        } catch (Exception e) {
                            // some invalid uri was passed
                        }
                    }

                    // A match with no code finishes without calling setResult, so the caller sees
                    // RESULT_CANCELED, which is Android's default result.
                    if (url.equalsIgnoreCase(redirectUri)) {
                        finish();
                    }

                }

                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The spinner is hidden after the first page finishes, and nothing shows it again
                // on later pages.
                progress.setVisibility(View.GONE);
            }
        });


        webView.loadUrl(authUrl);

    }


    private class GetBitLyTokenTask extends AsyncTask<Map<String, String>, Void, String> {

        private static final String URL = "https://api-ssl.bitly.com/oauth/access_token";

        @Override
        protected String doInBackground(Map<String, String>... maps) {
            HttpTransport.HttpReturnCode error = new HttpTransport.HttpReturnCode();

            try {


                // Posts the code, redirect URI and client credentials as the form map; any
                // exception is logged and the task yields null.
                String response = HttpTransport.httpPost(URL, maps[0], null, error);


                return response;
            } catch (Exception e) {
                UCLogger.i("GetBitLyTokenTask", "Auth failed: " + e.toString());

            }

            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);


            try {
                // 13 is the length of access_token=; for a body access_token=abc&login=x this
                // leaves abc&login=x, and the next line cuts at the first & to give abc.
                String token=response.substring(response.indexOf("access_token=")+13);
                String token_final=token.substring(0, token.indexOf("&"));
                onResult(token_final);



            } catch (Exception e) {
                // Reached when response is null or has no & after the token, because the substring
                // calls then throw; the caller still gets RESULT_OK with a null result.
                onResult(null);
            }
        }



    }

}
