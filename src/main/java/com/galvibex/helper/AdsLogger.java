/*
 * Process-wide singleton that counts ad requests and per-network successes and failures in named
 * AtomicLong counters, and writes a summary to the log on flush. Every public method does nothing
 * while the static ENABLE flag is false. clear rebuilds the fixed set of eight keys, and inc and
 * get call it first when the map is empty, so turning ENABLE on after construction still yields
 * usable counters. Callers log events through the logX methods, then call flush to print, and
 * clear to reset.
 */
package com.galvibex.helper;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * AdsLogger is a singleton class which holds all ads-shown statistics.
 * Statistics are written to the log on flush.
 */
public class AdsLogger {
    /**
     * Global switch, off by default; because clear also checks it, the map stays empty while this
     * is false.
     */
    public static boolean ENABLE = false;//set to true if you need statistics

    public static String TAG = AdsLogger.class.getSimpleName();
    private static AdsLogger instance = new AdsLogger();
    /**
     * Keyed by the fixed counter names created in clear; inc and get assume the key is one of
     * these, otherwise get returns null.
     */
    HashMap<String, AtomicLong> counters = new HashMap<String, AtomicLong>();

    private AdsLogger() {
        clear();
    }

    private void inc(String key) {
        if (ENABLE) {
            // An empty map means the counters were never initialised, for example because ENABLE
            // was switched on later, so they are created before incrementing.
            if (counters.isEmpty())
                clear();
            counters.get(key).addAndGet(1);
        }
    }

    public void clear() {
        if (ENABLE) {
            counters.clear();
            counters.put("requests_count", new AtomicLong(0));
            counters.put("admarvel_count", new AtomicLong(0));
            counters.put("verve_count", new AtomicLong(0));
            counters.put("admob_count", new AtomicLong(0));
            counters.put("fail_count", new AtomicLong(0));
            counters.put("admarvel_fail_count", new AtomicLong(0));
            counters.put("verve_fail_count", new AtomicLong(0));
            counters.put("admob_fail_count", new AtomicLong(0));
        }
    }

    public void flush() {
        if (ENABLE) {
            long requests = get("requests_count");
            // Returning on zero requests avoids dividing by zero in the percentage lines below.
            if (requests == 0)
                return;

            long fails = get("fail_count");
            long admarvel = get("admarvel_count");
            long admarvel_fail = get("admarvel_fail_count");
            // Per-network success share of all requests, in truncating integer math, for example
            // (4 - 1) * 100 / 10 = 30.
            long admarvel_success_percent = (admarvel - admarvel_fail) * 100 / requests;

            long verve = get("verve_count");
            long verve_fail = get("verve_fail_count");
            long verve_success_percent = (verve - verve_fail) * 100 / requests;

            long admob = get("admob_count");
            long admob_fail = get("admob_fail_count");
            long admob_success_percent = (admob - admob_fail) * 100 / requests;

            // Failure share of all requests, also truncated, so 1 * 100 / 3 gives 33.
            long fails_percent = fails * 100 / requests;

            Log.i(TAG, "Ads statistics: \n"
                    + "\t requests count: " + requests + ", fails count: " + fails + "\n"

                    + "\t admarvel requests count: " + admarvel + ", admarvel fails count: " + admarvel_fail + "\n"
                    + "\t verve requests count: " + verve + ", verve fails count: " + verve_fail + "\n"
                    + "\t admob requests count: " + admob + ", admob fails count: " + admob_fail + "\n"

                    + "_______________________________________" + "\n"
                    + "\t summary: " + "\n"
                    + "\t requests count: " + requests + ", success counts: " + (requests - fails) + ", amount: " + 100 * (requests - fails)/requests + "%\n"

                    + "\t admarvell success requests: " + admarvel_success_percent + "%\n"
                    + "\t verve success requests: " + verve_success_percent + "%\n"
                    + "\t admob success requests: " + admob_success_percent + "%\n"

                    + "\t fails: " + fails_percent + "%" + "\n"
            );
        }
    }

    /**
     * Lazily initialises the map like inc does; this only yields counters while ENABLE is true.
     */
    private long get(String key) {
        if (counters.isEmpty())
            clear();
        return counters.get(key).get();
    }

    public static AdsLogger getInstance() {
        return instance;
    }

    public void logAdMob() {
        inc("admob_count");
    }

    public void logAdMobFail() {
        inc("admob_fail_count");
    }


    public void logAdmarvel() {
        inc("admarvel_count");
    }

    public void logAdmarvelFail() {
        inc("admarvel_fail_count");
    }

    public void logFail() {
        inc("fail_count");
    }

    public void logRequest() {
        inc("requests_count");
    }

    public void logVerve() {
        inc("verve_count");
    }

    public void logVerveFail() {
        inc("verve_fail_count");
    }
}
