package com.galvibex.billing;

import android.os.RemoteException;

/**
 * Asks the market whether in-app billing is supported; the answer is its response code.
 */
class CheckBillingSupported extends BillingRequest
{
  CheckBillingSupported(BillingService service)
  {
    super(service, -1);
  }

  @Override
  protected long run() throws RemoteException
  {
    return sendRequest(makeRequestBundle("CHECK_BILLING_SUPPORTED"));
  }
}
