/*
 * Obtains the Google advertising id and the limit-ad-tracking flag inside the constructor. It
 * binds to the Google Play Services identifier service and calls it over raw Binder transactions.
 * fetchAdvertisingId binds with a BinderConnection, blocks in takeBinder until onServiceConnected
 * hands over the IBinder, wraps it via asInterface, makes both calls, and unbinds. The result is
 * then reconciled with CouponPrefs: a fetched id is stored, while a missing one is replaced by the
 * stored id or a new "wudi_"-prefixed UUID. Either way getAdvertisingId returns a non-empty value
 * once construction finishes.
 */
package com.zenrovik.coupon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GoogleAdvertisingId implements AdvertisingId {

    public static final String TAG = "GoogleAdvertisingId";

    /**
     * Interface token written into every request parcel and checked by enforceInterface on the
     * receiving side, so it must match the service's descriptor for a call to be accepted.
     */
    public static final String SERVICE_DESCRIPTOR = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Filled by fetchAdvertisingId and non-empty once the constructor returns.
     */
    public String advertisingId = null;
    public boolean limitAdTracking = false;

    @Override
    public boolean isLimitAdTrackingEnabled() {
        return limitAdTracking;
    }

    /**
     * All work, including the wait for the service connection, happens here, so when binding
     * succeeds construction does not return until onServiceConnected has delivered the binder.
     */
    public GoogleAdvertisingId(Context context) {
        fetchAdvertisingId(context);
    }


    private void fetchAdvertisingId(Context context) {
        BinderConnection connection = new BinderConnection();
        // The action together with an explicit package targets only the Google Play Services
        // implementation of the identifier service.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        boolean bound;
        try {
            // A false return and an exception both leave bound false, which skips the remote calls
            // and goes straight to the fallback in finally.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable e) {
            CouponLogger.logException(e);
            bound = false;
        }
        try {
            if (bound) {
                // takeBinder waits for the binder from onServiceConnected; asInterface returns the
                // local object when the service lives in this process and a proxy otherwise.
                GoogleAdvertisingInfo info = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.asInterface(connection.takeBinder());
                advertisingId = info.getId();
                // The proxy sends the argument true as the int 1.
                limitAdTracking = info.isLimitAdTrackingEnabled(true);
            }
        } catch (Throwable e) {
            CouponLogger.logException(e);
        } finally {
            // Unbinds only after a successful bind, since unbindService on a connection that was
            // never registered throws.
            if (bound) {
                context.unbindService(connection);
            }
            CouponLogger.logDebug(TAG, "google advertising id = " + advertisingId);
            // Without an id from Google Play Services, reuse the stored one or store a generated one.
            if (TextUtils.isEmpty(advertisingId)) {
                // For example, the first run without Play Services stores "wudi_" plus a UUID, and
                // every later run without it reads that same value back, keeping the id stable for
                // the install.
                String savedId = CouponPrefs.getAdvertisingId();
                if (!TextUtils.isEmpty(savedId)) {
                    advertisingId = savedId;
                } else {
                    advertisingId = "wudi_" + UUID.randomUUID().toString();
                    CouponPrefs.setAdvertisingId(advertisingId);
                }
            } else {
                // A real id overwrites any earlier generated one.
                CouponPrefs.setAdvertisingId(advertisingId);
            }
        }
    }

    @Override
    public String getAdvertisingId() {
        return advertisingId;
    }

    /**
     * AIDL-style contract for the identifier service: transaction code 1 fetches the id and code 2
     * the limit flag, and the proxy and onTransact use the same codes.
     */
    private interface GoogleAdvertisingInfo extends IInterface {

        String getId() throws RemoteException;

        boolean isLimitAdTrackingEnabled(boolean advertisingIdsEnabled) throws RemoteException;

        abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {

            /**
             * Returns null for a null binder, so the getId call in fetchAdvertisingId then throws
             * and lands in its catch block.
             */
            public static GoogleAdvertisingInfo asInterface(final IBinder obj) {
                if (obj == null) {
                    return null;
                }

                final IInterface iInterface = obj.queryLocalInterface(SERVICE_DESCRIPTOR);
                if (iInterface instanceof GoogleAdvertisingInfo) {
                    return (GoogleAdvertisingInfo) iInterface;
                }

                return new GoogleAdvertisingInfoProxy(obj);
            }

            private static class GoogleAdvertisingInfoProxy implements GoogleAdvertisingInfo {

                public final IBinder binder;

                public GoogleAdvertisingInfoProxy(final IBinder remote) {
                    this.binder = remote;
                }


                @Override
                public IBinder asBinder() {
                    return binder;
                }

                @Override
                public String getId() throws RemoteException {
                    // Parcels come from a pool and are recycled in finally even when transact or
                    // readException throws.
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    final String id;
                    try {
                        data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                        binder.transact(1, data, reply, 0);
                        // readException rethrows any exception the service wrote into the reply,
                        // before the payload is read.
                        reply.readException();
                        id = reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    return id;
                }

                @Override
                public boolean isLimitAdTrackingEnabled(final boolean advertisingIdsEnabled) throws RemoteException {
                    final Parcel data = Parcel.obtain();
                    final Parcel reply = Parcel.obtain();
                    final boolean limitAdTrackingEnabled;
                    try {
                        data.writeInterfaceToken(SERVICE_DESCRIPTOR);
                        // Booleans cross Binder as ints, 1 for true and 0 for false; the reply is
                        // read the same way, with any non-zero value meaning true.
                        data.writeInt(advertisingIdsEnabled ? 1 : 0);
                        binder.transact(2, data, reply, 0);
                        reply.readException();
                        limitAdTrackingEnabled = 0 != reply.readInt();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                    return limitAdTrackingEnabled;
                }
            }

            @Override
            public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
                switch (code) {
                    case 1: {
                        data.enforceInterface(SERVICE_DESCRIPTOR);
                        String id = getId();
                        reply.writeNoException();
                        reply.writeString(id);
                        return true;
                    }
                    case 2: {
                        data.enforceInterface(SERVICE_DESCRIPTOR);
                        final boolean advertisingIdsEnabled = (0 != data.readInt());
                        boolean limitAdTrackingEnabled = isLimitAdTrackingEnabled(advertisingIdsEnabled);
                        reply.writeNoException();
                        reply.writeInt(limitAdTrackingEnabled ? 1 : 0);
                        return true;
                    }
                }
                return super.onTransact(code, data, reply, flags);
            }

        }

    }

    /**
     * Hands the IBinder from the connection callback, which Android delivers on the main thread,
     * to the thread waiting in fetchAdvertisingId through a blocking queue.
     */
    private class BinderConnection implements ServiceConnection {

        public boolean consumed = false;
        public final BlockingQueue<IBinder> binderQueue = new LinkedBlockingQueue<IBinder>();

        public BinderConnection() {
        }

        /**
         * Single use: a second call throws IllegalStateException. take() waits with no timeout
         * until onServiceConnected puts a binder into the queue.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (consumed) {
                throw new IllegalStateException();
            }
            this.consumed = true;
            return this.binderQueue.take();
        }

        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Called when the connection is ready.
            try {
                // LinkedBlockingQueue is unbounded here, so put does not wait for space.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
                CouponLogger.logException(e);
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }

    }
}
