package com.amazon.identity.auth.device.api.authorization;

import java.util.UUID;

/**
 * Stand-in for Login with Amazon's AuthorizationManager (sign-in service, not rebuilt). authorize
 * signs in the account set with standInAccount, or is cancelled when none is set. As with the real
 * browser sign-in, the answer reaches the listener registered on the request's RequestContext when
 * that context's onResume runs. The user profile is given only when the profile scope is asked for;
 * each authorization gets a new access token.
 */
public class AuthorizationManager {
    private static User account;

    /** Test or start hook: the Amazon account to sign in; a null userId clears it. */
    public static void standInAccount(String userId, String userName, String userEmail) {
        account = userId == null ? null : new User(userId, userName, userEmail);
    }

    public static void authorize(AuthorizeRequest request) {
        AuthorizeResult result = null;
        // No path here ever reaches onError: without an account the answer is a cancellation,
        // while Login with Amazon reports failed sign-ins through onError.
        if (account != null) {
            User user = null;
            for (Scope scope : request.getScopes()) {
                if ("profile".equals(scope.getName())) {
                    user = account;
                }
            }
            result = new AuthorizeResult(UUID.randomUUID().toString(), user);
        }
        request.getRequestContext().standInAnswerOnResume(result);
    }
}
