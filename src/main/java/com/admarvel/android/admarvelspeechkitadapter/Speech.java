package com.admarvel.android.admarvelspeechkitadapter;

/**
 * The activity that takes speech input for a speech ad; NuanceSpeechKit reports to it.
 */
public interface Speech {
}
