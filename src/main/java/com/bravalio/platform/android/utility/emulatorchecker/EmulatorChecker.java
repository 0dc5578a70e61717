/*
 * Determines the CPU type and reports it as the string ARM, X86 or empty. checkEmulator first
 * reads a recorded flag file, and if the flag is 1 it answers empty at once. Otherwise, on the UI
 * thread, it arms a one-second CRASH fallback, binds EmulatorCheckService and sends it a reply
 * messenger. The first reply that reaches ClientHandler while isChecked is true is delivered and
 * unbinds the service; later ones are ignored.
 */
package com.bravalio.platform.android.utility.emulatorchecker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.bravalio.platform.android.Constant;
import com.bravalio.platform.android.utility.XinydFileUtils;
import com.bravalio.platform.android.utility.XinydUtils;

import java.io.File;

public class EmulatorChecker {
    /**
     * Codes carried in a reply's arg1; CRASH comes only from the local timeout message.
     */
    public static final int CRASH = -1;
    public static final int ARM = 0;
    public static final int X86 = 1;

    private Messenger mMessenger;
    private Messenger sMessenger;

    private ClientHandler mHandler;

    /**
     * True from the start of a check until its first result is delivered, and it gates both the
     * service send and result handling.
     */
    private boolean isChecked = false;

    private CheckResult result;

    static {
        // Loads the native library that provides isEmulator when the class is first loaded.
        System.loadLibrary("emulator_checker");
    }

    private ServiceConnection mServiceConnection = new MyServiceConnection();

    static native boolean isEmulator();

    private void startCheckService(){
        Intent intent = new Intent(Constant.activity, EmulatorCheckService.class);
        Constant.activity.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hands the reply messenger to the check service once it is bound.
     */
    private class MyServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // A connection that arrives after the check has already ended sends nothing.
            if (isChecked) {
                sMessenger = new Messenger(binder);
                Message message = Message.obtain();
                message.replyTo = mMessenger;
                try {
                    sMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {}
    }

    private class ClientHandler extends Handler{
        @Override
        public void handleMessage(Message msg) {
            if (isChecked) {
                // Drops the pending timeout so it cannot deliver a second result after a real
                // reply.
                removeMessages(0);
                if(msg.arg1 == CRASH){
                    result.onReceive("");
                }else if(msg.arg1 == ARM){
                    result.onReceive("ARM");
                }else if(msg.arg1 == X86){
                    result.onReceive("X86");
                }else{
                    XinydUtils.logE("Unexpected cpu type:" + msg.arg1);
                    result.onReceive("");
                }
                // Clearing the flag before unbinding makes any later reply or timeout a no-op.
                isChecked = false;
                Constant.activity.unbindService(mServiceConnection);
            }
        }
    }

    public void checkEmulator(final CheckResult result) {
        boolean isRecorded = false;
        File file;

        try {
            file = XinydFileUtils.getLocalFile(null, "", "recorded_cpu_type.txt");
            String isRecordedString = XinydFileUtils.readContentFromFile(file);
            // Only a file containing 1 skips the check. A file with 0 runs it, and unreadable or
            // non-numeric content writes 0 and then runs it.
            if(Integer.parseInt(isRecordedString) == 1){
                isRecorded = true;
            }
        } catch (Exception e1) {
            XinydFileUtils.writeContentToFile(XinydFileUtils.getLocalFile(null, "", "recorded_cpu_type.txt"), "0");
        }

        if (isRecorded) {
            // A recorded device gets an empty type without binding the service.
            result.onReceive("");
        } else {
            Constant.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The handler is created here so it uses the main thread's looper.
                    isChecked = true;
                    mHandler = new ClientHandler();
                    mMessenger = new Messenger(mHandler);
                    // Fallback result if the service does not answer within a second
                    Message crashMessage = Message.obtain(null, 0, CRASH, 0);
                    // Code 0 matches removeMessages(0), so a real reply cancels this timeout.
                    mHandler.sendMessageDelayed(crashMessage, 1000);
                    // The callback is stored before binding so it is set by the time any reply is
                    // handled.
                    EmulatorChecker.this.result = result;
                    startCheckService();
                }
            });
        }
    }

    public interface CheckResult{
        void onReceive(String type);
    }
}
