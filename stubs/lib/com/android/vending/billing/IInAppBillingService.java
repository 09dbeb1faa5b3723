// Stand-in for Google Play's In-app Billing v3 AIDL interface com.android.vending.billing.IInAppBillingService
// (IInAppBillingService.aidl, normally compiled into the app): the hand-written AIDL Java form with only the calls
// util.IabHelper makes. Transaction codes follow the declaration order of the .aidl file.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null)
                return null;
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService)
                return (IInAppBillingService) iin;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_getPurchases)
                return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            int apiVersion = data.readInt();
            String packageName = data.readString();
            if (code == TRANSACTION_isBillingSupported) {
                int result = isBillingSupported(apiVersion, packageName, data.readString());
                reply.writeNoException();
                reply.writeInt(result);
                return true;
            }
            Bundle result;
            if (code == TRANSACTION_getSkuDetails) {
                String type = data.readString();
                result = getSkuDetails(apiVersion, packageName, type, readBundle(data));
            } else if (code == TRANSACTION_getBuyIntent) {
                result = getBuyIntent(apiVersion, packageName, data.readString(), data.readString(), data.readString());
            } else {
                result = getPurchases(apiVersion, packageName, data.readString(), data.readString());
            }
            reply.writeNoException();
            writeBundle(reply, result);
            return true;
        }

        static Bundle readBundle(Parcel p) {
            return p.readInt() != 0 ? Bundle.CREATOR.createFromParcel(p) : null;
        }

        static void writeBundle(Parcel p, Bundle b) {
            if (b == null) {
                p.writeInt(0);
            } else {
                p.writeInt(1);
                b.writeToParcel(p, 0);
            }
        }

        private static class Proxy implements IInAppBillingService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException e) {
                    reply.recycle();
                    throw e;
                } finally {
                    data.recycle();
                }
            }

            private Parcel start(int apiVersion, String packageName, String type) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                data.writeString(packageName);
                data.writeString(type);
                return data;
            }

            private Bundle bundleOf(Parcel reply) {
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException {
                Parcel reply = call(TRANSACTION_isBillingSupported, start(apiVersion, packageName, type));
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
                    throws RemoteException {
                Parcel data = start(apiVersion, packageName, type);
                writeBundle(data, skusBundle);
                return bundleOf(call(TRANSACTION_getSkuDetails, data));
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) throws RemoteException {
                Parcel data = start(apiVersion, packageName, sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return bundleOf(call(TRANSACTION_getBuyIntent, data));
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
                    throws RemoteException {
                Parcel data = start(apiVersion, packageName, type);
                data.writeString(continuationToken);
                return bundleOf(call(TRANSACTION_getPurchases, data));
            }
        }
    }
}
