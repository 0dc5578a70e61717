package com.amazon.identity.auth.device.api.authorization;

/** Stand-in for Login with Amazon's ProfileScope: the scope that gives the user's id, name and email. */
public class ProfileScope implements Scope {
    private final String name;

    private ProfileScope(String name) {
        this.name = name;
    }

    /**
     * Only profile() exists here; Login with Amazon's ProfileScope also offers userId() and
     * postalCode().
     */
    public static Scope profile() {
        return new ProfileScope("profile");
    }

    @Override
    public String getName() {
        return name;
    }
}
