/*
 * Registers handlers on the given PlatformServer that look up, create, bind and unbind accounts by
 * their third-party user id, keeping every binding in the accounts themselves and each account's
 * latest access token in one map shared by the handlers. That map is created inside register and
 * never persisted, so calling register again, or restarting, forgets every kept token. Sign-in and
 * binding hold the server's lock while they search and change bindings, so two requests cannot
 * bind the same third-party user twice. The Google web sign-in page reads whatever account
 * standInGoogleAccount last set, so a test must set it before the browser opens that page.
 */
package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform server stand-in's answers for third-party accounts: tp_user_login signs in the
 * account bound to a third-party user and, on that user's first sign-in, makes a new account bound
 * to it (tp_login, the name XinydUtils.tpLogin sends for Weibo and WeChat, is answered the same
 * way); tp_user_bind, unbind_tp_user, get_user_tp_info (one tp_code or "all"),
 * get_player_info_by_tp_user_id, get_fb_token and update_third_token (the Facebook token kept per
 * account), record_share_data, home_api/get_fb_fanpage_like_status and login/goo, the platform's
 * Google sign-in in the browser.
 *
 * Bindings are Account.tpUsers (tp_code -> tp_user_id); "anonymous" binds the device
 * (Account.deviceId). Error codes: 7 bad input, 401 no valid session, 4002 third-party account not
 * bound, 4003 bound to another account (with that account's player_info, or player_id for a
 * device), 4004 the account already has another account of that kind, 4005 nothing of that kind is
 * bound, 4006 it is the account's only way to sign in, 4007 no player on that server.
 */
public final class ThirdPartyMessages {

    /** {id, name} of the Google account signed in to the device's browser, null for none. */
    private static volatile String[] googleWebAccount;

    private ThirdPartyMessages() {
    }

    /**
     * Sets the Google account that the platform's Google sign-in page (login/goo) signs in; a null
     * id clears it, and the page then stays without sending the player back to the game, as when
     * the player gives up in the browser. A null name is left out of the link back, as for an
     * account without one.
     */
    public static void standInGoogleAccount(String id, String name) {
        googleWebAccount = id == null ? null : new String[] {id, name};
    }

    static void register(PlatformServer server) {
        // Each account's last third-party access token, by uid + "/" + tp_code.
        Map<String, String> tokens = new ConcurrentHashMap<>();

        PlatformServer.Handler tpLogin = request -> {
            String tpCode = request.param("tp_code");
            String tpUserId = request.param("tp_user_id");
            if (tpCode.isEmpty() || tpUserId.isEmpty()) return PlatformServer.error(7, "no tp_code or tp_user_id");
            synchronized (server) {
                PlatformServer.Account account = boundAccount(server, tpCode, tpUserId);
                boolean isNew = account == null;
                if (isNew) {
                    account = server.newAccount();
                    account.tpUsers.put(tpCode, tpUserId);
                }
                keepToken(tokens, account, request);
                return LoginMessages.login(request, account, isNew);
            }
        };
        server.on("tp_user_login", tpLogin);
        server.on("tp_login", tpLogin);

        server.on("tp_user_bind", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) return PlatformServer.error(401, "please log in again");
            String tpCode = request.param("tp_code");
            String tpUserId = request.param("tp_user_id");
            if (tpCode.isEmpty() || tpUserId.isEmpty()) return PlatformServer.error(7, "no tp_code or tp_user_id");
            synchronized (server) {
                if (tpCode.equals("anonymous")) {
                    for (PlatformServer.Account other : server.accounts.values()) {
                        if (other != account && other.deviceId.equals(tpUserId)) {
                            return PlatformServer.error(4003, "this device is bound to another account").put("player_id", other.uid);
                        }
                    }
                    account.deviceId = tpUserId;
                    return new JSONObject();
                }
                PlatformServer.Account other = boundAccount(server, tpCode, tpUserId);
                if (other != null && other != account) {
                    return PlatformServer.error(4003, "this " + tpCode + " account is bound to another account")
                            .put("player_info", playerInfo(other).toString());
                }
                String bound = account.tpUsers.get(tpCode);
                if (bound != null && !bound.equals(tpUserId)) {
                    return PlatformServer.error(4004, "this account already has another " + tpCode + " account");
                }
                account.tpUsers.put(tpCode, tpUserId);
                keepToken(tokens, account, request);
                return new JSONObject();
            }
        });

        server.on("unbind_tp_user", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) return PlatformServer.error(401, "please log in again");
            String tpCode = request.param("tp_code");
            boolean isDevice = tpCode.equals("anonymous");
            if (isDevice ? account.deviceId.isEmpty() : !account.tpUsers.containsKey(tpCode)) {
                return PlatformServer.error(4005, "no " + tpCode + " account is bound");
            }
            int ways = account.tpUsers.size() + (account.deviceId.isEmpty() ? 0 : 1) + (account.password.isEmpty() ? 0 : 1);
            if (ways < 2) return PlatformServer.error(4006, "this is the account's only way to sign in");
            if (isDevice) {
                account.deviceId = "";
            } else {
                account.tpUsers.remove(tpCode);
                tokens.remove(account.uid + "/" + tpCode);
            }
            return new JSONObject();
        });

        server.on("get_user_tp_info", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) return PlatformServer.error(401, "please log in again");
            String tpCode = request.param("tp_code");
            JSONArray bindData = new JSONArray();
            if (!account.deviceId.isEmpty() && (tpCode.equals("all") || tpCode.equals("anonymous"))) {
                bindData.put(new JSONObject().put("tp_code", "anonymous").put("tp_user_id", account.deviceId));
            }
            for (Map.Entry<String, String> binding : account.tpUsers.entrySet()) {
                if (tpCode.equals("all") || tpCode.equals(binding.getKey())) {
                    bindData.put(new JSONObject().put("tp_code", binding.getKey()).put("tp_user_id", binding.getValue()));
                }
            }
            return new JSONObject().put("bind_data", bindData);
        });

        server.on("get_player_info_by_tp_user_id", request -> {
            PlatformServer.Account account = boundAccount(server, request.param("tp_code"), request.param("tp_user_id"));
            if (account == null) return PlatformServer.error(4002, "this " + request.param("tp_code") + " account is not bound");
            JSONObject info = playerInfo(account);
            String serverId = request.param("server_id");
            if (!serverId.isEmpty()) {
                if (!playedServers(account).contains(serverId.matches("\\d+") ? Integer.valueOf(serverId) : null)) return PlatformServer.error(4007, "no player on server " + serverId);
                info.remove("server_list");
                info.put("server_id", serverId);
            }
            return new JSONObject().put("player_info", info.toString());
        });

        server.on("get_fb_token", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) return PlatformServer.error(401, "please log in again");
            String tpUserId = account.tpUsers.get("fb");
            if (tpUserId == null) return PlatformServer.error(4005, "no fb account is bound");
            return new JSONObject().put("tp_user_id", tpUserId)
                    .put("access_token", tokens.getOrDefault(account.uid + "/fb", ""));
        });

        server.on("update_third_token", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) return PlatformServer.error(401, "please log in again");
            String tpCode = request.param("tp_code");
            String bound = account.tpUsers.get(tpCode);
            if (bound == null) return PlatformServer.error(4005, "no " + tpCode + " account is bound");
            if (!bound.equals(request.param("tp_user_id"))) {
                return PlatformServer.error(4003, "this " + tpCode + " account is not the one bound to this account");
            }
            if (request.param("access_token").isEmpty()) return PlatformServer.error(7, "no access_token");
            keepToken(tokens, account, request);
            return new JSONObject();
        });

        server.on("record_share_data", request -> {
            if (!request.param("status").matches("[01]") || request.param("tp_code").isEmpty()) {
                return PlatformServer.error(7, "bad status or tp_code");
            }
            return new JSONObject();
        });

        server.onPath("home_api/get_fb_fanpage_like_status", (exchange, body) -> {
            Map<String, String> form = PlatformServer.formFields(body);
            JSONObject reply = String.valueOf(server.data.getJSONObject("game").getInt("game_id")).equals(form.get("game_id"))
                    ? new JSONObject().put("error", 0).put("result", String.valueOf(server.data.getJSONObject("facebook_fanpage").getInt("likes")))
                    : new JSONObject().put("error", 1).put("error_description", "unknown game " + form.get("game_id"));
            return reply.toString().getBytes(StandardCharsets.UTF_8);
        });

        // The platform's Google sign-in: the page sends the browser back to the game's return_url
        // with the signed-in Google account's id and name (a refresh to the app's own scheme).
        server.onPath("login/goo", (exchange, body) -> {
            Map<String, String> query = PlatformServer.formFields(String.valueOf(exchange.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
            String[] google = googleWebAccount;
            String page;
            if (!String.valueOf(server.data.getJSONObject("game").getInt("game_id")).equals(query.get("game_id"))
                    || query.getOrDefault("return_url", "").isEmpty()) {
                page = "<html><body>Unknown game or no return_url</body></html>";
            } else if (google == null) {
                page = "<html><body>Sign in with Google</body></html>";
            } else {
                String back = query.get("return_url") + "?id=" + URLEncoder.encode(google[0], "UTF-8")
                        + (google[1] == null ? "" : "&name=" + URLEncoder.encode(google[1], "UTF-8"));
                page = "<html><head><meta http-equiv=\"refresh\" content=\"0; url=" + back + "\"></head></html>";
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            return page.getBytes(StandardCharsets.UTF_8);
        });
    }

    /** The account that this third-party user is bound to, or null. */
    private static PlatformServer.Account boundAccount(PlatformServer server, String tpCode, String tpUserId) {
        for (PlatformServer.Account account : server.accounts.values()) {
            if (!tpUserId.isEmpty() && tpUserId.equals(account.tpUsers.get(tpCode))) return account;
        }
        return null;
    }

    /** What a game shows of an account's player: uid, nickname and the servers played, newest first. */
    private static JSONObject playerInfo(PlatformServer.Account account) throws Exception {
        return new JSONObject().put("uid", account.uid).put("nickname", LoginMessages.nickname(account))
                .put("server_list", new JSONArray(playedServers(account)));
    }

    /** The servers the account played, newest first. */
    private static List<Integer> playedServers(PlatformServer.Account account) {
        List<Integer> newestFirst = new ArrayList<>();
        synchronized (account.playedServers) {
            for (Integer serverId : account.playedServers) newestFirst.add(0, serverId);
        }
        return newestFirst;
    }

    private static void keepToken(Map<String, String> tokens, PlatformServer.Account account, PlatformServer.Request request) {
        if (!request.param("access_token").isEmpty()) {
            tokens.put(account.uid + "/" + request.param("tp_code"), request.param("access_token"));
        }
    }
}
