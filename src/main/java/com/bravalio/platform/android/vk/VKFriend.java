/*
 * A mutable holder of three strings with getters and setters; each field starts as an empty
 * string, not null, and the setters store whatever is passed, null included.
 */
package com.bravalio.platform.android.vk;

/**
 * A VK friend handed to the game by Xinyd.getVKFriendsList: display name, VK user id and the
 * avatar URL.
 */
public class VKFriend {
    private String name = "";
    private String vkId = "";
    private String imgUrl = "";

    public VKFriend() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVkId() {
        return vkId;
    }

    public void setVkId(String vkId) {
        this.vkId = vkId;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }
}
