/*
 * Defines a Binder IPC contract with a single call, newRemoteLangDetectDelegate, which hands back
 * another binder object. Stub runs on the serving side: onTransact checks the interface token,
 * calls the local implementation and writes the resulting binder into the reply. Proxy runs on the
 * calling side and packs the same call into a transaction on the remote binder. asInterface
 * decides which of the two a caller gets. A process-wide fallback, set once through
 * setDefaultImpl, takes over when the remote side reports the call as unhandled.
 */
package com.huawei.hms.ml.language.common.langdetect;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteLangDetectCreator extends IInterface {
    /**
     * Every literal descriptor string in this file repeats this value, and the token written by
     * Proxy must match the one enforced by Stub, so all copies have to change together.
     */
    String DESCRIPTOR = "com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator";

    public static abstract class Stub extends Binder implements IRemoteLangDetectCreator {
        /**
         * Both Stub.onTransact and Proxy use this code, so both sides of the connection must agree
         * on it.
         */
        static final int TRANSACTION_newRemoteLangDetectDelegate = 1;

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // find this object when caller and service share a process.
            attachInterface(this, "com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator");
        }

        /**
         * A null binder gives null, a same-process binder returns the object itself with no
         * marshalling, and anything else is wrapped in a new Proxy.
         */
        public static IRemoteLangDetectCreator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface =
                binder.queryLocalInterface("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator");
            if (localInterface != null && (localInterface instanceof IRemoteLangDetectCreator)) {
                return (IRemoteLangDetectCreator) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the platform's request for the descriptor, which is
            // answered by the else path below.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code != TRANSACTION_newRemoteLangDetectDelegate) {
                    return super.onTransact(code, data, reply, flags);
                }
                // This throws if the caller's token differs from the descriptor, so mismatched
                // interfaces fail before any work is done.
                data.enforceInterface("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator");
                IRemoteLangDetectDelegate newRemoteLangDetectDelegate = newRemoteLangDetectDelegate();
                reply.writeNoException();
                // A null delegate is sent as a null binder, which
                // IRemoteLangDetectDelegate.Stub.asInterface on the caller's side turns back into
                // null.
                reply.writeStrongBinder(newRemoteLangDetectDelegate != null ? newRemoteLangDetectDelegate.asBinder()
                    : null);
                return true;
            }
            reply.writeString("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator");
            return true;
        }

        private static class Proxy implements IRemoteLangDetectCreator {
            /**
             * This field is static and shared by every proxy in the process, and setDefaultImpl
             * allows it to be set at most once.
             */
            public static IRemoteLangDetectCreator sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator";
            }

            @Override
            public IRemoteLangDetectDelegate newRemoteLangDetectDelegate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectCreator");
                    // transact returns false when the remote side did not handle the code, and in
                    // that case a registered default answers in its place.
                    if (!this.mRemote.transact(TRANSACTION_newRemoteLangDetectDelegate, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().newRemoteLangDetectDelegate();
                    }
                    // This rethrows any exception the service wrote with writeNoException's
                    // counterpart before the binder is read.
                    reply.readException();
                    return IRemoteLangDetectDelegate.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    // Recycling in finally returns both parcels to the pool even when the
                    // transaction or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * If a default is already set, any call throws, even with null; otherwise null returns
         * false and leaves the field unset.
         */
        public static boolean setDefaultImpl(IRemoteLangDetectCreator iRemoteLangDetectCreator) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iRemoteLangDetectCreator == null) {
                return false;
            }
            Proxy.sDefaultImpl = iRemoteLangDetectCreator;
            return true;
        }

        public static IRemoteLangDetectCreator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    IRemoteLangDetectDelegate newRemoteLangDetectDelegate() throws RemoteException;

    /**
     * A do-nothing implementation whose methods all return null, usable as the fallback given to
     * setDefaultImpl.
     */
    public static class Default implements IRemoteLangDetectCreator {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public IRemoteLangDetectDelegate newRemoteLangDetectDelegate() throws RemoteException {
            return null;
        }
    }
}
