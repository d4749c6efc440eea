/*
 * Binder IPC contract between the app and the background service, with one call, exit. On the
 * service side, Stub registers itself under DESCRIPTOR, and its onTransact checks the interface
 * token and runs exit() for TRANSACTION_exit. Clients pass the connection's IBinder to
 * Stub.asInterface. They get either the service object itself or a Proxy that writes the token,
 * sends the transaction and waits for the reply. Default is a no-op implementation.
 */
package com.zenvira.whitenoise.library;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Allows a client to interact with the service.
 */
public interface WNSInterface extends IInterface {

    /**
     * Written by Proxy and checked by Stub, so both sides must use the same string or the check
     * fails.
     */
    String DESCRIPTOR = "com.zenvira.whitenoise.library.WNSInterface";

    /**
     * Sends the exit command.
     */
    void exit() throws RemoteException;

    public static abstract class Stub extends Binder implements WNSInterface {

        /**
         * Code for exit; Proxy sends it and onTransact dispatches on it, so the two must agree.
         */
        static final int TRANSACTION_exit = FIRST_CALL_TRANSACTION;

        public Stub() {
            // Attaching lets queryLocalInterface find this object for callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        public static WNSInterface asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }
            IInterface in = binder.queryLocalInterface(DESCRIPTOR);
            if (in != null && (in instanceof WNSInterface)) {
                return (WNSInterface) in;
            }

            return new WNSInterface.Stub.Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException
        {

            // Only codes in the user range carry the interface token; enforceInterface throws
            // SecurityException when it does not match.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION)
            {
                data.enforceInterface(DESCRIPTOR);
            }

            switch (code)
            {
                // The system descriptor query is answered without a token check.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_exit:
                    exit();
                    // Marks success so the caller's readException returns normally.
                    reply.writeNoException();
                    return true;
            }

            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements WNSInterface {

            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void exit() throws RemoteException
            {
                // Parcels come from a pool and are recycled in finally even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {

                    data.writeInterfaceToken(DESCRIPTOR);

                    // Flags 0 makes the call synchronous, so it waits for the service to finish
                    // exit.
                    mRemote.transact(Stub.TRANSACTION_exit, data, reply, 0);
                    // Rethrows on this side any exception the service wrote into the reply.
                    reply.readException();
                }
                finally
                {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    public class Default implements WNSInterface
    {
        @Override
        public IBinder asBinder() {
            return null;
        }

        @Override
        public void exit() throws RemoteException {

        }

    }
}
