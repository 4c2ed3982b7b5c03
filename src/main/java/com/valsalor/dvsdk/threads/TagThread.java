/*
 * Drives a staged JavaScript injection into a weakly held WebView, and each call to run() advances
 * whichever stages are still pending. On KitKat and newer, run() posts the rendered-event script
 * and the bootstrap script, whose evaluated result is taken as the impression id. Once that id has
 * arrived, a later run posts the tag-info query and the companion-id script, and completion is
 * reported through the callback when all four stage flags are set. Every script is built by
 * filling placeholders in templates from BootstrapData and runs on the main looper, so the flags
 * change asynchronously between runs. On older versions one combined script is loaded through
 * loadUrl instead.
 */
package com.valsalor.dvsdk.threads;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.entities.LogLevel;
import com.valsalor.dvsdk.entities.Visit;
import com.valsalor.dvsdk.managers.ErrorManager;
import com.valsalor.dvsdk.utils.LogsDispatcher;

import java.lang.ref.WeakReference;

/**
 * A thread class reponsible for the bootstrap js injection.
 */
public class TagThread extends Thread {
	private final BootstrapData bootstrapData;
	private final WeakReference<WebView> inspectedView;
	private final JSInjectionThreadCallback jsInjectionThreadCallback;
	private final ErrorManager errorManager;
	/**
	 * Counts bootstrap evaluations that returned no usable id. It is reset to 0 on success and
	 * compared in run() with getJsRetryCount(). It is written from the main-thread callback, hence
	 * volatile.
	 */
	private volatile int jsRetryCounter;

	/**
	 * The rendered and companion flags are set before their script is posted. The bootstrap and
	 * tag-info flags are set only inside the evaluation callback, when a valid result arrives.
	 */
	private volatile boolean didInjectSDKRendered;
    private volatile boolean didInjectBootstrapJs;
	private volatile boolean didInjectSDKCompanionId;
	private volatile boolean didInjectTagInfoJs;

	private final LogsDispatcher logsDispatcher;
	/**
	 * Raw bootstrap result as evaluateJavascript returns it, JSON-encoded and so possibly wrapped
	 * in double quotes; injectGetTagInfo strips those before use.
	 */
	private String fromJsImpressionId;
	/**
	 * While this is null, the scripts needing the SDK impression id return early without setting
	 * their flags, so completion cannot be reported until setVisit has been called.
	 */
	private Visit visit;

	public TagThread(BootstrapData bootstrapData,
					 WeakReference<WebView> inspectedView,
					 JSInjectionThreadCallback jsInjectionThreadCallback,
					 LogsDispatcher logsDispatcher,
					 ErrorManager errorManager) {
		this.bootstrapData = bootstrapData;
		this.inspectedView = inspectedView;
		this.jsInjectionThreadCallback = jsInjectionThreadCallback;
		this.errorManager = errorManager;
		jsRetryCounter = 0;
		this.logsDispatcher = logsDispatcher;
	}

	/**
	 * Used by run() below KitKat. It concatenates the bootstrap response, the rendered script and
	 * the companion-id script, then loads them with loadUrl. No result is read back and no flag is
	 * set, so each run repeats it.
	 */
	private void injectBlindBootstrapDataWithVisitImpressionId(final WebView webView) {

		if (null == visit) {
			return;
		}

		String jsFunction = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction();

        // Values are wrapped in single quotes, so a template fire({SDKImpId}) with impression id
        // 123 becomes fire('123').
        jsFunction = jsFunction.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");
        jsFunction = jsFunction.replace("{tpsServerAddress}", "\'" + bootstrapData.getTpsDnsName() + "\'");

		String companionFunction = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction();
		companionFunction = companionFunction.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");

		final String js = bootstrapData.getJsResponse() + "; " + jsFunction + "; " + companionFunction;
		// WebView methods must be called on the UI thread, so the script is posted to the main
		// looper rather than run on this thread.
		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {

				webView.loadUrl(js);

			}
		};
		mainHandler.post(myRunnable);
	}

	//just asking for impression id inject
	private void injectBootstrapJs(final WebView webView) {
		// The get-impression-id call comes after the bootstrap response, so the value passed to
		// onReceiveValue is that call's result.
		final String js = bootstrapData.getJsResponse() + " " +
				bootstrapData.getBootstrapDataJsApiFunctions().getGetImpressionIdFunction() + ";";

		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {
				// Below KitKat this runnable does nothing; run() takes the loadUrl path there
				// instead.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					if (null == webView) {
						return;
					}

					webView.evaluateJavascript(js, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {
							logsDispatcher.dispatchMessage("Bootstrap response JS: " + s, LogLevel.DEBUG);

							// The flag check keeps a late second result from calling the success
							// callback again when several posted scripts complete. A null, empty
							// or -1 result counts one retry.
							if (isValidJSResponse(s) && !didInjectBootstrapJs) {
								jsRetryCounter = 0;
								fromJsImpressionId = s;
								didInjectBootstrapJs = true;

								if (jsInjectionThreadCallback != null) {
									jsInjectionThreadCallback.tagInjectorSucceeded(inspectedView, s);
								}
							} else {
								jsRetryCounter++;
							}
						}
					});
				}

			}
		};

		mainHandler.post(myRunnable);

	}

	/**
	 * The tag-info query is built from the impression id with its double quotes removed, so a raw
	 * result "42" becomes 42 and {TagImpId} becomes '42'. Its own result, also stripped of double
	 * quotes, is passed on the first time it is valid.
	 */
	@SuppressLint("NewApi")
	private void injectGetTagInfo(final WebView webView, final String impressionId) {
		String fixedImpressionId = impressionId.replace("\"", "");
        String fixedJsResponse = bootstrapData.getBootstrapDataJsApiFunctions().getGetTagInfoQueryKey();
        final String request = fixedJsResponse.replace("{TagImpId}", "\'" + fixedImpressionId + "\'");

		logsDispatcher.dispatchMessage("injectGetTagInfo request: " + request + " " + fixedImpressionId, LogLevel.DEBUG);

		Handler mainHandler = new Handler(Looper.getMainLooper());

		Runnable myRunnable = new Runnable() {
			@Override
			public void run() {

				// isAttachedToWindow needs API 19, so the version check guards it. A detached view
				// gets no script.
				if (webView == null
						|| Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !webView.isAttachedToWindow()) {
					return;
				}

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

					webView.evaluateJavascript(request, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String s) {

							s = s.replace("\"", "");
							if (isValidJSResponse(s) && !didInjectTagInfoJs) {
								didInjectTagInfoJs = true;

								if (jsInjectionThreadCallback != null) {
									jsInjectionThreadCallback.tagInjectorFinishedTagInfoInjection(inspectedView, s);
								}
							}
						}
					});
				}

			}
		};

		mainHandler.post(myRunnable);
	}

	/**
	 * The flag is set before posting, so this script is posted at most once per instance, even if
	 * the runnable later returns early on a detached view.
	 */
	@SuppressLint("NewApi")
	private void injectSDKCompanionIdToJs(final WebView webView) {

		if (null == visit) {
			return;
		}

		if (!didInjectSDKCompanionId) {
			didInjectSDKCompanionId = true;

			String fixedJsResponse = bootstrapData.getBootstrapDataJsApiFunctions().getAddCompanionIdFunction();
			final String addCompanionIdJs = fixedJsResponse.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");

			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {

					if (webView == null ||
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !webView.isAttachedToWindow()) {

						return;
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

						webView.evaluateJavascript(addCompanionIdJs, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
								logsDispatcher.dispatchMessage("injectSDKCompanionIdToJs request: " + addCompanionIdJs, LogLevel.DEBUG);
							}
						});
					}

				}
			};

			mainHandler.post(myRunnable);
		}
	}

	/**
	 * Same once-only pattern as the companion injection. The rendered template gets both the SDK
	 * impression id and the TPS DNS name.
	 */
	@SuppressLint("NewApi")
	private void injectSDKRendered(final WebView webView) {

		if (null == visit) {
			return;
		}

		if (!didInjectSDKRendered) {
			didInjectSDKRendered = true;

			String jsFunction = bootstrapData.getBootstrapDataJsApiFunctions().getFireSdkRenderedFunction();

			jsFunction = jsFunction.replace("{SDKImpId}", "\'" + visit.getImpressionId() + "\'");
			jsFunction = jsFunction.replace("{tpsServerAddress}", "\'" + bootstrapData.getTpsDnsName() + "\'");
			final String finalJsFunction = jsFunction;

			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {

					if (webView == null ||
							Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !webView.isAttachedToWindow()) {
						return;
					}

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

						webView.evaluateJavascript(finalJsFunction, new ValueCallback<String>() {
							@Override
							public void onReceiveValue(String s) {
								logsDispatcher.dispatchMessage("injectSDKRendered request: " + finalJsFunction, LogLevel.DEBUG);
							}
						});
					}

				}
			};

			mainHandler.post(myRunnable);
		}
	}

	private boolean isValidJSResponse(String response) {
		// The -1 comparison ignores case, which for that string matters only in form.
		if (response == null || response.isEmpty() || response.equalsIgnoreCase("-1")) {
			return false;
		}

		return true;
	}

	@Override
	public void run() {
		try {

			// Abort if weak reference is null
			if (inspectedView == null || inspectedView.get() == null) {
				jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
				return;
			}

			// For example, with a limit of 3, after three invalid bootstrap results each run
			// reports failure instead of injecting.
			if (jsRetryCounter >= bootstrapData.getJsRetryCount()) {
				jsInjectionThreadCallback.tagInjectorFailed(inspectedView);
				return;
			}

			// Inject bootstrap js to web view
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				// Evaluation is asynchronous, so the tag-info and companion stages start on a run
				// after the one whose bootstrap result set didInjectBootstrapJs.
				if (!didInjectSDKRendered) {
					injectSDKRendered(inspectedView.get());
				}

				if (!didInjectBootstrapJs) {
					injectBootstrapJs(inspectedView.get());
				}

				if (didInjectBootstrapJs && !didInjectTagInfoJs) {
					injectGetTagInfo(inspectedView.get(), fromJsImpressionId);
				}

				if (didInjectBootstrapJs && !didInjectSDKCompanionId) {
					injectSDKCompanionIdToJs(inspectedView.get());
				}

				// All four flags are read again here, so completion is seen on the run after the
				// last callback sets its flag, not within that callback.
				if (didInjectSDKRendered && didInjectBootstrapJs && didInjectSDKCompanionId && didInjectTagInfoJs) {
					if (jsInjectionThreadCallback != null) {
						jsInjectionThreadCallback.tagInjectorFinishedAllInjections(inspectedView);
					}
				}

			} else {
				injectBlindBootstrapDataWithVisitImpressionId(inspectedView.get());
			}
		} catch (Exception ex) {
			errorManager.handleError(ex);
		}
	}

	/**
	 * Must be called before the visit-dependent stages can post anything.
	 */
	public void setVisit(Visit visit) {
		this.visit = visit;
	}
}
