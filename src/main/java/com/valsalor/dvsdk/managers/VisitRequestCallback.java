package com.valsalor.dvsdk.managers;

import com.valsalor.dvsdk.entities.Visit;

/**
 * Result of a visit request.
 */
public interface VisitRequestCallback {
    void visitRequestFinished(Visit visit);

    void visitRequestFailed(String errorMessage);
}
