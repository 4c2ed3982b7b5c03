package com.galvibex.billing;

import android.os.Bundle;
import android.os.RemoteException;

/**
 * Tells the market that the purchase notifications with these ids were handled, so it stops
 * sending them again.
 */
class ConfirmNotifications extends BillingRequest
{
  private final String[] notifyIds;

  ConfirmNotifications(BillingService service, int startId, String[] notifyIds)
  {
    super(service, startId);
    this.notifyIds = notifyIds;
  }

  @Override
  protected long run() throws RemoteException
  {
    Bundle request = makeRequestBundle("CONFIRM_NOTIFICATIONS");
    request.putStringArray("NOTIFY_IDS", notifyIds);
    return sendRequest(request);
  }
}
