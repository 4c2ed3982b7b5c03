package com.galvibex.billing;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks signed purchase data here, without asking the market, and records the listed orders
 * (comma separated) that it holds.
 */
class VerifyPurchase extends BillingRequest
{
  private final String signedData;
  private final String signature;
  private final String orderIds;

  VerifyPurchase(BillingService service, String signedData, String signature, String orderIds)
  {
    super(service, -1);
    this.signedData = signedData;
    this.signature = signature;
    this.orderIds = orderIds;
  }

  @Override
  protected long run()
  {
    ArrayList<VerifiedPurchase> purchases = SignatureVerifier.verifyPurchase(signedData, signature);
    if (purchases == null) {
      responseCodeReceived(ResponseCode.RESULT_ERROR);
      return -1L;
    }
    List<String> orders = Arrays.asList(String.valueOf(orderIds).split(","));
    for (VerifiedPurchase purchase : purchases) {
      if (orders.contains(purchase.orderId)) {
        ResponseHandler.purchaseResponse(service, purchase.purchaseState, purchase.productId, purchase.orderId, purchase.purchaseTime, purchase.developerPayload);
      }
    }
    responseCodeReceived(ResponseCode.RESULT_OK);
    return -1L;
  }
}
