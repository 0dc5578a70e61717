package platformserver;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The platform server stand-in's answers for phone-first account views: mobile_login (signs in the
 * account bound to the number, made on the number's first login) and mobile_bind (binds the number
 * to the logged-in account, replacing its earlier number; a guest becomes a phone account). Both
 * take the number as login_email and a verification_code, which is a sign-in secret: only the code
 * that a test or the start set for that number with standInCode is accepted, once.
 *
 * Error codes: 7 bad phone number, 401 no valid session, 4003 wrong verification code, 4005
 * number bound to another account.
 */
public final class PhoneMessages {

    /** The code set for each phone number; none is set at a server's start. */
    private static final Map<String, String> codes = new ConcurrentHashMap<>();

    private PhoneMessages() {
    }

    /** Sets the verification code that the next mobile_login or mobile_bind for this number takes. */
    public static void standInCode(String number, String code) {
        codes.put(number, code);
    }

    static void register(PlatformServer server) {
        codes.clear();

        server.on("mobile_login", request -> {
            JSONObject refused = refusedCode(request);
            if (refused != null) return refused;
            String number = request.param("login_email");
            synchronized (server) {
                for (PlatformServer.Account account : server.accounts.values()) {
                    if (account.phone.equals(number)) {
                        return LoginMessages.login(request, account, false).put("nickname", number);
                    }
                }
                PlatformServer.Account account = server.newAccount();
                account.phone = number;
                return LoginMessages.login(request, account, true).put("nickname", number);
            }
        });

        server.on("mobile_bind", request -> {
            PlatformServer.Account account = server.sessionAccount(request);
            if (account == null || !account.uid.equals(request.param("uid"))) {
                return PlatformServer.error(401, "please log in again");
            }
            JSONObject refused = refusedCode(request);
            if (refused != null) return refused;
            String number = request.param("login_email");
            synchronized (server) {
                for (PlatformServer.Account other : server.accounts.values()) {
                    if (other != account && other.phone.equals(number)) {
                        return PlatformServer.error(4005, "this phone number is bound to another account");
                    }
                }
                account.phone = number;
                account.anonymous = false;
            }
            return new JSONObject().put("is_reg", 0);
        });
    }

    /** Why the request's number and code can't be used, or null when they can (the code is then used up). */
    private static JSONObject refusedCode(PlatformServer.Request request) throws Exception {
        String number = request.param("login_email");
        if (!number.matches("\\+?\\d{5,15}")) {
            return PlatformServer.error(7, "bad phone number");
        }
        if (!codes.remove(number, request.param("verification_code"))) {
            return PlatformServer.error(4003, "wrong verification code");
        }
        return null;
    }
}
