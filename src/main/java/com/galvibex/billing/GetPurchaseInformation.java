package com.galvibex.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Asks the market for the signed purchase data of these notifications. The nonce sent along must
 * come back in the signed data, or SignatureVerifier rejects it.
 */
class GetPurchaseInformation extends BillingRequest
{
  private final String[] notifyIds;

  GetPurchaseInformation(BillingService service, int startId, String[] notifyIds)
  {
    super(service, startId);
    this.notifyIds = notifyIds;
  }

  @Override
  protected long run() throws RemoteException
  {
    Bundle request = makeRequestBundle("GET_PURCHASE_INFORMATION");
    request.putLong("NONCE", SignatureVerifier.generateNonce());
    request.putStringArray("NOTIFY_IDS", notifyIds);
    return sendRequest(request);
  }
}
