/*
 * Defines a Binder interface with one call, which asks the serving side for a translate delegate
 * and hands it back as an IRemoteTranslateDelegate. Stub.asInterface turns a raw IBinder into this
 * interface: it returns the object itself when it lives in the same process and wraps it in a
 * Proxy otherwise. The Proxy writes the descriptor token, sends transaction 1 and unwraps the
 * binder in the reply. Stub.onTransact, on the serving side, checks the token, calls the
 * implementation and writes back the delegate's binder. A process-wide default implementation, set
 * once, answers proxy calls that the remote binder does not handle.
 */
package com.huawei.hms.ml.language.common.translate;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IRemoteTranslateCreator extends IInterface {

    String DESCRIPTOR = "com.huawei.hms.ml.language.common.translate.IRemoteTranslateCreator";

    IRemoteTranslateDelegate newRemoteTranslateDelegate() throws RemoteException;

    /**
     * Implementation that returns null for both the delegate and the binder.
     */
    class Default implements IRemoteTranslateCreator {
        @Override
        public IRemoteTranslateDelegate newRemoteTranslateDelegate() throws RemoteException {
            return null;
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }

    abstract class Stub extends Binder implements IRemoteTranslateCreator {
        static final int TRANSACTION_newRemoteTranslateDelegate = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder yields null. queryLocalInterface finds the object registered by the Stub
         * constructor only when it is in this process, so such calls skip parceling.
         */
        public static IRemoteTranslateCreator asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface(DESCRIPTOR);
            return (localInterface instanceof IRemoteTranslateCreator) ? (IRemoteTranslateCreator) localInterface : new Proxy(binder);
        }

        @Override
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            IInterface delegate;
            if (i != TRANSACTION_newRemoteTranslateDelegate) {
                if (i != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(i, parcel, parcel2, i2);
                }

                parcel2.writeString(DESCRIPTOR);
                return true;
            }

            // A caller whose token differs from DESCRIPTOR is rejected with a SecurityException
            // before the implementation runs.
            parcel.enforceInterface(DESCRIPTOR);
            delegate = this.newRemoteTranslateDelegate();

            parcel2.writeNoException();
            // A null delegate travels as a null binder, and the Proxy turns it back into null
            // through IRemoteTranslateDelegate.Stub.asInterface.
            parcel2.writeStrongBinder(delegate != null ? delegate.asBinder() : null);
            return true;

        }

        /**
         * Installs the fallback once for the whole process: a second non-null install throws, and
         * a null argument returns false and changes nothing.
         */
        public static boolean setDefaultImpl(IRemoteTranslateCreator iRemoteTranslateCreator) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            } else if (iRemoteTranslateCreator != null) {
                Proxy.sDefaultImpl = iRemoteTranslateCreator;
                return true;
            } else {
                return false;
            }
        }

        public static IRemoteTranslateCreator getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class Proxy implements IRemoteTranslateCreator {
            private IBinder mRemote;
            /**
             * Static, so a single fallback serves every Proxy instance.
             */
            public static IRemoteTranslateCreator sDefaultImpl;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IRemoteTranslateDelegate newRemoteTranslateDelegate() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                IRemoteTranslateDelegate remoteTranslateDelegate;

                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make this a blocking two-way call. transact returns false when the
                    // remote side does not handle the code; only then is the fallback used. With
                    // no fallback set, the reply is read anyway.
                    boolean handled = this.mRemote.transact(TRANSACTION_newRemoteTranslateDelegate, data, reply, 0);
                    if (!handled && Stub.getDefaultImpl() != null) {
                        remoteTranslateDelegate = Stub.getDefaultImpl().newRemoteTranslateDelegate();
                        return remoteTranslateDelegate;
                    }

                    // Rethrows any exception the serving side wrote in place of writeNoException.
                    reply.readException();
                    remoteTranslateDelegate = IRemoteTranslateDelegate.Stub.asInterface(reply.readStrongBinder());
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return remoteTranslateDelegate;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }
}
