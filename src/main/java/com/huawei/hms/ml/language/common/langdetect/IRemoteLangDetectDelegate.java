/*
 * Defines the Binder IPC contract for a language-detection delegate with three calls, initial,
 * detect and destroy. On the serving side, Stub.onTransact reads each call's arguments from the
 * parcel in a fixed order, runs the local implementation and writes its result. Proxy does the
 * reverse on the calling side, and asInterface picks between the local object and a Proxy. Each
 * nullable parcelable argument is preceded by an int flag, 1 when present and 0 when null, and
 * reader and writer must keep the same order. A process-wide default implementation, set at most
 * once, answers any call the remote side reports as unhandled.
 */
package com.huawei.hms.ml.language.common.langdetect;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

import java.util.List;

public interface IRemoteLangDetectDelegate extends IInterface {
    String DESCRIPTOR = "com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate";

    public static abstract class Stub extends Binder implements IRemoteLangDetectDelegate {
        /**
         * These three codes are matched by value in onTransact and in each Proxy method, so their
         * numbers, not their order here, must agree across processes.
         */
        static final int TRANSACTION_destroy = 3;

        static final int TRANSACTION_detect = 2;

        static final int TRANSACTION_initial = 1;

        public Stub() {
            attachInterface(this, "com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
        }

        /**
         * A null binder yields null, a binder from the same process returns the local object, and
         * anything else is wrapped in a Proxy.
         */
        public static IRemoteLangDetectDelegate asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface =
                binder.queryLocalInterface("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
            if (localInterface != null && (localInterface instanceof IRemoteLangDetectDelegate)) {
                return (IRemoteLangDetectDelegate) localInterface;
            }
            return new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION is the platform's request for the descriptor and is answered
            // in the final else branch.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                if (code == TRANSACTION_initial) {
                    data.enforceInterface("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                    // The binder is read first, then the presence flag, then the options body, in
                    // the same order Proxy.initial writes them.
                    int initial = initial(IObjectWrapper.Stub.asInterface(data.readStrongBinder()),
                        data.readInt() != 0 ? LangDetectOptionsParcel.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    reply.writeInt(initial);
                    return true;
                } else if (code == TRANSACTION_detect) {
                    data.enforceInterface("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                    // Java evaluates arguments left to right, so the three flag-and-body pairs are
                    // read in the order bundle, frame, options. For example, with only a frame
                    // present the parcel holds 0, then 1 followed by the frame fields, then 0.
                    List<LangDetectParcel> detect = detect(
                        data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null,
                        data.readInt() != 0 ? LangDetectFrameParcel.CREATOR.createFromParcel(data) : null,
                        data.readInt() != 0 ? LangDetectOptionsParcel.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    // A null list is written as a length of -1, and createTypedArrayList on the
                    // caller's side turns that back into null.
                    reply.writeTypedList(detect);
                    return true;
                } else if (code != TRANSACTION_destroy) {
                    return super.onTransact(code, data, reply, flags);
                } else {
                    data.enforceInterface("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                    int destroy = destroy();
                    reply.writeNoException();
                    // The int from destroy is passed back unchanged, just as initial's result is.
                    reply.writeInt(destroy);
                    return true;
                }
            } else {
                reply.writeString("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                return true;
            }
        }

        private static class Proxy implements IRemoteLangDetectDelegate {
            /**
             * This field is static and shared by every proxy in the process, and setDefaultImpl
             * allows it to be set at most once.
             */
            public static IRemoteLangDetectDelegate sDefaultImpl;

            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate";
            }

            @Override
            public int initial(IObjectWrapper iObjectWrapper, LangDetectOptionsParcel langDetectOptionsParcel)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                    // A null wrapper is sent as a null binder and so arrives as null at the
                    // service.
                    data.writeStrongBinder(iObjectWrapper != null ? iObjectWrapper.asBinder() : null);
                    if (langDetectOptionsParcel != null) {
                        // The flag 1 followed by the fields marks a present value, while a lone 0
                        // tells onTransact to pass null.
                        data.writeInt(1);
                        langDetectOptionsParcel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // When the remote side reports the code as unhandled and a default is
                    // registered, that default answers with the same arguments.
                    if (!this.mRemote.transact(TRANSACTION_initial, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().initial(iObjectWrapper, langDetectOptionsParcel);
                    }
                    // This rethrows an exception the service recorded in the reply before the int
                    // result is read.
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public List<LangDetectParcel> detect(Bundle bundle, LangDetectFrameParcel langDetectFrameParcel,
                LangDetectOptionsParcel langDetectOptionsParcel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                    // The bundle, frame and options are written in this order, each behind its own
                    // flag, to match the reads in onTransact.
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (langDetectFrameParcel != null) {
                        data.writeInt(1);
                        langDetectFrameParcel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (langDetectOptionsParcel != null) {
                        data.writeInt(1);
                        langDetectOptionsParcel.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // The same fallback applies here: an unhandled transaction goes to the
                    // registered default if there is one.
                    if (!this.mRemote.transact(TRANSACTION_detect, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().detect(bundle, langDetectFrameParcel, langDetectOptionsParcel);
                    }
                    reply.readException();
                    // Each element is rebuilt through LangDetectParcel.CREATOR, and the result is
                    // null when the service returned a null list.
                    return reply.createTypedArrayList(LangDetectParcel.CREATOR);
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public int destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.langdetect.IRemoteLangDetectDelegate");
                    // destroy sends only the interface token, because it takes no arguments.
                    if (!this.mRemote.transact(TRANSACTION_destroy, data, reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().destroy();
                    }
                    reply.readException();
                    return reply.readInt();
                } finally {
                    // Recycling in finally returns both parcels to the pool even if transact or
                    // readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * If a default is already set, any call throws, even with null; otherwise null returns
         * false and leaves the field unset.
         */
        public static boolean setDefaultImpl(IRemoteLangDetectDelegate iRemoteLangDetectDelegate) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (iRemoteLangDetectDelegate == null) {
                return false;
            }
            Proxy.sDefaultImpl = iRemoteLangDetectDelegate;
            return true;
        }

        public static IRemoteLangDetectDelegate getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    int destroy() throws RemoteException;

    List<LangDetectParcel> detect(Bundle bundle, LangDetectFrameParcel langDetectFrameParcel,
        LangDetectOptionsParcel langDetectOptionsParcel) throws RemoteException;

    int initial(IObjectWrapper iObjectWrapper, LangDetectOptionsParcel langDetectOptionsParcel) throws RemoteException;

    /**
     * A do-nothing implementation returning 0 from initial and destroy and null from detect and
     * asBinder, usable as the fallback given to setDefaultImpl.
     */
    public static class Default implements IRemoteLangDetectDelegate {
        @Override
        public int initial(IObjectWrapper iObjectWrapper, LangDetectOptionsParcel langDetectOptionsParcel)
                throws RemoteException {
            return 0;
        }

        @Override
        public List<LangDetectParcel> detect(Bundle bundle, LangDetectFrameParcel langDetectFrameParcel,
            LangDetectOptionsParcel langDetectOptionsParcel) throws RemoteException {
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
