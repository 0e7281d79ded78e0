/*
 * Defines a cross-process wake-up control contract over Android Binder. A client gets a
 * KittWakeUpAidl from asInterface, and each call either runs directly on a same-process Stub or
 * goes through Proxy, which packs the arguments into a Parcel and sends a numbered transaction. On
 * the receiving side, Stub.onTransact checks the interface token, unpacks the same arguments in
 * the same order and dispatches to the abstract methods the service implements. Codes 1 to 10 pair
 * each method between Proxy and onTransact, so changing a method's code, argument order or
 * encoding on only one side breaks every call of that method. Every Proxy call is synchronous and
 * rethrows exceptions that the remote side reports through the reply.
 */
package com.baidu.duer.kitt;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface KittWakeUpAidl extends IInterface {
    /**
     * The config may be null; it is sent behind a presence flag so the receiving side can tell
     * null from a real config.
     */
    public void initWakeup(WakeUpConfig wakeupConfig) throws RemoteException;

    public void startWakeup() throws RemoteException;

    public void stopWakeup() throws RemoteException;

    public void release() throws RemoteException;

    public void setSensitivity(String sensitivity) throws RemoteException;

    public void setHighSensitivity(String sensitivity) throws RemoteException;

    /**
     * Each call is a blocking round trip that carries the given bytes inside the transaction
     * parcel.
     */
    public void writeAudioData(byte[] audioData) throws RemoteException;

    /**
     * The listener travels as a binder, so the service holds a handle through which it can call
     * back into the client's process.
     */
    public void registerWakeUpListener(IWakeUpListener wakeUpListener) throws RemoteException;

    public void unregisterWakeUpListener(IWakeUpListener wakeUpListener) throws RemoteException;

    public void setSupportOneShot(boolean isOneShot) throws RemoteException;

    /**
     * Base class for the receiving side. Attaching itself under the descriptor lets asInterface,
     * given a binder from the same process, return this object instead of wrapping it in a Proxy.
     */
    public static abstract class Stub extends Binder implements KittWakeUpAidl {
        public Stub() {
            this.attachInterface(this, "com.baidu.duer.kitt.IKittWakeUpAidl");
        }

        /**
         * Returns null for a null binder. A same-process binder yields the local implementation,
         * cast directly with no parceling. Any other binder is wrapped in a new Proxy on each
         * call.
         */
        public static KittWakeUpAidl asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                IInterface iin = obj.queryLocalInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                return ((iin != null && iin instanceof KittWakeUpAidl)
                    ? (KittWakeUpAidl) iin : new KittWakeUpAidl.Stub.Proxy(obj));
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    WakeUpConfig wakeupConfig;
                    // Proxy writes 1 followed by the config for a non-null value, and 0 alone for
                    // null. A 0 here therefore yields a null config without reading any further
                    // fields.
                    if (0 != data.readInt()) {
                        wakeupConfig = WakeUpConfig.CREATOR.createFromParcel(data);
                    } else {
                        wakeupConfig = null;
                    }

                    this.initWakeup(wakeupConfig);
                    reply.writeNoException();
                    return true;
                case 2:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    this.startWakeup();
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    this.stopWakeup();
                    reply.writeNoException();
                    return true;
                case 4:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    this.release();
                    reply.writeNoException();
                    return true;
                case 5:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    String sensitivity = data.readString();
                    this.setSensitivity(sensitivity);
                    reply.writeNoException();
                    return true;
                case 6:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    String highSensitivity = data.readString();
                    this.setHighSensitivity(highSensitivity);
                    reply.writeNoException();
                    return true;
                case 7:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    // createByteArray returns null when the sender wrote a null array, so the
                    // implementation can receive null.
                    byte[] audioData = data.createByteArray();
                    this.writeAudioData(audioData);
                    reply.writeNoException();
                    return true;
                case 8:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    // The raw binder read from the parcel is turned back into a listener by
                    // WakeUpListenerStub.asInterface before it is handed to the implementation.
                    IWakeUpListener wakeUpListener =
                        IWakeUpListener.WakeUpListenerStub.asInterface(data.readStrongBinder());
                    this.registerWakeUpListener(wakeUpListener);
                    reply.writeNoException();
                    return true;
                case 9:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    IWakeUpListener wakeUpListenerToRemove =
                        IWakeUpListener.WakeUpListenerStub.asInterface(data.readStrongBinder());
                    this.unregisterWakeUpListener(wakeUpListenerToRemove);
                    reply.writeNoException();
                    return true;
                case 10:
                    data.enforceInterface("com.baidu.duer.kitt.IKittWakeUpAidl");
                    // Any nonzero int counts as true; Proxy only writes 1 or 0.
                    boolean isOneShot = 0 != data.readInt();
                    this.setSupportOneShot(isOneShot);
                    reply.writeNoException();
                    return true;
                // Answers the standard descriptor query with the same token string that is used
                // everywhere else in this contract.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString("com.baidu.duer.kitt.IKittWakeUpAidl");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements KittWakeUpAidl {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            @Override
            public void initWakeup(WakeUpConfig wakeupConfig) throws RemoteException {
                // Both parcels come from the pool and are returned in the finally block, even when
                // transact or readException throws.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    if (wakeupConfig != null) {
                        _data.writeInt(1);
                        wakeupConfig.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    // Flags 0 make this a two-way call: the calling thread blocks until onTransact
                    // on the other side has returned.
                    this.mRemote.transact(1, _data, _reply, 0);
                    // Rethrows an exception that the remote implementation reported in the reply
                    // header; a plain success header is simply consumed.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void startWakeup() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    this.mRemote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void stopWakeup() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    this.mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void release() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    this.mRemote.transact(4, _data, _reply, 0);
                    _reply.readException();
                }  finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void setSensitivity(String sensitivity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    _data.writeString(sensitivity);
                    this.mRemote.transact(5, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void setHighSensitivity(String sensitivity) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    _data.writeString(sensitivity);
                    this.mRemote.transact(6, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void writeAudioData(byte[] audioData) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    // A null array is written as a null marker and arrives as null on the other
                    // side.
                    _data.writeByteArray(audioData);
                    this.mRemote.transact(7, _data, _reply, 0);
                    _reply.readException();
                }  finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void registerWakeUpListener(IWakeUpListener wakeUpListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    // A null listener is sent as a null binder instead of failing here on
                    // asBinder.
                    _data.writeStrongBinder(wakeUpListener != null ? wakeUpListener.asBinder() : null);
                    this.mRemote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void unregisterWakeUpListener(IWakeUpListener wakeUpListener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    _data.writeStrongBinder(wakeUpListener != null ? wakeUpListener.asBinder() : null);
                    this.mRemote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void setSupportOneShot(boolean isOneShot) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("com.baidu.duer.kitt.IKittWakeUpAidl");
                    // Booleans travel as int 1 or 0 to match the nonzero test in onTransact.
                    _data.writeInt(isOneShot ? 1 : 0);
                    this.mRemote.transact(10, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }
}
