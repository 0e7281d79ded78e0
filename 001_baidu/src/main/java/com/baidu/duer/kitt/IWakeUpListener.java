/*
 * Defines a Binder callback through which wake-up events reach a listener, possibly in another
 * process: a bare signal, a text message, or a WakeUpWord. WakeUpListenerStub is the receiving
 * side. Callers implement the three methods, and its onTransact unpacks each incoming Parcel and
 * invokes them. asInterface hands back either the local object or a WakeUpListenerProxy that packs
 * calls into Parcels. Both sides share the descriptor string and the three transaction codes, and
 * each proxy method must write its arguments in exactly the order the stub reads them.
 */
package com.baidu.duer.kitt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IWakeUpListener extends IInterface{

    void onWakeUp() throws RemoteException;

    void onWakeUpMessage(String msg) throws RemoteException;

    void onWakeUpWord(WakeUpWord wakeUpWord) throws RemoteException;

    /**
     * The constructor registers the stub under the descriptor, so queryLocalInterface in
     * asInterface can find it when caller and implementation share a process.
     */
    public static abstract  class WakeUpListenerStub extends Binder implements IWakeUpListener{

        public WakeUpListenerStub(){
            attachInterface(this,"com.baidu.duer.kitt.IWakeUpListener");
        }

        /**
         * Returns null for a null binder and the same object when the binder is local, so calls
         * stay plain Java calls. Otherwise it wraps the binder in a proxy that marshals every
         * call.
         */
        public static IWakeUpListener asInterface(IBinder obj){
            if(null == obj) return null;
            IInterface iin = obj.queryLocalInterface("com.baidu.duer.kitt.IWakeUpListener");
            if(null != iin && iin instanceof IWakeUpListener){
                return (IWakeUpListener)iin;
            }
            return new WakeUpListenerProxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * Each case first checks the interface token the proxy wrote, then reads arguments in the
         * proxy's write order, calls the implementation and writes an empty exception header that
         * the proxy's readException consumes. Codes not handled here fall through to Binder's own
         * handling.
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply , int flags) throws RemoteException{
            switch (code){
                // Answers the descriptor query, so the remote side can check which interface this
                // binder speaks.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.baidu.duer.kitt.IWakeUpListener");
                    return true;
                case TRANSACTION_onWakeUp:
                    data.enforceInterface("com.baidu.duer.kitt.IWakeUpListener");
                    this.onWakeUp();
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onWakeUpMessage:
                    data.enforceInterface("com.baidu.duer.kitt.IWakeUpListener");
                    String msg;
                    msg = data.readString();
                    this.onWakeUpMessage(msg);
                    reply.writeNoException();
                    return true;
                case TRANSACTION_onWakeUpWord:
                    data.enforceInterface("com.baidu.duer.kitt.IWakeUpListener");
                    com.baidu.duer.kitt.WakeUpWord wakeUpWord;
                    // A leading int marks whether a WakeUpWord follows: 0 means the proxy sent
                    // null, so nothing more is read and the implementation receives null.
                    if (0!=data.readInt()) {
                        wakeUpWord = com.baidu.duer.kitt.WakeUpWord.CREATOR.createFromParcel(data);
                    }
                    else {
                        wakeUpWord = null;
                    }
                    this.onWakeUpWord(wakeUpWord);
                    reply.writeNoException();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes start at FIRST_CALL_TRANSACTION and must stay identical on both sides; reordering
         * them would route a call to the wrong method.
         */
        static final int TRANSACTION_onWakeUp = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onWakeUpMessage = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onWakeUpWord = (IBinder.FIRST_CALL_TRANSACTION + 2);

        /**
         * Client-side implementation for a remote binder; it holds no state other than that
         * binder.
         */
        private static class WakeUpListenerProxy implements IWakeUpListener{

            private IBinder remote;
            WakeUpListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onWakeUp() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IWakeUpListener");
                    // Flags of 0 make this a blocking call that waits for the stub to finish, and
                    // readException then rethrows any exception the remote side wrote.
                    remote.transact(WakeUpListenerStub.TRANSACTION_onWakeUp, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    // Both Parcels come from a shared pool and are returned in finally, so they
                    // are recycled even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onWakeUpMessage(String msg) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IWakeUpListener");
                    _data.writeString(msg);
                    remote.transact(WakeUpListenerStub.TRANSACTION_onWakeUpMessage, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onWakeUpWord(WakeUpWord wakeUpWord) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IWakeUpListener");
                    // Writes 1 followed by the WakeUpWord's own fields, or 0 alone for null,
                    // matching the flag the stub reads before calling CREATOR.
                    if ((wakeUpWord!=null)) {
                        _data.writeInt(1);
                        wakeUpWord.writeToParcel(_data, 0);
                    }
                    else {
                        _data.writeInt(0);
                    }
                    remote.transact(WakeUpListenerStub.TRANSACTION_onWakeUpWord, _data, _reply, 0);
                    _reply.readException();
                }
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }


    }
}
