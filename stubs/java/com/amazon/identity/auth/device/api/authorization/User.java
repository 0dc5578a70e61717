package com.amazon.identity.auth.device.api.authorization;

/** Stand-in for Login with Amazon's User: the signed-in Amazon customer's profile. */
public class User {
    private final String userId;
    private final String userName;
    /**
     * There is no postal code or getUserInfo here, both of which Login with Amazon's User offers.
     */
    private final String userEmail;

    public User(String userId, String userName, String userEmail) {
        this.userId = userId;
        this.userName = userName;
        this.userEmail = userEmail;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserEmail() {
        return userEmail;
    }
}
