/*
 * Declares a Binder interface whose Stub handles only the interface-descriptor query itself and
 * passes every other transaction code to Binder's default handling.
 */
package com.miui.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMiuiPerfService extends IInterface
{
    public static abstract class Stub extends Binder implements IMiuiPerfService
    {
        public Stub()
        {
            // Registers this object under DESCRIPTOR, so a local query for that descriptor returns
            // this stub directly.
            attachInterface(this, DESCRIPTOR);
        }
        
        @Override
        public IBinder asBinder()
        {
            return this;
        }
        
        /**
         * Clients must use this exact string for the descriptor to match.
         */
        private static final String DESCRIPTOR = "com.miui.performance.server.IMiuiPerfService";
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
        {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    // Answers the descriptor query by writing the descriptor string into the
                    // reply.
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    break;
            }
            return super.onTransact(code, data, reply, flags);
        }
    }
}
