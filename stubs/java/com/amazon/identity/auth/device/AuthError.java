package com.amazon.identity.auth.device;

/** Stand-in for Login with Amazon's AuthError: an authorization that failed. */
public class AuthError extends Exception {
    /**
     * Carries only a message; Login with Amazon's AuthError also has an error type read through
     * getType.
     */
    public AuthError(String message) {
        super(message);
    }
}
