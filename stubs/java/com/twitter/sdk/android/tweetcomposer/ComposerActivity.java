package com.twitter.sdk.android.tweetcomposer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit's tweet composer (share, not rebuilt). The composer reports its outcome
 * as a broadcast to the app's package: TWEET_COMPOSE_CANCEL unless a test called standInPost(true);
 * then UPLOAD_SUCCESS, or UPLOAD_FAILURE when the composer was given no signed-in session.
 */
public class ComposerActivity extends Activity {
    private static final String EXTRA_USER_ID = "user_id";
    private static final String EXTRA_TEXT = "text";
    private static final String EXTRA_IMAGE = "image";
    private static final String EXTRA_HASHTAGS = "hashtags";

    private static boolean post = false;

    /** Test hook: true makes the composer post the tweet, false (the default) cancels it. */
    public static void standInPost(boolean posted) {
        post = posted;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action;
        if (!post) {
            action = "com.twitter.sdk.android.tweetcomposer.TWEET_COMPOSE_CANCEL";
        } else if (getIntent().hasExtra(EXTRA_USER_ID)) {
            action = "com.twitter.sdk.android.tweetcomposer.UPLOAD_SUCCESS";
        } else {
            action = "com.twitter.sdk.android.tweetcomposer.UPLOAD_FAILURE";
        }
        sendBroadcast(new Intent(action).setPackage(getPackageName()));
        finish();
    }

    public static class Builder {
        private final Context context;
        private TwitterSession session;
        private String text;
        private Uri image;
        private String hashtags;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder session(TwitterSession session) {
            this.session = session;
            return this;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        public Builder image(Uri image) {
            this.image = image;
            return this;
        }

        public Builder hashtags(String... tags) {
            hashtags = TextUtils.join(" ", tags);
            return this;
        }

        /**
         * A missing session is accepted here and only leaves the user id out, so the composer
         * later reports UPLOAD_FAILURE; Twitter Kit's createIntent throws IllegalStateException
         * without a session.
         */
        public Intent createIntent() {
            Intent intent = new Intent(context, ComposerActivity.class);
            if (session != null) {
                intent.putExtra(EXTRA_USER_ID, session.getUserId());
            }
            intent.putExtra(EXTRA_TEXT, text);
            intent.putExtra(EXTRA_IMAGE, image);
            intent.putExtra(EXTRA_HASHTAGS, hashtags);
            return intent;
        }
    }
}
