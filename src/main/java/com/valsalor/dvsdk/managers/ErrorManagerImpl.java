/*
 * Reports exceptions. In debug logger mode it prints the stack trace. When bootstrap data is set,
 * contains the "errfb" feature bit and the reporting cap has not been reached, it sends the stack
 * trace text through the API manager. Until setBootstrapData is called, nothing is sent.
 */
package com.valsalor.dvsdk.managers;

import android.util.Log;

import com.valsalor.dvsdk.LoggerMode;
import com.valsalor.dvsdk.entities.BootstrapData;
import com.valsalor.dvsdk.utils.GZipUtil;
import com.valsalor.dvsdk.utils.LogsDispatcherImpl;

import java.io.IOException;
import java.util.Arrays;

public class ErrorManagerImpl implements ErrorManager {
    /**
     * The counter is static, so the cap from getMaxErrorReporting applies across every instance
     * for the life of the process.
     */
    private static int errorReportsRetryCount;

    private BootstrapData bootstrapData;
    private final APIManager apiManager;
    private final GZipUtil gZipUtil;

    public ErrorManagerImpl(APIManager apiManager, GZipUtil gZipUtil) {
        this.apiManager = apiManager;
        this.gZipUtil = gZipUtil;
    }

    public BootstrapData getBootstrapData() {
        return bootstrapData;
    }

    @Override
    public void handleError(Exception e) {
        if (LogsDispatcherImpl.getLoggerMode() == LoggerMode.DEBUG) {
            e.printStackTrace();
        }

        String errorMessage = Log.getStackTraceString(e);

        if (bootstrapData != null
                && bootstrapData.containsFeatureBit("errfb")
                && errorReportsRetryCount < bootstrapData.getMaxErrorReporting()) {
            // The counter is increased before compressing, so a compression failure still uses up
            // one report.
            errorReportsRetryCount++;
            try {
                // The compressed bytes are only logged, while the request carries the plain stack
                // trace string.
                byte[] compressedErrorMessage = gZipUtil.compress(errorMessage);
                Log.e("DV", "Compressed message = " + Arrays.toString(compressedErrorMessage));
                apiManager.executeErrorRequest(errorMessage);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void setBootstrapData(BootstrapData bootstrapData) {
        this.bootstrapData = bootstrapData;
    }

}
