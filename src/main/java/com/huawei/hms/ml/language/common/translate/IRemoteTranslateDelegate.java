/*
 * Defines the Binder interface of a translate delegate, with four calls: initial, translate,
 * destroy and getModelLevel. Each call has a fixed transaction code. For each call, the Proxy
 * writes the descriptor token and then the arguments in a fixed order, and Stub.onTransact reads
 * them back in the same order before calling the implementation. Parcelable arguments and results
 * are each preceded by an int flag, 1 when present and 0 when null, so null survives the trip.
 * Replies carry an exception header first, then the int or parcelable result. As in the creator
 * interface, a fallback implementation set once per process answers proxy calls that the remote
 * side does not handle.
 */
package com.huawei.hms.ml.language.common.translate;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

public interface IRemoteTranslateDelegate extends IInterface {
    String DESCRIPTOR = "com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate";

    int initial(IObjectWrapper wrapper, TranslateOptionsParcel options) throws RemoteException;

    TranslateParcel translate(Bundle bundle, TranslateFrameParcel frame, TranslateOptionsParcel options) throws RemoteException;

    int destroy() throws RemoteException;

    int getModelLevel(String language) throws RemoteException;

    /**
     * Implementation that returns 0 for the int calls and null for translate and asBinder.
     */
    class Default implements IRemoteTranslateDelegate {
        public Default() {
        }

        public int initial(IObjectWrapper wrapper, TranslateOptionsParcel options) throws RemoteException {
            return 0;
        }

        public TranslateParcel translate(Bundle bundle, TranslateFrameParcel frame, TranslateOptionsParcel options) throws RemoteException {
            return null;
        }

        public int destroy() throws RemoteException {
            return 0;
        }

        public int getModelLevel(String language) throws RemoteException {
            return 0;
        }

        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IRemoteTranslateDelegate {
        /**
         * These codes must match on both sides. Proxy and onTransact use the same constants, so
         * renumbering one changes both.
         */
        static final int TRANSACTION_initial = 1;
        static final int TRANSACTION_translate = 2;
        static final int TRANSACTION_destroy = 3;
        static final int TRANSACTION_getModelLevel = 4;

        public Stub() {
            this.attachInterface(this, "com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
        }

        /**
         * A null binder yields null. An object registered in this process by the Stub constructor
         * is returned directly, and any other binder is wrapped in a Proxy.
         */
        public static IRemoteTranslateDelegate asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }

            IInterface localInterface = binder.queryLocalInterface("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
            return localInterface != null && localInterface instanceof IRemoteTranslateDelegate ? (IRemoteTranslateDelegate) localInterface : new Proxy(binder);
        }

        /**
         * Each case checks the token, reads arguments in the order the Proxy wrote them, calls the
         * implementation, then writes writeNoException followed by the result.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            TranslateParcel translateResult;
            Bundle bundle;
            TranslateFrameParcel frame;
            TranslateOptionsParcel translateOptions;
            switch (code) {
                case TRANSACTION_initial:
                    data.enforceInterface("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    // The wrapper arrives as a strong binder and is rebuilt through
                    // IObjectWrapper.Stub.asInterface, so a null binder gives a null wrapper.
                    IObjectWrapper wrapper = IObjectWrapper.Stub.asInterface(data.readStrongBinder());
                    TranslateOptionsParcel initOptions;
                    // A flag of 0 means the options were null and no parcel body follows. Reading
                    // a body here would take bytes meant for later fields.
                    if (data.readInt() != 0) {
                        initOptions = TranslateOptionsParcel.CREATOR.createFromParcel(data);
                    } else {
                        initOptions = null;
                    }

                    int initialResult = this.initial(wrapper, initOptions);
                    reply.writeNoException();
                    reply.writeInt(initialResult);
                    return true;
                case TRANSACTION_translate:
                    data.enforceInterface("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    // Three flag-guarded fields in the order bundle, frame, options. For example,
                    // a null frame consumes only its 0 flag, and the options flag is read next.
                    if (data.readInt() != 0) {
                        bundle = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        bundle = null;
                    }

                    if (data.readInt() != 0) {
                        frame = TranslateFrameParcel.CREATOR.createFromParcel(data);
                    } else {
                        frame = null;
                    }

                    if (data.readInt() != 0) {
                        translateOptions = TranslateOptionsParcel.CREATOR.createFromParcel(data);
                    } else {
                        translateOptions = null;
                    }

                    translateResult = this.translate(bundle, frame, translateOptions);
                    reply.writeNoException();
                    // The result flag lets the Proxy tell a null TranslateParcel from an empty
                    // one.
                    if (translateResult != null) {
                        reply.writeInt(1);
                        // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the object
                        // as a return value.
                        translateResult.writeToParcel(reply, 1);
                    } else {
                        reply.writeInt(0);
                    }

                    return true;
                case TRANSACTION_destroy:
                    data.enforceInterface("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    int destroyResult = this.destroy();
                    reply.writeNoException();
                    reply.writeInt(destroyResult);
                    return true;
                case TRANSACTION_getModelLevel:
                    data.enforceInterface("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    // The language string is read directly, with no presence flag; Parcel's string
                    // encoding already allows null.
                    int modelLevel = this.getModelLevel(data.readString());
                    reply.writeNoException();
                    reply.writeInt(modelLevel);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
                // Placed after default, but switch matching does not depend on case order, so
                // descriptor queries still land here.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    return true;
            }
        }

        /**
         * Installs the fallback once per process: a second non-null install throws, and null
         * returns false without changing it.
         */
        public static boolean setDefaultImpl(IRemoteTranslateDelegate impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            } else {
                return false;
            }
        }

        public static IRemoteTranslateDelegate getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteTranslateDelegate {
            private IBinder mRemote;
            /**
             * Static and shared by every Proxy of this interface.
             */
            public static IRemoteTranslateDelegate sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return "com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate";
            }

            public int initial(IObjectWrapper wrapper, TranslateOptionsParcel options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    // A null wrapper is sent as a null binder, which onTransact reads back as
                    // null.
                    data.writeStrongBinder(wrapper != null ? wrapper.asBinder() : null);
                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    // Blocking call. If the remote side reports the code as unhandled and a
                    // fallback exists, the fallback receives the original arguments; otherwise the
                    // reply is parsed.
                    boolean handled = this.mRemote.transact(TRANSACTION_initial, data, reply, 0);
                    if (!handled && IRemoteTranslateDelegate.Stub.getDefaultImpl() != null) {
                        result = IRemoteTranslateDelegate.Stub.getDefaultImpl().initial(wrapper, options);
                        return result;
                    }

                    // Rethrows an exception written by the serving side before the int result is
                    // read.
                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Writes bundle, frame and options in the exact order onTransact reads them; swapping
             * any two would misparse every field after them.
             */
            public TranslateParcel translate(Bundle bundle, TranslateFrameParcel frame, TranslateOptionsParcel options) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                TranslateParcel result;
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    if (bundle != null) {
                        data.writeInt(1);
                        bundle.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (frame != null) {
                        data.writeInt(1);
                        frame.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    if (options != null) {
                        data.writeInt(1);
                        options.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }

                    boolean handled = this.mRemote.transact(TRANSACTION_translate, data, reply, 0);
                    // The fallback gets the unparceled objects, not copies rebuilt from the data
                    // parcel.
                    if (!handled && IRemoteTranslateDelegate.Stub.getDefaultImpl() != null) {
                        result = IRemoteTranslateDelegate.Stub.getDefaultImpl().translate(bundle, frame, options);
                        return result;
                    }

                    reply.readException();
                    // A 0 flag means the implementation returned null, so nothing follows in the
                    // reply.
                    if (reply.readInt() != 0) {
                        result = TranslateParcel.CREATOR.createFromParcel(reply);
                    } else {
                        result = null;
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * No arguments: only the token is sent, and one int comes back.
             */
            public int destroy() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    boolean handled = this.mRemote.transact(TRANSACTION_destroy, data, reply, 0);
                    if (!handled && IRemoteTranslateDelegate.Stub.getDefaultImpl() != null) {
                        result = IRemoteTranslateDelegate.Stub.getDefaultImpl().destroy();
                        return result;
                    }

                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            /**
             * Sends the language string alone after the token. The remote int result, or the
             * fallback's, is returned unchanged.
             */
            public int getModelLevel(String language) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                int result;
                try {
                    data.writeInterfaceToken("com.huawei.hms.ml.language.common.translate.IRemoteTranslateDelegate");
                    data.writeString(language);
                    boolean handled = this.mRemote.transact(TRANSACTION_getModelLevel, data, reply, 0);
                    if (!handled && IRemoteTranslateDelegate.Stub.getDefaultImpl() != null) {
                        result = IRemoteTranslateDelegate.Stub.getDefaultImpl().getModelLevel(language);
                        return result;
                    }

                    reply.readException();
                    result = reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }
        }
    }
}
