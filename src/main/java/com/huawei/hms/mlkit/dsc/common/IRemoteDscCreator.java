/*
 * AIDL-style Binder interface whose single call returns an IRemoteDscDelegate. Stub is the
 * receiving side and Proxy the sending side, and asInterface picks between them. A caller in the
 * same process gets the Stub object itself. A caller in another process gets a Proxy that marshals
 * the call into a transaction and turns the returned binder back into a delegate. A default
 * implementation, registered once, answers calls that transact reports as unhandled.
 */
package com.huawei.hms.mlkit.dsc.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteDscCreator extends IInterface {
    IRemoteDscDelegate newRemoteDocumentSkewCorrectionDelegate() throws RemoteException;

    String DESCRIPTOR = "com.huawei.hms.mlkit.dsc.common.IRemoteDscCreator";

    abstract class Stub extends Binder implements IRemoteDscCreator {

        private static class Proxy implements IRemoteDscCreator {
            private IBinder mRemote;

            Proxy(IBinder binder) {
                mRemote = binder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            public IRemoteDscDelegate newRemoteDocumentSkewCorrectionDelegate() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                IRemoteDscDelegate _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // When transact reports the call unhandled and a default implementation is
                    // registered, that implementation answers instead of the reply parcel.
                    if (!mRemote.transact(TRANSACTION_newRemoteDocumentSkewCorrectionDelegate, _data, _reply, 0)
                        && getDefaultImpl() != null) {
                        _result = getDefaultImpl().newRemoteDocumentSkewCorrectionDelegate();
                        return _result;
                    }
                    // Rethrows an exception recorded on the remote side before the binder is read.
                    _reply.readException();
                    // A null binder becomes a null delegate, since asInterface returns null for
                    // null.
                    _result = IRemoteDscDelegate.Stub.asInterface(_reply.readStrongBinder());
                } finally {
                    // Both pooled parcels are recycled on every exit, including the
                    // default-implementation return.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public static IRemoteDscCreator sDefaultImpl;
        }

        /**
         * The only transaction code here; proxy and stub must agree on it.
         */
        static final int TRANSACTION_newRemoteDocumentSkewCorrectionDelegate = (IBinder.FIRST_CALL_TRANSACTION);

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteDscCreator asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // Finds the Stub directly when it lives in this process, so local calls skip
            // parceling.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteDscCreator) {
                return (IRemoteDscCreator) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_newRemoteDocumentSkewCorrectionDelegate: {
                    // Checks the interface token the proxy wrote before calling the local
                    // implementation.
                    data.enforceInterface(DESCRIPTOR);
                    IRemoteDscDelegate _result = newRemoteDocumentSkewCorrectionDelegate();
                    reply.writeNoException();
                    // A null delegate is sent as a null binder, which the proxy turns back into
                    // null.
                    reply.writeStrongBinder((_result != null) ? _result.asBinder() : null);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IRemoteDscCreator impl) {
            // Settable once: any later call throws, and a null argument returns false without
            // registering.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteDscCreator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation returning null for both the delegate and its binder.
     */
    class Default implements IRemoteDscCreator  {

        @Override
        public IRemoteDscDelegate newRemoteDocumentSkewCorrectionDelegate() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    };
}
