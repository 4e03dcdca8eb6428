/*
 * Describes an authentication request read from JSON: the relying party id and the credentials
 * allowed to answer, beside the shared RequestOptions fields.
 */
package com.garletra.fido2.param.client;

import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;

import java.util.List;

/**
 * An authentication ("sign"): WebAuthn PublicKeyCredentialRequestOptions, with the timeout in
 * seconds and this client's hwOptions.
 */
public class PublicKeyCredentialRequestOptions extends RequestOptions {
    private String rpId;
    /**
     * Null when the JSON has no allowList.
     */
    private List<PublicKeyCredentialDescriptor> allowList;

    public String getRpId() {
        return rpId;
    }

    public List<PublicKeyCredentialDescriptor> getAllowList() {
        return allowList;
    }
}
