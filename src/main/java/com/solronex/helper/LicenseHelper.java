package com.solronex.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Licence check of the paid build. A licence is granted only by a licensing server answer signed
 * for this app and verified with the app's public licence key. This build carries no licence key
 * and knows no licensing server, so no answer can be verified: every check ends as not licensed
 * and the callback's onGoToMarket is called.
 */
public class LicenseHelper {

    /**
     * How a check ended. Called on the main thread, after check or retry have returned.
     */
    public interface LicenseCallback {
        void onAllow();

        void onGoToMarket();

        void onRetry();

        void onError();
    }

    /**
     * Runs the checks of one screen; onDestroy stops it reporting to that screen.
     */
    public static class LicenseChecker {

        private final Handler handler = new Handler(Looper.getMainLooper());
        private final LicenseCallback callback;
        private boolean destroyed = false;

        LicenseChecker(LicenseCallback callback) {
            this.callback = callback;
        }

        void checkAccess() {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) return;
                    // No licence key, so no licensing answer can be verified.
                    callback.onGoToMarket();
                }
            });
        }

        public void onDestroy() {
            destroyed = true;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * What check hands back, for retry and to release the checker.
     */
    public static class LicenseCheckerData {

        private final LicenseChecker licenseChecker;

        LicenseCheckerData(LicenseChecker licenseChecker) {
            this.licenseChecker = licenseChecker;
        }

        public LicenseChecker getLicenseChecker() {
            return licenseChecker;
        }
    }

    public static LicenseCheckerData check(Context context, LicenseCallback callback) {
        LicenseChecker checker = new LicenseChecker(callback);
        checker.checkAccess();
        return new LicenseCheckerData(checker);
    }

    public static void retry(LicenseCheckerData data) {
        data.getLicenseChecker().checkAccess();
    }
}
