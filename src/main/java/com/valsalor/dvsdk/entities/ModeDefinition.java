package com.valsalor.dvsdk.entities;

/**
 * Measurement mode the bootstrap data ("mod") asks for.
 */
public enum ModeDefinition {
    AdvertiserMode, AgencyMode, PublisherMode;

    /**
     * Matches the constant's name with or without the "Mode" suffix, ignoring case, so "agency"
     * gives AgencyMode. Anything else is publisher mode.
     */
    public static ModeDefinition fromString(String mode) {
        for (ModeDefinition definition : values()) {
            if (definition.name().equalsIgnoreCase(mode) || definition.name().equalsIgnoreCase(mode + "Mode")) {
                return definition;
            }
        }
        return PublisherMode;
    }
}
