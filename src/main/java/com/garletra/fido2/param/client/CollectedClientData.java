/*
 * Public fields for type, challenge, origin and token binding, read and written directly without
 * accessors.
 */
package com.garletra.fido2.param.client;

import java.util.Map;

/**
 * WebAuthn CollectedClientData, whose JSON the authenticator's clientDataHash covers.
 */
public class CollectedClientData {
    public String type;
    public String challenge;
    public String origin;
    public Map<String, Object> tokenBinding;
}
