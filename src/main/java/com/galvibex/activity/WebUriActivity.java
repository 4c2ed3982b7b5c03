/*
 * Shows a single web page, taken from the EXTRA_URL intent extra, inside a WebView and lets the
 * back key step through its history. A custom WebViewClient catches twitter.com intent links:
 * tweet intents open the app's own tweet box, with a reply prefix when in_reply_to is given, and
 * retweet intents load the tweet into the shared UberSocialActivity.currentStatus before opening
 * the retweet confirmation dialog. Once a finished page's URL differs from the requested one, the
 * client sets its override flag, and from then on other links open in an external viewer instead
 * of in the WebView. The page title captured on each finished load feeds the title bar.
 */
package com.galvibex.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solronex.net.HttpParameter;
import com.solronex.net.oauth.OAuthKeys;
import com.galvibex.R;
import com.galvibex.TimelineActivity;
import com.galvibex.UberSocialActivity;
import com.galvibex.misc.TwitterApiPlus;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class WebUriActivity extends TimelineActivity
{

   private WebView webView;
   private String urlToShow;
   /**
    * Last title reported by onPageFinished; populateTitleBarDescription reads it, so it stays
    * empty until a page finishes loading.
    */
   String pagetitle = "";
   public static final String EXTRA_URL = "EXTRA_URL";

   /** Called when the activity is first created. */
   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.main_weburi);
      webView = (WebView) findViewById(R.id.webview);
      // Empty when the extra is absent, so loadUrl below is given "" rather than null.
      urlToShow = "";
      if(getIntent().hasExtra(EXTRA_URL))
      {
         urlToShow = getIntent().getStringExtra(EXTRA_URL);
      }

      // The client is installed before loadUrl so the first load already goes through the
      // callbacks below.
      webView.setWebViewClient(new WebViewClient() {
         // Starts false so links stay inside the WebView; onPageFinished flips it once, and it
         // never goes back to false.
         private boolean override = false;

         public boolean shouldOverrideUrlLoading(WebView wview, String url) {

            boolean interceptUrl = false;

            // Every URL containing //twitter.com/intent makes this method return true, so the
            // WebView never loads it, even when neither branch below acts on it.
            if(url.contains("//twitter.com/intent")) {
               //then we will intercept the request and implement the appropriate Activity.
               interceptUrl = true;

               if(url.contains("twitter.com/intent/tweet")) try {
                  URL myUrl = new URL(url);
                  if( myUrl.getQuery() != null && myUrl.getQuery().length() > 0){
                     List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>();
                     // Fills the list with the URL's query parameters; if a value is repeated, the
                     // loop keeps the last one.
                     OAuthKeys.parseGetParameters(url,signatureBaseParams);

                     long in_reply_to  = -1;
                     String tweet_text = "";
                     for( HttpParameter p : signatureBaseParams  ){
                        // For "?in_reply_to=42&tweet_text=hi" this gives 42 and "hi"; a
                        // non-numeric id throws, and the catch below skips the tweet box.
                        if(p.getName().equals("in_reply_to"))
                           in_reply_to = Long.parseLong(p.getValue());

                        if(p.getName().equals("tweet_text"))
                           tweet_text = p.getValue();
                     }

                     // A reply fetches the original tweet to put its author's handle first, e.g.
                     // "@name hi", and stores it in the shared currentStatus.
                     if( in_reply_to > 0 ) {
                        UberSocialActivity.currentStatus = TwitterApiPlus.getInstance().getTwitterApi().getTweet(in_reply_to);
                        tweet_text = "@"+UberSocialActivity.currentStatus.user_screenname +" "+ tweet_text;
                     }

                     showTweetBox(tweet_text, in_reply_to, -1, -1, null);
                  }

               } catch (Exception e){
                  e.printStackTrace();
               }

               // Checked independently of the tweet branch, so a URL matching both patterns would
               // run both.
               if(url.contains("twitter.com/intent/retweet")) try{
                  URL myUrl = new URL(url);
                  if( myUrl.getQuery() != null && myUrl.getQuery().length() > 0){
                     List<HttpParameter> signatureBaseParams = new ArrayList<HttpParameter>();
                     OAuthKeys.parseGetParameters(url,signatureBaseParams);

                     long tweet_id = -1;
                     for( HttpParameter p : signatureBaseParams  )
                        if(p.getName().equals("tweet_id"))
                           tweet_id = Long.parseLong(p.getValue());

                     // The tweet is stored in the shared static currentStatus before the dialog
                     // opens, so it is in place by the time the dialog is shown.
                     if( tweet_id > 0 ) {
                        UberSocialActivity.currentStatus = TwitterApiPlus.getInstance().getTwitterApi().getTweet(tweet_id);
                        myShowDialog(DIALOG_RETWEET_AREYOUSURE);
                     }
                  }

               } catch (Exception e){
                  e.printStackTrace();
               }


            }

            // Only after override is set are non-intent links handed to ACTION_VIEW; returning
            // true then stops the WebView from loading them itself.
            if(override && !interceptUrl) {
               Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
               startActivity(intent);
            }

            return override || interceptUrl;

         }

         public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            pagetitle = view.getTitle();
            setTitle(view.getTitle());
            // Any finished URL other than the requested one, such as a redirect target or a
            // followed link, switches later navigation to the external viewer.
            if (!url.equals(urlToShow)) {
               override = true;
            }
         }
      });
      webView.loadUrl(urlToShow);
      WebSettings settings = webView.getSettings();
      settings.setPluginsEnabled(true);
      settings.setJavaScriptEnabled(true);

      webView.setScrollbarFadingEnabled(true);
      webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
   }

   @Override
   public void populateTitleBarDescription() {
      // Uses the title stored by onPageFinished and leaves the column title blank.
      setTitle(pagetitle);
      setColumnTitle("");
   }

   @Override
   public void onResume() {
      super.onResume();
      try {
         // Reloads the current page each time the activity comes back to the front; any exception
         // from the reload is printed and ignored.
         webView.loadUrl(webView.getUrl());
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back moves through WebView history first and falls through to the normal behaviour only
      // when there is no earlier page.
      if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
         webView.goBack();
         return true;
      } else
         return super.onKeyDown(keyCode, event);
   }

   public void onNewThemeLoadedDuringRuntime() {
   }
}
