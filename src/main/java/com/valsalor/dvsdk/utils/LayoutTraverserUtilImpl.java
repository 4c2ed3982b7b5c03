package com.valsalor.dvsdk.utils;

import android.view.View;
import android.view.ViewGroup;

/**
 * Hands every descendant of the root to the processor, depth first, parents before children.
 */
public class LayoutTraverserUtilImpl implements LayoutTraverserUtil {

    public interface LayoutTraverserProcessor {
        void process(View view);
    }

    @Override
    public void traverse(ViewGroup root, LayoutTraverserProcessor processor) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            processor.process(child);
            if (child instanceof ViewGroup) {
                traverse((ViewGroup) child, processor);
            }
        }
    }
}
