/*
 * Billing stand-in for Market Billing v1's IMarketBillingService AIDL interface
 * (com.android.vending.billing), written from the app's caller (BillingService binds the market
 * service and takes it through Stub.asInterface). There is no market here: a binder that carries
 * a local IMarketBillingService is used as it is; any other binder gets the stand-in, which
 * answers every request unpaid, with RESPONSE_CODE RESULT_BILLING_UNAVAILABLE.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMarketBillingService extends IInterface {

    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    abstract class Stub extends Binder implements IMarketBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IMarketBillingService";
        /** Market Billing v1 response code: billing is not available for this app. */
        static final int RESULT_BILLING_UNAVAILABLE = 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IMarketBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IMarketBillingService) {
                return (IMarketBillingService) local;
            }
            return new Stub() {
                @Override
                public Bundle sendBillingRequest(Bundle request) {
                    Bundle response = new Bundle();
                    response.putInt("RESPONSE_CODE", RESULT_BILLING_UNAVAILABLE);
                    return response;
                }
            };
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
