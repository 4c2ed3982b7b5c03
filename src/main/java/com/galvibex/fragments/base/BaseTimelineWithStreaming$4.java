package com.galvibex.fragments.base;

/**
 * The fragment field must be assigned before run() is called.
 */
class BaseTimelineWithStreaming$4 implements Runnable {
    BaseTimelineWithStreaming fragment;

    @Override
    public void run() {
        fragment.setRefreshCompleted();
    }
}
