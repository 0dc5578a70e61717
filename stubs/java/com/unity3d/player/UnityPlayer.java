package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Unity's UnityPlayer (the engine is not rebuilt): an empty FrameLayout. Built on an
 * Activity (or a ContextWrapper around one) it makes that activity currentActivity. Messages sent
 * to the engine with UnitySendMessage are kept in sentMessages, oldest first, so a test can read
 * them back.
 */
public class UnityPlayer extends FrameLayout {

    public static Activity currentActivity;

    /** A message sent to a game object's method. */
    public static final class SentMessage {
        public final String gameObject;
        public final String methodName;
        public final String message;

        SentMessage(String gameObject, String methodName, String message) {
            this.gameObject = gameObject;
            this.methodName = methodName;
            this.message = message;
        }
    }

    public static final List<SentMessage> sentMessages = new CopyOnWriteArrayList<SentMessage>();

    public UnityPlayer(Context context) {
        super(context);
        Context base = context;
        while (base instanceof ContextWrapper) {
            if (base instanceof Activity) {
                currentActivity = (Activity) base;
                break;
            }
            base = ((ContextWrapper) base).getBaseContext();
        }
    }

    /**
     * Nothing reaches a game object here; Unity delivers the message to the named method of that
     * object.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sentMessages.add(new SentMessage(gameObject, methodName, message));
    }
}
