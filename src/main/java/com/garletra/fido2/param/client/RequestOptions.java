/*
 * Holds the fields every request shares; with only getters here, values come in through reflective
 * reading such as Gson's, while subclasses may also set origin directly since it is protected.
 */
package com.garletra.fido2.param.client;

import java.util.Map;

/**
 * A request of the client's caller. origin, when given, is the origin put into the client data;
 * the timeout is in seconds; hwOptions are this client's own options.
 */
public class RequestOptions {
    protected String origin;
    private byte[] challenge;
    /**
     * A boxed Integer, so a missing timeout reads as null rather than 0.
     */
    private Integer timeoutSeconds;
    private Map<String, Object> extensions;
    private Map<String, Object> hwOptions;
    private Map<String, Object> tokenBinding;

    public String getOrigin() {
        return origin;
    }

    public byte[] getChallenge() {
        return challenge;
    }

    public Integer getTimeoutSeconds() {
        return timeoutSeconds;
    }

    public Map<String, Object> getExtensions() {
        return extensions;
    }

    public Map<String, Object> getHwOptions() {
        return hwOptions;
    }

    public Map<String, Object> getTokenBinding() {
        return tokenBinding;
    }
}
