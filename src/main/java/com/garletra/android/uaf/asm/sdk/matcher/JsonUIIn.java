package com.garletra.android.uaf.asm.sdk.matcher;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class JsonUIIn {
    private static final String TAG = "JsonUIIn";
    /**
     * The field names are the JSON keys, so renaming any field changes the wire format.
     */
    @Expose
    private int FailedAttemptCount;
    @Expose
    private String FinalChallenge;
    @Expose
    private String TCDisplay_type;
    @Expose
    private String TransContent;

    public static JsonUIIn deserialize(String str) {
        // A null string yields null instead of throwing. A plain Gson ignores @Expose, so every
        // field is read and written.
        return str == null ? null : (JsonUIIn) new Gson().fromJson(str, JsonUIIn.class);
    }

    public int getFailedAttemptCount() {
        return this.FailedAttemptCount;
    }

    public String getFinalChallenge() {
        return this.FinalChallenge;
    }

    public String getTCDisplay_type() {
        return this.TCDisplay_type;
    }

    public String getTransContent() {
        return this.TransContent;
    }

    public String serialize() {
        return new Gson().toJson((Object) this);
    }

    public void setFailedAttemptCount(int i) {
        this.FailedAttemptCount = i;
    }

    public void setFinalChallenge(String str) {
        this.FinalChallenge = str;
    }

    public void setTCDisplay_type(String str) {
        this.TCDisplay_type = str;
    }

    public void setTransContent(String str) {
        this.TransContent = str;
    }
}
