package com.google.android.gms.games;

import android.accounts.AccountManager;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play Games' Games (sign-in service, not rebuilt). A GoogleApiClient built
 * with Games.API connects only while an account is set with standInAccount, and fails with
 * SIGN_IN_REQUIRED otherwise. The player calls answer that account; achievements are kept in
 * Games.Achievements for a test to read back. Like the real API, every call but setViewForPopups
 * throws IllegalStateException while the client is not connected.
 */
public final class Games {

    private static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.stand_in.SHOW_ACHIEVEMENTS";

    /** {accountName, playerId, displayName} of the signed-in player, null for none. */
    private static volatile String[] account;

    public static final Api API = new Api("Games.API") {
        @Override
        public boolean canConnect() {
            return account != null;
        }
    };

    public static final Scope SCOPE_GAMES = new Scope("https://www.googleapis.com/auth/games");

    public static final PlayersApi Players = new PlayersApi();

    public static final AchievementsApi Achievements = new AchievementsApi();

    private Games() {
    }

    /**
     * Sets the Play Games account a client connects with (account name, player id, display name);
     * a null player id clears it, so connecting fails with SIGN_IN_REQUIRED.
     */
    public static void standInAccount(String accountName, String playerId, String displayName) {
        account = TextUtils.isEmpty(playerId) ? null : new String[] {accountName, playerId, displayName};
    }

    public static String getCurrentAccountName(GoogleApiClient client) {
        return signedIn(client)[0];
    }

    /** The stand-in draws no popups. */
    public static void setViewForPopups(GoogleApiClient client, View gamesContentView) {
    }

    private static String[] signedIn(GoogleApiClient client) {
        String[] set = account;
        if (client == null || !client.isConnected() || set == null) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        return set;
    }

    public static final class PlayersApi {

        private PlayersApi() {
        }

        public String getCurrentPlayerId(GoogleApiClient client) {
            return signedIn(client)[1];
        }

        public Player getCurrentPlayer(GoogleApiClient client) {
            String[] set = signedIn(client);
            return new Player(set[1], set[2]);
        }
    }

    /** Achievements: unlocked ids in order, and the steps each incremented id got in total. */
    public static final class AchievementsApi {

        public final List<String> unlocked = new CopyOnWriteArrayList<String>();
        public final Map<String, Integer> incrementedSteps = new ConcurrentHashMap<String, Integer>();

        private AchievementsApi() {
        }

        public void unlock(GoogleApiClient client, String id) {
            signedIn(client);
            // An id unlocked twice is listed twice, while Play Games keeps an achievement unlocked
            // only once.
            unlocked.add(id);
        }

        public void increment(GoogleApiClient client, String id, int numSteps) {
            signedIn(client);
            incrementedSteps.merge(id, numSteps, Integer::sum);
        }

        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(ACTION_SHOW_ACHIEVEMENTS).putExtra(AccountManager.KEY_ACCOUNT_NAME, signedIn(client)[0]);
        }
    }
}
