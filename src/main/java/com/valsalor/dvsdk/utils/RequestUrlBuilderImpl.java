/*
 * Builds the HTTPS request URLs the SDK sends for initialisation, visits and playback or
 * viewability events, each assembled as a query string in a StringBuilder. A Context supplies the
 * app label, package name and screen metrics. setBootstrapData must be called before any builder
 * other than buildBootstrapUrl, because the others read the host name and session id from it.
 * fetchAdvertising loads an advertising id asynchronously; the onFetchAdInfoCompleted callback
 * stores it, and later URLs carry it as idfa whenever it is non-empty. Most builders follow one
 * sequence: host and path, impid and sessid, a fixed dsv value, optional idfa, coordinates through
 * addLocationData, a random cbust value, and finally every space removed from the string.
 */
package com.valsalor.dvsdk.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;

import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.threads.ViewabilityThread;
import com.valsalor.dvsdk.utils.gps.ClientMetadata;
import com.valsalor.dvsdk.utils.gps.GpsHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Random;

/**
 * Acts as the GpsHelper listener itself, so the asynchronous advertising-info lookup started in
 * fetchAdvertising reports back to this instance.
 */
public class RequestUrlBuilderImpl implements RequestUrlBuilder, GpsHelper.GpsHelperListener {

    /**
     * Query keys used as-is by the builders. Only URL_ApiKey and URL_IMPID start with '?', so each
     * URL must begin its query with one of them; all the other keys start with '&' and can only
     * follow.
     */
    private static final String URL_ApiKey = "?apikey=";
    private static final String URL_AWVU = "&awvu=";
    private static final String URL_CMP = "&cmp=";
    private static final String URL_GEO_LONGITUDE = "&lo=";
    private static final String URL_GEO_LATITUDE = "&la=";
    private static final String URL_NAID = "&naid=";
    private static final String URL_NAN = "&nan=";
    private static final String URL_ABC = "&abc=";
    private static final String URL_DSV = "&dsv=";
    private static final String URL_CACHEBUSTER = "&cbust=";
    private static final String URL_IMPID = "?impid=";
    private static final String URL_SESSID = "&sessid=";
    private static final String URL_IDFA = "&idfa=";
    private static final String URL_WINDOW_NAME = "&winname=";
    private static final String URL_DWVS = "&dwvs=";
    private static final String URL_SID = "&sid=";
    private static final String URL_UID = "&uid=";
    private static final String URL_CTX = "&ctx=";
    private static final String URL_AVMIN = "&avmin=";
    private static final String URL_AVMAX = "&avmax=";
    private static final String URL_PLC = "&plc=";
    private static final String URL_DT = "&dt=";
    private static final String URL_TAGTYPE = "&tagtype=";
    private static final String URL_DVTAGVER = "&dvtagver=";
    private static final String URL_JSE = "&jse=";
    private static final String URL_ADHGT = "&adhgt=";
    private static final String URL_ADWDTH = "&adwdth=";
    private static final String URL_VPHGT = "&vphgt=";
    private static final String URL_VPWDTH = "&vpwdth=";
    private static final String URL_VIEWABILITY_INTEGRATION = "&vit=";
    private static final String URL_NAPR = "&napr=";
    private static final String URL_NAPT = "&napt=";
    private static final String URL_ISMMS = "&ismms=";
    private static final String URL_ISAVMMS = "&isavmms=";
    private static final String URL_ISBXDMS = "&isbxdms=";
    private static final String URL_ISHEMS = "&ishems=";
    private static final String URL_TOTAL_PORTRAIT_ACCUMULATION = "&tmsp=";
    private static final String URL_TOTAL_LANDSCAPE_ACCUMULATION = "&tmsl=";
    private static final String URL_VIEWABLE_PORTRAIT_ACCUMULATION = "&vmsp=";
    private static final String URL_VIEWABLE_LANDSCAPE_ACCUMULATION = "&vmsl=";
    private static final String URL_ADSRV = "&adsrv=";
    private static final String URL_COMPIMPID = "&compImpId=";
    private static final String URL_ADID = "&adid=";
    /**
     * Holds the same key text as URL_VIEWABILITY_INTEGRATION; the builders append this one.
     */
    private static final String URL_VIT = "&vit=";
    private static final String URL_q1IABVMS = "&q1iabvms=";
    private static final String URL_q2IABVMS = "&q2iabvms=";
    private static final String URL_q3IABVMS = "&q3iabvms=";
    private static final String URL_q4IABVMS = "&q4iabvms=";
    private static final String URL_ISDVVID = "&isdvvid=";
    private static final String URL_ISPNVMS = "&ispvms=";
    private static final String URL_ISIABVMS = "&isiabvms=";
    private static final String URL_ISNFIABVMS = "&isnsiabvms=";
    private static final String URL_IMPRESSION_ORIGIN = "&origin=";

    /**
     * Every URL built here, including the bootstrap one, starts with this scheme.
     */
    private static final String PROTOCOL_TO_USE = "https://";

    /**
     * Set by setBootstrapData and read for the host and session id by every builder except
     * buildBootstrapUrl; it stays null until set.
     */
    private BootstrapData bootstrapData;
    /**
     * Supplies the app label, package name and display metrics, and is passed to GpsHelper and
     * ClientMetadata.
     */
    private Context context;
    /**
     * Null until onFetchAdInfoCompleted runs, so URLs built before then carry no idfa parameter.
     */
    private String advertisingId;

    /**
     * Only the Context is stored here; bootstrap data and the advertising id arrive through later
     * calls.
     */
    public RequestUrlBuilderImpl(Context context) {
        this.context = context;
    }

    @Override
    public void setBootstrapData(BootstrapData bootstrapData) {
        // Replaces any earlier bootstrap data, so URLs built afterwards use the new host and
        // session id.
        this.bootstrapData = bootstrapData;
    }

    @Override
    public String buildSyncUrl(String IMPID, String compImpId, double lo, double la) {

        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581")
                .append(URL_VIT).append("4");

        // The field is read into a local once, and the null and empty checks run on that local.
        // The same guard is repeated in each builder that sends idfa.
        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }
        if (null != compImpId && !compImpId.isEmpty()) {
            sb.append(URL_COMPIMPID).append(compImpId);
        }

        addLocationData(lo, la, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // Strips every space from the finished URL, including any spaces inside IMPID or the
        // session id.
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildBootstrapUrl(String apiKey) {

        // labelRes is 0 when the app defines no label resource; in that case no lookup is made and
        // the name falls back to "unk".
        int stringId = context.getApplicationInfo().labelRes;
        String appName = stringId == 0 ? null : context.getString(stringId);
        if (null == appName) {
            appName = "unk";
        }
        String packageName = context.getPackageName();

        StringBuilder url = new StringBuilder();
        url.append(PROTOCOL_TO_USE)
                .append("tps.vendor.example/mobinit.json")
                .append(URL_ApiKey).append(apiKey)
                .append(URL_NAID).append(packageName);
        try {
            // URL-encodes the app name, so a label "My App" becomes "My+App" and is not affected
            // by the later space removal. If encoding throws, only the nan parameter is left out.
            url.append(URL_NAN).append(URLEncoder.encode(appName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("DVSDK", "Unsupported url: ", e);
        }
        // The package name is sent twice, under naid and abc.
        url.append(URL_ABC).append(packageName)
                .append(URL_DSV).append("1.581");

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            url.append(URL_IDFA).append(this.advertisingId);
        }
        url.append(URL_CACHEBUSTER).append(new Random().nextInt());

        return url.toString().replace(" ", "");
    }

    @Override
    public String buildVideoBucketsUrl(String IMPID, int adVideoIdx, long totalPauseDuration,
                                       long[] statistics, long adDuration, String playOrigin,
                                       double lo, double la, long u, long l, long t, long a) {

        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581")
                .append(URL_ISMMS).append(totalPauseDuration)
                .append(URL_ISAVMMS).append(totalPauseDuration)
                .append(URL_VIT).append("4");

        // playOrigin is appended raw after '&', so it must already be in key=value form.
        if (null != playOrigin && !playOrigin.isEmpty()) {
            sb.append("&").append(playOrigin);
        }

        // Every bucket key is prefixed with q and the video index. With adVideoIdx 2 and
        // statistics {10, 0, 5, 3}, the loop emits q2b0=10&q2b2=5 (the zero bucket is skipped),
        // isbxdms=15 and napt=3.
        String prefix_Q = "q" + adVideoIdx;
        //collect all buckets except the last
        long totalWebviewTimeQuarter1 = 0;
        for (int i = 0; i < statistics.length - 1; i++) {
            // Zero buckets are left out of the URL here, unlike buildBucketsUrl, but they add
            // nothing to the sum either way.
            if (0 != statistics[i]) {
                sb.append("&").append(prefix_Q).append("b").append(i).append("=")
                        .append(statistics[i]);
                totalWebviewTimeQuarter1 += statistics[i];
            }
        }

        //add ad video indicator
        sb.append("&").append(prefix_Q).append("ad=").append(adDuration);

        //statistics[last] == napt
        sb.append(URL_ISBXDMS).append(totalWebviewTimeQuarter1)
                .append(URL_NAPT).append(statistics[statistics.length - 1]);

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(lo, la, sb);
        // After the cache buster come u, l, t and a, under vmsp, vmsl, tmsp and tmsl in that
        // order; the other event builders use the same mapping.
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildViewedQuartileUrl(String IMPID, long duration, long AVMS, double lo,
                                         double la, long u, long l, long t, long a, boolean ispvms,
                                         ViewabilityThread.QuartileEnum quartileEnum) {

        long isiabvms = Math.abs(System.currentTimeMillis() - duration);

        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581")
                .append(URL_ISPNVMS).append(ispvms)
                .append(URL_VIT).append("4")
                .append(URL_ISIABVMS).append(isiabvms)
                .append(URL_ISMMS).append(AVMS);

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }
        addLocationData(lo, la, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);

        // Repeats isiabvms under a quartile-specific key (q1 to q4); any other enum value adds
        // nothing.
        switch (quartileEnum) {
            case FirstQuartile:
                sb.append(URL_q1IABVMS).append(isiabvms);
                break;
            case SecondQuartile:
                sb.append(URL_q2IABVMS).append(isiabvms);
                break;
            case ThirdQuartile:
                sb.append(URL_q3IABVMS).append(isiabvms);
                break;
            case ForthQuartile:
                sb.append(URL_q4IABVMS).append(isiabvms);
                break;
            default:
                break;
        }
        // Unlike the other builders, returns the string without removing spaces.
        return sb.toString();
    }

    @Override
    public String buildViewedUrl(String IMPID, long duration, long AVMS, double lo, double la, long u,
                                 long l, long t, long a, boolean ispvms) {
        long isiabvms = Math.abs(System.currentTimeMillis() - duration);
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581")
                .append(URL_ISPNVMS).append(ispvms)
                .append(URL_VIT).append("4")
                .append(URL_ISIABVMS).append(isiabvms)
                .append(URL_ISMMS).append(AVMS);

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }
        addLocationData(lo, la, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildStartUrl(String IMPID, String playOrigin, double lo, double la, long u, long l, long t, long a) {

        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581");

        addLocationData(lo, la, sb);
        sb.append(URL_VIT).append("4");

        if (null != playOrigin && !playOrigin.isEmpty()) {
            sb.append("&").append(playOrigin);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);

        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildPauseUrl(String IMPID, String playOrigin, double lo, double la, long u, long l, long t, long a) {

        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581");

        addLocationData(lo, la, sb);
        sb.append(URL_VIT).append("4");

        if (null != playOrigin && !playOrigin.isEmpty()) {
            sb.append("&").append(playOrigin);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildMuteUrl(String IMPID, String playOrigin, double lo, double la, long u, long l, long t, long a) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(this.bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(this.bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581");

        addLocationData(lo, la, sb);

        if (null != playOrigin && !playOrigin.isEmpty()) {
            sb.append("&").append(playOrigin);
        }

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);
        sb.append(URL_VIT).append("4");
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildMeasuredUrl(String IMPID, float adWidth, float adHeight, String playOrigin,
                                   long totalPauseDuration, double lo, double la, long u, long l,
                                   long t, long a) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581");

        // Divides pixels by density. For example, 1080 by 2340 pixels at density 2.75 gives
        // vpwdth=392.72726 and vphgt=850.90906, appended with float formatting.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float width = metrics.widthPixels;
        float height = metrics.heightPixels;
        float density = metrics.density;
        width /= density;
        height /= density;

        sb.append(URL_VPWDTH).append(width);
        sb.append(URL_VPHGT).append(height);
        sb.append(URL_ADWDTH).append(adWidth);
        sb.append(URL_ADHGT).append(adHeight);
        sb.append(URL_ISMMS).append(totalPauseDuration);

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(lo, la, sb);

        sb.append(URL_CACHEBUSTER).append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);
        sb.append(URL_VIT).append("4");

        if (null != playOrigin && !playOrigin.isEmpty()) {
            sb.append("&");
            sb.append(playOrigin);
        }
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildBucketsUrl(String IMPID, long totalWebviewTime, long[] statistics,
                                  double lo, double la, long u, long l, long t, long a) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(bootstrapData.getTpsDnsName()).append("/event.gif")
                .append(URL_IMPID).append(IMPID)
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_DSV).append("1.581")
                .append(URL_ISMMS).append(totalWebviewTime)
                .append(URL_VIT).append("4");

        // collect all buckets except the last
        long totalWebviewTimeAgregated = 0;
        // Every bucket except the last is sent, zeros included. For example, {10, 0, 5, 3} gives
        // b0=10&b1=0&b2=5, isbxdms=15 and napt=3.
        for (int i = 0; i < statistics.length - 1; i++) {
            sb.append("&b").append(i).append("=").append(statistics[i]);
            totalWebviewTimeAgregated += statistics[i];
        }

        // statistics[last] == napt
        sb.append(URL_ISBXDMS).append(totalWebviewTimeAgregated)
                .append(URL_NAPT).append(statistics[statistics.length - 1]);

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(lo, la, sb);
        sb.append(URL_CACHEBUSTER)
                .append(new Random().nextInt())
                .append(URL_VIEWABLE_PORTRAIT_ACCUMULATION).append(u)
                .append(URL_VIEWABLE_LANDSCAPE_ACCUMULATION).append(l)
                .append(URL_TOTAL_PORTRAIT_ACCUMULATION).append(t)
                .append(URL_TOTAL_LANDSCAPE_ACCUMULATION).append(a);
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildErrorUrl(String IMPID, long totalWebviewTime, String napr, double lo, double la) {
        StringBuilder sb = new StringBuilder();
        sb.append(PROTOCOL_TO_USE)
                .append(bootstrapData.getTpsDnsName()).append("/event.gif");

        if (null != IMPID) {
            sb.append(URL_IMPID).append(IMPID);
        }
        // With no impid, sessid becomes the first query parameter, so its key has to begin with
        // '?' instead of '&'.
        sb.append(null != IMPID ? URL_SESSID : "?sessid=").append(bootstrapData.getSessionId());

        sb.append(URL_DSV).append("1.581")
                .append(URL_ISHEMS).append(totalWebviewTime)
                .append(URL_NAPR).append(napr);

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }
        // Here the cache buster comes before the coordinates, which do not affect each other.
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());
        addLocationData(lo, la, sb);
        return sb.toString().replace(" ", "");
    }

    @Override
    public String buildVisitUrl(String apiKey, String pageId, String windowName, int windowSize, boolean jseEnables,
                                double lo, double la, String extraProperties) {

        // Uses the same label lookup and "unk" fallback as buildBootstrapUrl.
        int stringId = context.getApplicationInfo().labelRes;
        String appName = stringId == 0 ? null : context.getString(stringId);
        if (null == appName) {
            appName = "unk";
        }
        String packageName = context.getPackageName();

        StringBuilder sb = new StringBuilder();

        sb.append(PROTOCOL_TO_USE)
                .append(bootstrapData.getTpsDnsName()).append("/mobVisit.json")
                .append(URL_ApiKey).append(apiKey);

        try {
            sb.append(URL_NAN).append(URLEncoder.encode(appName, "utf-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e("DVSDK", "Unsupported url: ", e);
        }

        sb.append(URL_NAID).append(packageName)
                .append(URL_ABC).append(packageName)
                .append(URL_DSV).append("1.581")
                .append(URL_SESSID).append(bootstrapData.getSessionId())
                .append(URL_AWVU).append(pageId)
                .append(URL_DWVS).append(windowSize)
                .append(URL_VIT).append("4");

        // Only a null check: an empty windowName still adds an empty winname parameter.
        if (null != windowName) {
            sb.append(URL_WINDOW_NAME).append(windowName);
        }

        // jse is sent only when it is false; its absence stands for enabled.
        if (!jseEnables) {
            sb.append(URL_JSE).append(false);
        }

        String advertising = this.advertisingId;
        if (null != advertising && !advertising.isEmpty()) {
            sb.append(URL_IDFA).append(this.advertisingId);
        }

        addLocationData(lo, la, sb);
        sb.append(URL_CACHEBUSTER).append(new Random().nextInt());

        // extraProperties is inserted unencoded, so it must already be a valid query fragment such
        // as "k1=v1&k2=v2".
        if (null != extraProperties && !extraProperties.isEmpty()) {
            sb.append("&");
            sb.append(extraProperties);
        }
        sb.append(URL_IMPRESSION_ORIGIN).append("2");
        return sb.toString().replace(" ", "");
    }

    @Override
    public void fetchAdvertising() {
        if (!GpsHelper.isLimitAdTrackingEnabled(context)) {
            GpsHelper.fetchAdvertisingInfoAsync(context, this);
        }
    }

    @Override
    public void onFetchAdInfoCompleted() {
    	advertisingId = ClientMetadata.getInstance(this.context).getDeviceId();
    }

    /**
     * Adds lo and la only when both are non-zero, so a device at latitude 0 or longitude 0 sends
     * no coordinates. A value like -122.084 encodes to itself.
     */
    private void addLocationData(double lo, double la, StringBuilder sb) {
        if (lo != 0 && la != 0) {
            try {
                sb.append(URL_GEO_LONGITUDE).append(URLEncoder.encode(String.valueOf(lo), "utf-8"));
                sb.append(URL_GEO_LATITUDE).append(URLEncoder.encode(String.valueOf(la), "utf-8"));
            } catch (Exception e) {
            }
        }
    }
}
