package com.galvibex.billing;

/**
 * Response codes of the market billing service, in the order of their numbers (RESULT_OK is 0).
 */
public enum ResponseCode
{
  RESULT_OK,
  RESULT_USER_CANCELED,
  RESULT_SERVICE_UNAVAILABLE,
  RESULT_BILLING_UNAVAILABLE,
  RESULT_ITEM_UNAVAILABLE,
  RESULT_DEVELOPER_ERROR,
  RESULT_ERROR;

  /**
   * A number outside the known codes reads as RESULT_ERROR.
   */
  public static ResponseCode fromInt(int code)
  {
    ResponseCode[] values = values();
    if (code < 0 || code >= values.length) {
      return RESULT_ERROR;
    }
    return values[code];
  }
}
