package com.galvibex.billing;

/**
 * One order out of signed purchase data whose signature was checked.
 */
class VerifiedPurchase
{
  final int purchaseState;
  final String notificationId;
  final String productId;
  final String orderId;
  final long purchaseTime;
  final String developerPayload;

  VerifiedPurchase(int purchaseState, String notificationId, String productId, String orderId, long purchaseTime, String developerPayload)
  {
    this.purchaseState = purchaseState;
    this.notificationId = notificationId;
    this.productId = productId;
    this.orderId = orderId;
    this.purchaseTime = purchaseTime;
    this.developerPayload = developerPayload;
  }
}
