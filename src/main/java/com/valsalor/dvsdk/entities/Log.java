package com.valsalor.dvsdk.entities;

import java.io.Serializable;

/**
 * One SDK log message as broadcast with MESSAGE_SENT_NOTIFICATION.
 */
public class Log implements Serializable {

    public final String message;
    public final LogLevel logLevel;
    public final String date;

    public Log(String message, LogLevel logLevel, String date) {
        this.message = message;
        this.logLevel = logLevel;
        this.date = date;
    }
}
