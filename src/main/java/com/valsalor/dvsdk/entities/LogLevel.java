package com.valsalor.dvsdk.entities;

/**
 * Log levels, most important first: the dispatcher compares ordinals against DEBUG.
 */
public enum LogLevel {
    ERROR, INFO, DEBUG, VERBOSE
}
