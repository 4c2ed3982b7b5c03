package com.galvibex.billing;

import android.app.PendingIntent;
import android.os.Bundle;
import android.os.RemoteException;

import com.solronex.util.DebugLog;

/**
 * Buys a product, or without a product id restores the purchases made before. A purchase is made
 * only in the market's own checkout, which the market hands back as PURCHASE_INTENT; the result
 * arrives later as a PURCHASE_STATE_CHANGED broadcast.
 */
class RequestPurchase extends BillingRequest
{
  private static final String TAG = "RequestPurchase";
  private final String productId;

  RequestPurchase(BillingService service)
  {
    this(service, null);
  }

  RequestPurchase(BillingService service, String productId)
  {
    super(service, -1);
    this.productId = productId;
  }

  @Override
  protected long run() throws RemoteException
  {
    if (productId == null) {
      Bundle request = makeRequestBundle("RESTORE_TRANSACTIONS");
      request.putLong("NONCE", SignatureVerifier.generateNonce());
      return sendRequest(request);
    }
    Bundle request = makeRequestBundle("REQUEST_PURCHASE");
    request.putString("ITEM_ID", productId);
    Bundle response = BillingService.billingService.sendBillingRequest(request);
    PendingIntent checkout = response.getParcelable("PURCHASE_INTENT");
    if (checkout == null) {
      responseCodeReceived(ResponseCode.fromInt(response.getInt("RESPONSE_CODE", ResponseCode.RESULT_ERROR.ordinal())));
      return -1L;
    }
    try {
      checkout.send();
    }
    catch (PendingIntent.CanceledException e) {
      DebugLog.error(TAG, "Checkout not shown", e);
    }
    return response.getLong("REQUEST_ID", -1L);
  }
}
