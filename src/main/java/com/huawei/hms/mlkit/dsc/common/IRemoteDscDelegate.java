/*
 * Binder interface for the skew-correction delegate, with three calls: initialize, detect and
 * destroy. Proxy writes each call's arguments into a parcel, sends it under a fixed transaction
 * code and reads the result back. Stub.onTransact reads the same fields in the same order and
 * calls the local implementation. Each nullable parcelable travels as an int flag, 1 for present
 * or 0 for absent, followed by its contents when present. A default implementation, registered
 * once, answers calls that transact reports as unhandled, and Default is a no-op one returning 0
 * or null.
 */
package com.huawei.hms.mlkit.dsc.common;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

public interface IRemoteDscDelegate extends IInterface {
    /**
     * initialize receives the caller's object wrapped in an IObjectWrapper, which crosses
     * processes as a binder.
     */
    int initialize(IObjectWrapper contextWrapper, DscOptionsParcel mlDocumentRefineOptionsParcel)
        throws RemoteException;

    /**
     * detect may return null; over Binder that is sent as a 0 flag and read back as null.
     */
    DscParcel detect(Bundle bundle, DscFrameParcel frame, DscOptionsParcel mlDocumentRefineOptionsParcel)
        throws RemoteException;

    int destroy() throws RemoteException;

    String DESCRIPTOR = "com.huawei.hms.mlkit.dsc.common.IRemoteDscDelegate";

    abstract class Stub extends Binder implements IRemoteDscDelegate {

        private static class Proxy implements IRemoteDscDelegate {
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

            @Override
            public int initialize(IObjectWrapper contextWrapper, DscOptionsParcel mlDocumentRefineOptionsParcel)
              throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The wrapper travels as its binder; a null wrapper is sent as a null binder.
                    _data.writeStrongBinder((contextWrapper != null) ? contextWrapper.asBinder() : null);
                    // Flag 1 means the options follow; 0 means null, and the stub then passes null
                    // to initialize.
                    if (mlDocumentRefineOptionsParcel != null) {
                        _data.writeInt(1);

                        mlDocumentRefineOptionsParcel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // If transact reports the call unhandled and a default implementation is
                    // registered, it answers with the same arguments and the reply parcel is not
                    // read.
                    if (!mRemote.transact(TRANSACTION_initialize, _data, _reply, 0)
                        && getDefaultImpl() != null) {
                        _result = getDefaultImpl().initialize(contextWrapper,
                            mlDocumentRefineOptionsParcel);
                        return _result;
                    }
                    // Rethrows an exception written into the reply by the remote side; otherwise
                    // the int result follows.
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    // Parcels are recycled on every exit, including the early
                    // default-implementation return.
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public DscParcel detect(Bundle bundle, DscFrameParcel frame,
                                                   DscOptionsParcel mlDocumentRefineOptionsParcel)
                throws RemoteException
            {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                DscParcel _result;
                try {
                    // Arguments are written as bundle, frame, options, each behind its own
                    // presence flag; onTransact must read them in exactly this order or the fields
                    // would be misread.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (bundle != null) {
                        _data.writeInt(1);
                        bundle.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (frame != null) {
                        _data.writeInt(1);
                        frame.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (mlDocumentRefineOptionsParcel != null) {
                        _data.writeInt(1);
                        mlDocumentRefineOptionsParcel.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!mRemote.transact(TRANSACTION_detect, _data, _reply, 0)
                        && getDefaultImpl() != null) {
                        _result = getDefaultImpl().detect(bundle, frame,
                            mlDocumentRefineOptionsParcel);
                        return _result;
                    }
                    _reply.readException();
                    // A 0 flag means the remote detect returned null; otherwise a DscParcel is
                    // rebuilt from the reply.
                    if (_reply.readInt() != 0) {
                        _result = DscParcel.CREATOR.createFromParcel(_reply);
                    } else {
                        _result = null;
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public int destroy() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                int _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // destroy carries no arguments, only the interface token.
                    if (!mRemote.transact(TRANSACTION_destroy, _data, _reply, 0) && getDefaultImpl() != null) {
                        _result = getDefaultImpl().destroy();
                        return _result;
                    }
                    _reply.readException();
                    _result = _reply.readInt();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;

            }
            /**
             * Fallback shared by all proxies, set once via Stub.setDefaultImpl.
             */
            public static IRemoteDscDelegate sDefaultImpl;
        }

        /**
         * Codes follow declaration order from FIRST_CALL_TRANSACTION: initialize +0, detect +1,
         * destroy +2; both sides must use the same numbering.
         */
        static final int TRANSACTION_initialize = (IBinder.FIRST_CALL_TRANSACTION);

        static final int TRANSACTION_detect = (IBinder.FIRST_CALL_TRANSACTION + 1);

        static final int TRANSACTION_destroy = (IBinder.FIRST_CALL_TRANSACTION + 2);

        public Stub() {
            // Registers this object under DESCRIPTOR so that asInterface in the same process
            // returns it directly.
            attachInterface(this, DESCRIPTOR);
        }

        public static IRemoteDscDelegate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the object only when it lives in this process; a remote
            // binder yields null here and gets wrapped in a Proxy.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IRemoteDscDelegate) {
                return (IRemoteDscDelegate)iin;
            }
            return new IRemoteDscDelegate.Stub.Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException
        {
            switch (code) {
            // Answers Binder's descriptor query with this interface's name.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_initialize: {
                // Rejects a parcel whose interface token differs from DESCRIPTOR.
                data.enforceInterface(DESCRIPTOR);
                IObjectWrapper _arg0;
                // Rebuilds the caller's wrapper from the binder the proxy wrote.
                _arg0 = IObjectWrapper.Stub.asInterface(data.readStrongBinder());
                DscOptionsParcel _arg1;
                // Each read mirrors the proxy: a nonzero flag means the parcelable follows.
                if (data.readInt() != 0) {
                    _arg1 = DscOptionsParcel.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                // The int result is written after writeNoException, which the proxy's
                // readException consumes.
                int _result = initialize(_arg0, _arg1);
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            case TRANSACTION_detect: {
                data.enforceInterface(DESCRIPTOR);
                Bundle _arg0;
                if (0 != data.readInt()) {
                    _arg0 = Bundle.CREATOR.createFromParcel(data);
                } else {
                    _arg0 = null;
                }
                DscFrameParcel _arg1;
                if (0 != data.readInt()) {
                    _arg1 = DscFrameParcel.CREATOR.createFromParcel(data);
                } else {
                    _arg1 = null;
                }
                DscOptionsParcel _arg2;
                if (0 != data.readInt()) {
                    _arg2 = DscOptionsParcel.CREATOR.createFromParcel(data);
                } else {
                    _arg2 = null;
                }
                DscParcel _result = detect(_arg0, _arg1, _arg2);
                reply.writeNoException();
                if (_result != null) {
                    reply.writeInt(1);
                    // Flag 1 marks the parcel as a return value for writeToParcel.
                    _result.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }
            case TRANSACTION_destroy: {
                data.enforceInterface(DESCRIPTOR);
                int _result = destroy();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }
            }
            // Unknown codes fall to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public static boolean setDefaultImpl(IRemoteDscDelegate impl) {
            // A second registration throws even if the first succeeded; a null argument returns
            // false and registers nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IRemoteDscDelegate getDefaultImpl() {
            return Stub.Proxy.sDefaultImpl;
        }
    }

    /**
     * No-op implementation: returns 0 from initialize and destroy, null from detect, and no
     * binder.
     */
    class Default implements IRemoteDscDelegate  {

        @Override
        public int initialize(IObjectWrapper contextWrapper, DscOptionsParcel mlDocumentRefineOptionsParcel)
            throws RemoteException
        {
            return 0;
        }

        @Override
        public DscParcel detect(Bundle bundle, DscFrameParcel frame,
                                                   DscOptionsParcel mlDocumentRefineOptionsParcel)
            throws RemoteException
        {
            return null;
        }

        @Override
        public int destroy() throws RemoteException {
            return 0;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
