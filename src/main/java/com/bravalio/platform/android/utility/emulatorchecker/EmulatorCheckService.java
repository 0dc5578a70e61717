/*
 * Answers a bound client's CPU check. The replyTo of each incoming message is kept, and a worker
 * thread runs the native emulator test. It replies with arg1 set to X86 when the test reports an
 * emulator and ARM otherwise.
 */
package com.bravalio.platform.android.utility.emulatorchecker;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class EmulatorCheckService extends Service{
    /**
     * Its handler receives the client's requests, and onBind exposes it as the service's binder.
     */
    private Messenger mMessenger = new Messenger(new ServiceHandler());
    private Messenger cMessenger;

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private class ServiceHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Each request overwrites the stored reply target, so a reply goes to the latest
            // client messenger.
            cMessenger = msg.replyTo;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The native call runs off the handler thread, so the service keeps receiving
                    // messages while it works.
                    Message message = Message.obtain(null, 0, EmulatorChecker.isEmulator() ? EmulatorChecker.X86 : EmulatorChecker.ARM, 0);
                    try {
                        cMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
