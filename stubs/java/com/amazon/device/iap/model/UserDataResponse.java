package com.amazon.device.iap.model;

/** Stand-in for Amazon In-App Purchasing's UserDataResponse, the answer to getUserData. */
public class UserDataResponse {
    /**
     * No getter reads this back, unlike Amazon's UserDataResponse, which also offers getUserData
     * and getRequestStatus.
     */
    private final UserData userData;

    public UserDataResponse(UserData userData) {
        this.userData = userData;
    }
}
