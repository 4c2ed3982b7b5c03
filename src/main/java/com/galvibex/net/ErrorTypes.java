/*
 * Holds the integer error codes used across the network code and maps a code to the string
 * resource used as an error dialog title. getErrorCode collapses any exception to one code after
 * printing its stack trace.
 */
package com.galvibex.net;

import com.galvibex.R;

public class ErrorTypes {

    public static final int ERROR_TIMEOUT = 0;
    public static final int ERROR_UNREACHABLE = 1;
    public static final int ERROR_JSON_FAIL = 2;
    public static final int ERROR_NETWORK_RECOVERABLE = 3;
    public static final int ERROR_NETWORK_UNRECOVERABLE = 4;
    public static final int ERROR_AUTH = 5;
    public static final int ERROR_UNKNOWN_HOST = 6;
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_LOGIN_FAILED = 401;
    public static final int ERROR_UNAUTORIZED = 403;
    public static final int ERROR_GPS = 700;
    public static final int ERROR_NO_LOCATION = 701;


    /**
     * Prints the trace and returns ERROR_NETWORK_UNRECOVERABLE whatever the exception type; ex
     * must be non-null, since the first call is made on it.
     */
    public static int getErrorCode(Exception ex) {
        ex.printStackTrace();
        return ERROR_NETWORK_UNRECOVERABLE;
    }

    /**
     * Only ERROR_NO_LOCATION and ERROR_GPS get their own titles; every other code, for example
     * ERROR_AUTH (5), keeps the general error title.
     */
    public static int getErrorDescription(int errorType) {

        int errorTitleRes = R.string.dialogtitle_galvibex_error;

        switch (errorType) {

            case ERROR_NO_LOCATION: {

                errorTitleRes = R.string.info_determine_location;

                break;
            }

            case ERROR_GPS: {

                errorTitleRes = R.string.info_gps_no_signal_title;

                break;
            }
        }

        return errorTitleRes;
    }
}
