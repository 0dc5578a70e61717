package com.amazon.identity.auth.device.api.authorization;

/** Stand-in for Login with Amazon's AuthCancellation: an authorization the user cancelled. */
public class AuthCancellation {
    /**
     * Holds only a description; Login with Amazon's AuthCancellation also gives a Cause through
     * getCause.
     */
    private final String description;

    public AuthCancellation(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
