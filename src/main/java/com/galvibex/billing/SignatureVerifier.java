package com.galvibex.billing;

import android.text.TextUtils;
import android.util.Base64;

import com.solronex.util.DebugLog;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checks signed purchase data from the market: the signature must verify against the public key of
 * the app's market listing, and the nonce in the data must be one this app sent. This build holds
 * no such key, so no purchase data verifies and nothing is granted.
 */
class SignatureVerifier
{
  private static final String TAG = "SignatureVerifier";
  /**
   * Base64 X.509 public key of the app's market listing.
   */
  static final String MARKET_PUBLIC_KEY = "";
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final HashSet<Long> knownNonces = new HashSet<Long>();

  static synchronized long generateNonce()
  {
    long nonce = RANDOM.nextLong();
    knownNonces.add(Long.valueOf(nonce));
    return nonce;
  }

  /**
   * Null when the data is missing, not signed with the listing's key, not JSON or carries an
   * unknown nonce. Each nonce is accepted once.
   */
  static synchronized ArrayList<VerifiedPurchase> verifyPurchase(String signedData, String signature)
  {
    if (signedData == null || signature == null || !verifySignature(signedData, signature)) {
      DebugLog.warn(TAG, "Purchase data not verified");
      return null;
    }
    try {
      JSONObject data = new JSONObject(signedData);
      if (!knownNonces.remove(Long.valueOf(data.optLong("nonce")))) {
        DebugLog.warn(TAG, "Unknown nonce");
        return null;
      }
      ArrayList<VerifiedPurchase> purchases = new ArrayList<VerifiedPurchase>();
      JSONArray orders = data.optJSONArray("orders");
      for (int i = 0; orders != null && i < orders.length(); i++) {
        JSONObject order = orders.getJSONObject(i);
        purchases.add(new VerifiedPurchase(order.getInt("purchaseState"),
            order.has("notificationId") ? order.getString("notificationId") : null,
            order.getString("productId"), order.optString("orderId", ""),
            order.getLong("purchaseTime"), order.optString("developerPayload", null)));
      }
      return purchases;
    }
    catch (JSONException e) {
      DebugLog.error(TAG, "Bad purchase data", e);
      return null;
    }
  }

  private static boolean verifySignature(String signedData, String signature)
  {
    if (TextUtils.isEmpty(MARKET_PUBLIC_KEY)) {
      return false;
    }
    try {
      PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(MARKET_PUBLIC_KEY, Base64.DEFAULT)));
      Signature verifier = Signature.getInstance("SHA1withRSA");
      verifier.initVerify(key);
      verifier.update(signedData.getBytes("UTF-8"));
      return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
    }
    catch (Exception e) {
      DebugLog.error(TAG, "Signature check failed", e);
      return false;
    }
  }
}
