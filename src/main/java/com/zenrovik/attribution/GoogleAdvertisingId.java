/*
 * Reads an advertising identifier and a limit-ad-tracking flag once, at construction, by binding
 * to the com.google.android.gms advertising-ID service and calling it over a hand-written Binder
 * protocol. The constructor blocks until the connection callback hands over the binder, then reads
 * both values and unbinds. When no identifier comes back, a value stored through WudiPre is
 * reused. Failing that, a random "wudi_"-prefixed UUID is generated and stored so later
 * constructions can reuse it.
 */
package com.zenrovik.attribution;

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

class GoogleAdvertisingId implements AdvertisingId {

    private static final String TAG = "GoogleAdvertisingId";
    private static final String ADVERTISING_ID_SERVICE_NAME = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

    /**
     * Stays null until fetchAdvertisingId assigns it. After construction it holds the service's
     * ID, the stored ID or a generated one.
     */
    private String advertisingIdentifier = null;
    private boolean limitedAdvertisingTracking = false;

    GoogleAdvertisingId(Context context) {
        fetchAdvertisingId(context);
    }

    @Override
    public String getAdvertisingTrackingId() {
        return advertisingIdentifier;
    }

    @Override
    public boolean isLimitedAdTracking() {
        return limitedAdvertisingTracking;
    }

    private void fetchAdvertisingId(Context context) {
        GoogleAdvertisingServiceConnection connection = new GoogleAdvertisingServiceConnection();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        boolean bound = false;
        try {
            // bindService may throw or return false. Either way bound stays false and the service
            // is never queried.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (Throwable ignored) {
        }
        try {
            if (bound) {
                // getBinder blocks on a queue until onServiceConnected delivers the binder. Any
                // failure here, including create returning null for a null binder, is swallowed
                // and leaves the fields at their defaults.
                GoogleAdvertisingInfo service = GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.create(connection.getBinder());
                advertisingIdentifier = service.getId();
                limitedAdvertisingTracking = service.isLimitAdTrackingEnabled(true);
            }

        } catch (Throwable e) {
        } finally {
            if (bound) {
                context.unbindService(connection);
            }
        }

        // A fresh ID is stored so that a later run whose service query fails can fall back to it.
        if (!TextUtils.isEmpty(advertisingIdentifier)) {
            WudiPre.setAdvertisingId(advertisingIdentifier);
            return;
        }

        String savedId = WudiPre.getAdvertisingId();
        if (!TextUtils.isEmpty(savedId)) {
            advertisingIdentifier = savedId;
            return;
        }

        // Generated fallback: "wudi_" followed by a 36-character UUID string, stored so it is
        // reused next time.
        advertisingIdentifier = "wudi_" + UUID.randomUUID().toString();
        WudiPre.setAdvertisingId(advertisingIdentifier);
    }

    /**
     * Binder interface of the remote service. Transaction 1 returns the ID string; transaction 2
     * takes an int flag and returns the limit-ad-tracking state as an int.
     */
    private interface GoogleAdvertisingInfo extends IInterface {

        String getId() throws RemoteException;
        boolean isLimitAdTrackingEnabled(boolean advertisingIdsEnabled) throws RemoteException;

        abstract class GoogleAdvertisingInfoBinder extends Binder implements GoogleAdvertisingInfo {

            /**
             * Returns the in-process implementation when the binder lives in this process,
             * otherwise a proxy that turns each call into a transaction.
             */
            static GoogleAdvertisingInfo create(IBinder binder) {
                if (binder == null) {
                    return null;
                }
                IInterface ob = binder.queryLocalInterface(ADVERTISING_ID_SERVICE_NAME);
                if (ob instanceof GoogleAdvertisingInfo) {
                    return (GoogleAdvertisingInfo) ob;
                } else {
                    return new GoogleAdvertisingInfo.GoogleAdvertisingInfoBinder.GoogleAdvertisingInfoProxy(binder);
                }
            }

            private static class GoogleAdvertisingInfoProxy implements GoogleAdvertisingInfo {

                GoogleAdvertisingInfoProxy(IBinder from) {
                    _binder = from;
                }

                public IBinder asBinder() {
                    return _binder;
                }


                public String getId() throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        // Each transaction writes the interface token first and reads a possible
                        // remote exception before the result. Both parcels are recycled in finally
                        // whatever the outcome.
                        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                        _binder.transact(1, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                public boolean isLimitAdTrackingEnabled(boolean advertisingIdsEnabled) throws RemoteException {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken(ADVERTISING_ID_SERVICE_NAME);
                        data.writeInt(advertisingIdsEnabled ? 1 : 0);
                        _binder.transact(2, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        reply.recycle();
                        data.recycle();
                    }
                }

                private final IBinder _binder;
            }

            /**
             * Server side of the same protocol, reading arguments for codes 1 and 2 in the order
             * the proxy writes them. Any other code goes to the default Binder handling.
             */
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                    throws RemoteException {
                switch (code) {
                    case 1:
                        data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                        String id = getId();
                        reply.writeNoException();
                        reply.writeString(id);
                        return true;

                    case 2:
                        data.enforceInterface(ADVERTISING_ID_SERVICE_NAME);
                        boolean limited = isLimitAdTrackingEnabled(data.readInt() != 0);
                        reply.writeNoException();
                        reply.writeInt(limited ? 1 : 0);
                        return true;
                }
                return super.onTransact(code, data, reply, flags);
            }
        }
    }

    private class GoogleAdvertisingServiceConnection implements ServiceConnection {

        public void onServiceConnected(ComponentName className, IBinder service) {
            try {
                // Hands the binder to the thread waiting in getBinder.
                _binderQueue.put(service);
            } catch (Throwable ignored) {

            }
        }

        public void onServiceDisconnected(ComponentName arg0) {
        }

        /**
         * Single use: a second call throws IllegalStateException. take blocks the caller until
         * onServiceConnected has put the binder on the queue.
         */
        IBinder getBinder() throws InterruptedException {
            if (_consumed) {
                throw new IllegalStateException();
            } else {
                _consumed = true;
                return _binderQueue.take();
            }
        }

        boolean _consumed = false;
        private final BlockingQueue<IBinder> _binderQueue = new LinkedBlockingQueue<>();
    }

}
