// Stand-in for Amazon Publisher Services' DTBAdSize (aps-sdk, not served): an ad service.
package com.amazon.device.ads;

public class DTBAdSize {
    private final int width;
    private final int height;
    private final String slotUuid;

    public DTBAdSize(int width, int height, String slotUuid) {
        this.width = width;
        this.height = height;
        this.slotUuid = slotUuid;
    }

    @Override
    public String toString() {
        return width + "x" + height + " slot " + slotUuid;
    }
}
