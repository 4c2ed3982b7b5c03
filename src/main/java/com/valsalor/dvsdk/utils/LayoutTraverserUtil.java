package com.valsalor.dvsdk.utils;

import android.view.ViewGroup;

/**
 * Walks a view hierarchy.
 */
public interface LayoutTraverserUtil {
    void traverse(ViewGroup root, LayoutTraverserUtilImpl.LayoutTraverserProcessor processor);
}
