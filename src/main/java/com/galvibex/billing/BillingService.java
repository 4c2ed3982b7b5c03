/*
 * Android service that takes billing commands as started intents, turns each into a request object
 * and runs it against the market billing service over a bound connection. processCommand chooses
 * the work by intent action: confirming notifications, fetching purchase information, handling a
 * signed purchase-state change, or completing a pending request with its response code. The binder
 * and both collections are static, so all instances share them. pendingCommands is drained as a
 * queue of BillingRequest objects once connected, and pendingRequests maps Long request ids to the
 * request awaiting its response code.
 */
package com.galvibex.billing;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.solronex.util.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class BillingService extends Service
  implements ServiceConnection
{
  private static final String TAG = "BillingService";
  static IMarketBillingService billingService;
  static LinkedList pendingCommands = new LinkedList();
  static HashMap pendingRequests = new HashMap();

  /**
   * Gives a base Context to an instance created directly rather than started by the system;
   * bindService, unbindService and stopSelf all go through that base Context.
   */
  public void attachContext(Context baseContext)
  {
    attachBaseContext(baseContext);
  }

  @Override
  public IBinder onBind(Intent intent) {
    // Returns null, so clients cannot bind; the service works only through started intents.
    return null;
  }

  @Override
  public void onStart(Intent intent, int startId) {
    // Exceptions other than the NullPointerException caught inside processCommand are logged here
    // instead of leaving onStart.
    try {
      processCommand(intent, startId);
    }
    catch (Exception e) {
      DebugLog.error(TAG, "Cant start service", e);
    }
  }

  public void processCommand(Intent intent, int startId)
  {
    try {
      // A null intent throws here and is caught below; an action matching none of the four
      // branches is ignored.
      String action = intent.getAction();
      if ("com.example.subscriptions.CONFIRM_NOTIFICATION".equals(action)) {
        confirmNotifications(startId, intent.getStringArrayExtra("notification_id"));
      }
      else if ("com.example.subscriptions.GET_PURCHASE_INFORMATION".equals(action)) {
        // This action carries one id, so it is wrapped in a one-element array.
        requestPurchaseInformation(startId, new String[] { intent.getStringExtra("notification_id") });
      }
      else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action)) {
        handlePurchaseStateChanged(startId, intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
      }
      else if ("com.android.vending.billing.RESPONSE_CODE".equals(action)) {
        // A missing request_id reads as -1, which matches only a request stored under that key; a
        // missing response_code falls back to the ordinal of RESULT_ERROR.
        completeRequest(intent.getLongExtra("request_id", -1L), ResponseCode.fromInt(intent.getIntExtra("response_code", ResponseCode.RESULT_ERROR.ordinal())));
      }
    }
    catch (NullPointerException e)
    {
      DebugLog.error(TAG, "NPE handling billing command", e);
    }
  }

  final boolean bindToMarketService()
  {
    try {
      // Flag 1 is Context.BIND_AUTO_CREATE. A SecurityException while binding is logged and
      // reported as false. A service intent must name its package since Android 5.
      if (bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), this, 1))
      {
        return true; }
    }
    catch (SecurityException e) {
      DebugLog.warn(TAG, "Security exception: " + e);
    }
    return false;
  }

  @Deprecated
  public boolean restoreTransactions() {
    return new RequestPurchase(this).runRequest();
  }

  public boolean requestPurchase(String productId) {
    return new RequestPurchase(this, productId).runRequest();
  }

  public boolean verifyPurchase(String signedData, String signature, String orderIds) {
    return new VerifyPurchase(this, signedData, signature, orderIds).runRequest();
  }

  public boolean checkBillingSupported() {
    return new CheckBillingSupported(this).runRequest();
  }

  private boolean confirmNotifications(int startId, String[] notifyIds) {
    return new ConfirmNotifications(this, startId, notifyIds).runRequest();
  }

  private boolean requestPurchaseInformation(int startId, String[] notifyIds) {
    return new GetPurchaseInformation(this, startId, notifyIds).runRequest();
  }

  private void handlePurchaseStateChanged(int startId, String signedData, String signature) {
    // A null result stops here: no purchase is reported and no notification is confirmed.
    ArrayList purchases = SignatureVerifier.verifyPurchase(signedData, signature);
    if (purchases == null) {
      return;
    }

    ArrayList confirmations = new ArrayList();
    Iterator i = purchases.iterator();
    while (i.hasNext()) {
      VerifiedPurchase purchase = (VerifiedPurchase)i.next();
      // Every verified purchase is reported, but only those with a notification id are collected;
      // of three purchases where two have ids, two ids are confirmed.
      if (purchase.notificationId != null) {
        confirmations.add(purchase.notificationId);
      }
      ResponseHandler.purchaseResponse(this, purchase.purchaseState, purchase.productId, purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
    }

    // Confirmation uses the same startId as this state change and is skipped when no purchase had
    // an id.
    if (!confirmations.isEmpty()) {
      String[] confirmationsArray = new String[confirmations.size()];
      confirmations.toArray(confirmationsArray);
      confirmNotifications(startId, confirmationsArray);
    }
  }

  private void completeRequest(long requestId, ResponseCode responseCode) {
    BillingRequest request = (BillingRequest)pendingRequests.get(Long.valueOf(requestId));
    if (request != null) {
      request.responseCodeReceived(responseCode);
    }
    // The entry is removed whether or not a request was found, so a second response for the same
    // id finds nothing unless the id is stored again.
    pendingRequests.remove(Long.valueOf(requestId));
  }

  private void runPendingRequests()
  {
    int maxStartId = -1;
    while (true) {
      // peek leaves the request at the head, so one that cannot run yet keeps its place for the
      // next connection.
      BillingRequest request = (BillingRequest)pendingCommands.peek();
      if (request == null) {
        // stopSelf(int) stops the service only if the id is the latest start id received; after
        // running requests with start ids 3 and 5, stopSelf(5) is called.
        if (maxStartId >= 0)
          stopSelf(maxStartId);
        return;
      }
      if (!request.runIfConnected()) {
        // Requests already run stay removed, and the service is not stopped.
        break;
      }
      pendingCommands.remove();
      if (maxStartId < request.getStartId()) {
        maxStartId = request.getStartId();
      }
    }

    // A request could not run without a connection, so bind to the market service again
    bindToMarketService();
  }

  @Override
  public void onServiceConnected(ComponentName name, IBinder service)
  {
    billingService = IMarketBillingService.Stub.asInterface(service);
    runPendingRequests();
  }

  @Override
  public void onServiceDisconnected(ComponentName name)
  {
    Log.w(TAG, "Billing service disconnected");
    // The queue is left as it is, so its requests run on the next onServiceConnected.
    billingService = null;
  }
  public void unbind() {
    try {
      // unbindService throws IllegalArgumentException when this connection is not bound; ignoring
      // it lets unbind be called whether or not binding succeeded.
      unbindService(this);
    }
    catch (IllegalArgumentException e)
    {
    }
  }
}
