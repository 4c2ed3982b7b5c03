/*
 * Span that moves the baseline of the text it covers by a fixed number of pixels, both when
 * measuring and when drawing. In a parcel it is stored as that one int.
 */
package com.galvibex.ui.widgets;

import android.os.Parcel;
import android.text.ParcelableSpan;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class VerticalAdjustmentSpan extends MetricAffectingSpan implements ParcelableSpan {
    int offset = 0;

    public VerticalAdjustmentSpan(int offset) {
        super();
        this.offset = offset;
    }

    /**
     * Reads the single int that writeToParcel writes.
     */
    public VerticalAdjustmentSpan(Parcel src) {
        super();
        this.offset = src.readInt();
    }

    @Override
    public int getSpanTypeId() {
        return -9999999;
    }

    /**
     * The platform's own form of getSpanTypeId, which the compile-time android.jar declares.
     */
    public int getSpanTypeIdInternal() {
        return getSpanTypeId();
    }

    /**
     * The platform's own form of writeToParcel, which the compile-time android.jar declares.
     */
    public void writeToParcelInternal(Parcel dest, int flags) {
        writeToParcel(dest, flags);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.offset);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        // Adds to any shift already set by other spans. A positive offset moves text down and a
        // negative one moves it up, so -4 raises it by 4 px.
        tp.baselineShift += offset;
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        // Applying the same shift during measurement keeps the measured and drawn positions of the
        // text consistent.
        tp.baselineShift += offset;
    }

}
