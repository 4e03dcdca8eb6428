/*
 * Holds a failed-attempt count, a final challenge, a transaction-content display type and the
 * transaction content, and converts them to and from JSON with a plain Gson.
 */
package com.garletra.android.uaf.asm.sdk.matcher;

import com.google.gson.Gson;
import com.google.gson.annotations.Expose;

public class JsonUIIn {
    private static final String TAG = "JsonUIIn";
    @Expose
    private int FailedAttemptCount;
    @Expose
    private String FinalChallenge;
    @Expose
    private String TCDisplay_type;
    @Expose
    private String TransContent;

    /**
     * Returns null for null input; JSON keys must match the field names exactly, such as
     * "FailedAttemptCount", and a missing key leaves its field at 0 or null.
     */
    public static JsonUIIn deserialize(String json) {
        return json == null ? null : new Gson().fromJson(json, JsonUIIn.class);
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
        return new Gson().toJson(this);
    }

    public void setFailedAttemptCount(int failedAttemptCount) {
        this.FailedAttemptCount = failedAttemptCount;
    }

    public void setFinalChallenge(String finalChallenge) {
        this.FinalChallenge = finalChallenge;
    }

    public void setTCDisplay_type(String tcDisplayType) {
        this.TCDisplay_type = tcDisplayType;
    }

    public void setTransContent(String transContent) {
        this.TransContent = transContent;
    }
}
