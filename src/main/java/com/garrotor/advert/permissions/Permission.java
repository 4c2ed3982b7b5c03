package com.garrotor.advert.permissions;

/**
 * Runtime permissions the SDK may ask for.
 */
public enum Permission {
    WRITE_STORAGE("android.permission.WRITE_EXTERNAL_STORAGE");

    final String name;

    Permission(String name) {
        this.name = name;
    }
}
