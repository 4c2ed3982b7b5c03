package com.galvibex;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;

import com.galvibex.misc.TwitterApiWrapper;
import com.galvibex.ui.LinkExplorerTweetAdapter;
import com.solronex.ui.MyLinkify;

import java.util.List;
import java.util.regex.Matcher;

/**
 * Link explorer, opened by the timeline when it is turned to landscape: the stored tweets that
 * carry a link, of all accounts or of the account column the timeline shows ("account_id"),
 * beside a browser. The timeline's current tweet ("tweet_id") is highlighted. Choosing a tweet
 * loads its first link; its dot is yellow while the page loads and green once it has loaded.
 * Turning back to portrait closes it.
 */
public class LinkExplorer extends GalvibexActivity {

	WebView browser;
	/**
	 * The tweet whose link the browser loads or shows.
	 */
	TwitterApiWrapper.Tweet shown;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_linkexplorer);

		browser = (WebView) findViewById(R.id.webview);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (shown != null) {
					shown.in_cache = 1;
					listadapter.notifyDataSetChanged();
				}
			}
		});

		listadapter = new LinkExplorerTweetAdapter(getListView(), tweetlists, mHandler, prefs.getFontSize(),
				prefs.isEnableRealNames(), this, prefs.isAvatarsEnabled(), prefs.isInvertBackground());
		setListAdapter(listadapter);

		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The load-more row gives its position instead of a tweet.
				Object item = listadapter.getItem(position);
				if (item instanceof TwitterApiWrapper.Tweet)
					openLink((TwitterApiWrapper.Tweet) item);
			}
		});

		showTweets(false);
		trackPageView("/linkexplorer");
	}

	/**
	 * Reads the tweets with a link from the database off the main thread.
	 */
	@Override
	public void showTweets(boolean jump_to_timeline) {
		final int column = getIntent().getIntExtra("account_id", -1);
		final long tweetId = getIntent().getLongExtra("tweet_id", -1);
		new Thread(new Runnable() {
			public void run() {
				int account = column >= 0 ? getCachedApi().getAccounts().get(column).getAccount_id() : -1;
				final List<TwitterApiWrapper.Tweet> links = getCachedApi().DBgetTimeline(account, 0, 1);
				mHandler.post(new Runnable() {
					public void run() {
						tweetlists = links;
						listadapter.setHighLightTweetId(tweetId);
						listadapter.setTweets(links);
						for (int i = 0; i < links.size(); i++)
							if (links.get(i).id == tweetId)
								getListView().setSelection(i);
					}
				});
			}
		}).start();
	}

	/**
	 * Loads the first link of the tweet, which the row shows on its own line.
	 */
	void openLink(TwitterApiWrapper.Tweet tweet) {
		Matcher m = MyLinkify.WEB_URL_PATTERN.matcher(tweet.text);
		if (!m.find())
			return;
		shown = tweet;
		tweet.in_cache = 0;
		listadapter.setHighLightTweetId(tweet.id);
		listadapter.notifyDataSetChanged();
		browser.loadUrl(m.group());
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
			finish();
	}
}
