package com.galvibex.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galvibex.dao.sqlite.UTDatabaseOpenHelper;

/**
 * Records verified purchases in the purchase tables of the app's database: every order in
 * "history", and per product in "purchased" how many of its orders stand as bought.
 */
class ResponseHandler
{
  /**
   * Market purchase state of a bought order; the others are canceled (1) and refunded (2).
   */
  static final int PURCHASED = 0;

  static void purchaseResponse(Context context, int purchaseState, String productId, String orderId, long purchaseTime, String developerPayload)
  {
    SQLiteDatabase db = new UTDatabaseOpenHelper(context).getWritableDatabase();
    ContentValues history = new ContentValues();
    history.put("_id", orderId);
    history.put("productId", productId);
    history.put("state", purchaseState);
    history.put("purchaseTime", purchaseTime);
    history.put("developerPayload", developerPayload);
    db.replace("history", null, history);

    Cursor c = db.rawQuery("select count(*) from history where productId=? and state=?", new String[] { productId, String.valueOf(PURCHASED) });
    int quantity = c.moveToFirst() ? c.getInt(0) : 0;
    c.close();
    ContentValues purchased = new ContentValues();
    purchased.put("_id", productId);
    purchased.put("quantity", quantity);
    db.replace("purchased", null, purchased);
  }
}
