package platformserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * The platform server stand-in's answers for login screens, stored accounts and game servers:
 * anony_login (the device's account, made as a guest on its first login, or a stored guest by
 * uid), auto_login (the account of the session cookies, else the device's account),
 * platform_user_login, register_platform, anony_update (a guest becomes a platform account),
 * update_played_server and get_server_list, and the game's pictures (assets/img/mobile_img/, such as
 * the game icon beside a stored account). Every login starts a new session (QQW* cookies);
 * third-party sign-ins (tp_user_login) are ThirdPartyMessages'.
 *
 * Error codes: 7 bad input, 14 user name taken, 401 no valid session, 403 wrong user name or
 * password, 4001 no such guest account.
 */
final class LoginMessages {

    static final Pattern NAME = Pattern.compile("^[A-Za-z0-9]+[A-Za-z0-9-._@]*[A-Za-z0-9]*$");
    static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9]{6,15}");

    private LoginMessages() {
    }

    static void register(PlatformServer server) {
        server.on("anony_login", request -> {
            if (!request.param("tp_code").equals("anonymous")) {
                return PlatformServer.error(7, "unknown tp_code " + request.param("tp_code"));
            }
            if (request.param("uid").isEmpty()) {
                return deviceLogin(server, request);
            }
            // a stored guest: still a guest, or what this device's guest became
            PlatformServer.Account account = server.accounts.get(request.param("uid"));
            if (account == null || !account.anonymous && !account.deviceId.equals(request.param("device_id"))) {
                return PlatformServer.error(4001, "no such guest account");
            }
            return login(request, account, false);
        });

        server.on("auto_login", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            return account == null ? deviceLogin(server, request) : login(request, account, false);
        });

        server.on("platform_user_login", request -> {
            PlatformServer.Account account = server.accountByName(request.param("login_email"));
            if (account == null || account.password.isEmpty() || !account.password.equals(request.param("password"))) {
                return PlatformServer.error(403, "wrong user name or password");
            }
            return login(request, account, false);
        });

        server.on("register_platform", request -> {
            JSONObject refused = refusedAccountFields(server, request);
            if (refused != null) return refused;
            PlatformServer.Account account = server.newAccount();
            account.name = request.param("login_email");
            account.password = request.param("password");
            return login(request, account, true);
        });

        server.on("anony_update", request -> {
            PlatformServer.Account account = server.accounts.get(request.param("uid"));
            if (account == null || !account.anonymous) {
                return PlatformServer.error(4001, "no such guest account");
            }
            if (server.sessionAccount(request) != account) {
                return PlatformServer.error(401, "please log in again");
            }
            JSONObject refused = refusedAccountFields(server, request);
            if (refused != null) return refused;
            account.name = request.param("login_email");
            account.password = request.param("password");
            account.anonymous = false;
            return login(request, account, false);
        });

        server.on("update_played_server", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) {
                return PlatformServer.error(401, "please log in again");
            }
            if (!request.param("server_internal_id").matches("\\d+")) {
                return PlatformServer.error(7, "bad server_internal_id");
            }
            Integer serverId = Integer.valueOf(request.param("server_internal_id"));
            synchronized (account.playedServers) {
                account.playedServers.remove(serverId);
                account.playedServers.add(serverId);
            }
            return new JSONObject();
        });

        server.on("get_server_list", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) {
                return PlatformServer.error(401, "please log in again");
            }
            List<Integer> newestFirst;
            synchronized (account.playedServers) {
                newestFirst = new ArrayList<>(account.playedServers);
            }
            Collections.reverse(newestFirst);
            return new JSONObject().put("server_list", new JSONArray(newestFirst));
        });

        // any picture asked for is a plain 32x32 square
        server.onPath("assets/img/mobile_img/", (exchange, body) -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB), "png", png);
            return png.toByteArray();
        });
    }

    /**
     * The account of the request's device: the guest made on the device's first login, or the
     * account that guest has become (a platform account after anony_update).
     */
    private static JSONObject deviceLogin(PlatformServer server, PlatformServer.Request request) throws Exception {
        String deviceId = request.param("device_id");
        if (deviceId.isEmpty()) {
            return PlatformServer.error(7, "no device_id");
        }
        synchronized (server) {
            for (PlatformServer.Account account : server.accounts.values()) {
                if (account.deviceId.equals(deviceId)) {
                    return login(request, account, false);
                }
            }
            PlatformServer.Account guest = server.newAccount();
            guest.anonymous = true;
            guest.deviceId = deviceId;
            return login(request, guest, true);
        }
    }

    /** Why register_platform / anony_update can't use these fields, or null when they can. */
    private static JSONObject refusedAccountFields(PlatformServer server, PlatformServer.Request request) throws Exception {
        String name = request.param("login_email");
        String password = request.param("password");
        if (!NAME.matcher(name).matches() || name.length() < 6 || name.length() > 50) {
            return PlatformServer.error(7, "the user name must be 6 to 50 letters, digits or -._@");
        }
        if (!PASSWORD.matcher(password).matches()) {
            return PlatformServer.error(7, "the password must be 6 to 15 letters or digits");
        }
        if (!password.equals(request.param("repassword"))) {
            return PlatformServer.error(7, "the passwords differ");
        }
        if (server.accountByName(name) != null) {
            return PlatformServer.error(14, "the user name " + name + " is taken");
        }
        return null;
    }

    /** Starts a new session for the account and answers what every login reads. */
    static JSONObject login(PlatformServer.Request request, PlatformServer.Account account, boolean isNew) throws Exception {
        request.startSession(account, UUID.randomUUID().toString().replace("-", ""));
        return new JSONObject()
                .put("uid", account.uid)
                .put("nickname", nickname(account))
                .put("login_email", loginEmail(account))
                .put("tp_code", tpCode(account))
                .put("is_anonymous", account.anonymous ? 1 : 0)
                .put("is_reg", isNew ? 1 : 0);
    }

    /** The name shown for an account: its user name, else a name made from its uid. */
    static String nickname(PlatformServer.Account account) {
        return account.name.isEmpty() ? (account.anonymous ? "Guest@" : "Player@") + account.uid : account.name;
    }

    /** The account's sign-in id: its user name, or the id of the third-party account it signs in with. */
    static String loginEmail(PlatformServer.Account account) {
        String tpUserId = account.tpUsers.get(tpCode(account));
        return tpUserId != null ? tpUserId : account.name;
    }

    /** How the account signs in: anonymous (guest), email (user name and password) or a third party. */
    static String tpCode(PlatformServer.Account account) {
        if (account.anonymous) return "anonymous";
        if (!account.name.isEmpty() || account.tpUsers.isEmpty()) return "email";
        return account.tpUsers.keySet().iterator().next();
    }
}
