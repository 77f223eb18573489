/*
 * Gson fills ids from the reply's ids array; it stays null when the array is absent.
 */
package com.nordanix.fun.atwitter.data.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of follower or friend ids.
 */
public class FollowersOrFriends {
    @SerializedName("ids")
    private List<String> ids;

    public List<String> getIds() {
        return ids;
    }
}
