/*
 * Holds a State flag, a UVT string and a user ID, and converts them to and from JSON with a plain
 * Gson, logging only that a conversion took place.
 */
package com.garletra.android.uaf.asm.sdk.matcher;

import com.garletra.android.utils.Logger;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class JsonUIOut {
    private static final String TAG = "JsonUIOut";
    @Expose
    private boolean State = false;
    @Expose
    private String UVT;
    @Expose
    private String UserID;

    public static JsonUIOut deserialize(String json) {
        // The payload carries the user verification token, so it is not logged
        Logger.d(TAG, "deserialize");
        // A missing State key leaves false, because Gson builds the object through the no-argument
        // constructor, which runs the field initializer.
        return json == null ? null : new Gson().fromJson(json, JsonUIOut.class);
    }

    public boolean getState() {
        return this.State;
    }

    public String getUVT() {
        return this.UVT;
    }

    public String getUserID() {
        return this.UserID;
    }

    public String serialize() {
        // Only the word "serialize" goes to the log, never the produced JSON.
        String json = new Gson().toJson(this);
        Logger.d(TAG, "serialize");
        return json;
    }

    public void setState(boolean state) {
        this.State = state;
    }

    public void setUVT(String uvt) {
        this.UVT = uvt;
    }

    public void setUserID(String userId) {
        this.UserID = userId;
    }
}
