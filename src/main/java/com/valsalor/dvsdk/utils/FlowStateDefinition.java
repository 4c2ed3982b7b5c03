package com.valsalor.dvsdk.utils;

/**
 * States of an ad's flow. They are stored by ordinal and read back with fromInteger.
 */
public enum FlowStateDefinition {
    adStoppedDef, adLoadedDef, adStartedDef, adPausedDef;

    /**
     * An unknown value gives adStoppedDef.
     */
    public static FlowStateDefinition fromInteger(Integer x) {
        if (x == null || x < 0 || x >= values().length) {
            return adStoppedDef;
        }
        return values()[x];
    }
}
