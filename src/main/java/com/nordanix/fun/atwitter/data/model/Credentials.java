/*
 * Gson fills the two fields from screen_name and id_str in the credentials reply; the class has
 * only getters.
 */
package com.nordanix.fun.atwitter.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user, as account/verify_credentials gives it.
 */
public class Credentials {
    @SerializedName("screen_name")
    private String screenName;

    @SerializedName("id_str")
    private String idStr;

    public String getScreenName() {
        return screenName;
    }

    public String getIdStr() {
        return idStr;
    }
}
