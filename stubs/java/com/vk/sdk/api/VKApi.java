package com.vk.sdk.api;

/** Stand-in for the VK SDK's VKApi: the users and friends method groups. */
public class VKApi {

    public static Methods users() {
        return new Methods("users");
    }

    public static Methods friends() {
        return new Methods("friends");
    }

    public static class Methods {
        private final String group;

        Methods(String group) {
            this.group = group;
        }

        public VKRequest get(VKParameters parameters) {
            return new VKRequest(group + ".get", parameters);
        }
    }
}
