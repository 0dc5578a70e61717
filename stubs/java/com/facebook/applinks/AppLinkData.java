package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

/**
 * Stand-in for the Facebook SDK's AppLinkData (deferred deep links, not rebuilt). The deferred
 * link of this install is the one a test set with standInDeferredLink; with none set the handler
 * gets null, as for an install that came from no link. The handler is called on a background
 * thread.
 */
public class AppLinkData {

    private static volatile Uri deferredTargetUri;

    private final Uri targetUri;

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    /** Test hook: the link that brought this install, or null (the default) for none. */
    public static void standInDeferredLink(Uri targetUri) {
        deferredTargetUri = targetUri;
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public static void fetchDeferredAppLinkData(Context context, String applicationId, final CompletionHandler handler) {
        final Uri uri = deferredTargetUri;
        // A null handler fails only inside this thread, whereas the SDK checks it on the caller's
        // thread before starting.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handler.onDeferredAppLinkDataFetched(uri == null ? null : new AppLinkData(uri));
            }
        }).start();
    }
}
