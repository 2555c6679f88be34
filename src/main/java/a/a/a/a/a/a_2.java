package a.a.a.a.a;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of the app store's install referrer binder interface.
 */
public interface a_2 extends IInterface {

    String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";

    /** Sends the request (package_name) and returns the store's answer, or null when it has none. */
    Bundle a(Bundle request) throws RemoteException;

    class a_3 {

        /** The binder's own a_2 when it is local, else a proxy that calls across the binder. */
        public static a_2 a(IBinder binder) {
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof a_2) {
                return (a_2) local;
            }
            return new Proxy(binder);
        }

        private static class Proxy implements a_2 {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }

            public Bundle a(Bundle request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(1);
                    request.writeToParcel(data, 0);
                    remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
