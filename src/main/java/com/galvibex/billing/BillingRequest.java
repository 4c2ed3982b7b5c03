package com.galvibex.billing;

import android.os.Bundle;
import android.os.RemoteException;

import com.solronex.util.DebugLog;

/**
 * One request to the market billing service. It runs at once while BillingService is bound, or
 * waits in BillingService.pendingCommands until the service connects. A request the market
 * answers later is kept in BillingService.pendingRequests under its request id until its
 * RESPONSE_CODE broadcast arrives.
 */
abstract class BillingRequest
{
  private static final String TAG = "BillingRequest";
  protected final BillingService service;
  private final int startId;
  protected long requestId = -1L;

  BillingRequest(BillingService service, int startId)
  {
    this.service = service;
    this.startId = startId;
  }

  int getStartId() {
    return startId;
  }

  /**
   * False only when the request could neither run nor be queued, because the market service
   * cannot be bound.
   */
  boolean runRequest()
  {
    if (runIfConnected()) {
      return true;
    }
    if (service.bindToMarketService()) {
      BillingService.pendingCommands.add(this);
      return true;
    }
    return false;
  }

  boolean runIfConnected()
  {
    if (BillingService.billingService == null) {
      return false;
    }
    try {
      requestId = run();
      if (requestId >= 0L) {
        BillingService.pendingRequests.put(Long.valueOf(requestId), this);
      }
      return true;
    }
    catch (RemoteException e) {
      DebugLog.warn(TAG, "Billing service crashed: " + e);
      BillingService.billingService = null;
    }
    return false;
  }

  /**
   * Sends the request and returns the market's request id, or -1 when the answer came at once.
   */
  protected abstract long run() throws RemoteException;

  void responseCodeReceived(ResponseCode responseCode)
  {
    DebugLog.info(TAG, getClass().getSimpleName() + " answered " + responseCode);
  }

  protected Bundle makeRequestBundle(String method)
  {
    Bundle request = new Bundle();
    request.putString("BILLING_REQUEST", method);
    request.putInt("API_VERSION", 1);
    request.putString("PACKAGE_NAME", service.getPackageName());
    return request;
  }

  /**
   * An answer without a request id is final, so its response code is handled here.
   */
  protected long sendRequest(Bundle request) throws RemoteException
  {
    Bundle response = BillingService.billingService.sendBillingRequest(request);
    ResponseCode responseCode = ResponseCode.fromInt(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal()));
    long id = response.getLong("REQUEST_ID", -1L);
    if (id < 0L) {
      responseCodeReceived(responseCode);
    }
    return id;
  }
}
