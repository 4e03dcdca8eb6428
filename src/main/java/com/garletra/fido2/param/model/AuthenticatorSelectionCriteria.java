/*
 * Holds the selection criteria read from JSON; each field stays null when absent, which is why
 * requireResidentKey is a boxed Boolean that callers must check before unboxing.
 */
package com.garletra.fido2.param.model;

/**
 * WebAuthn AuthenticatorSelectionCriteria.
 */
public class AuthenticatorSelectionCriteria {
    private Attachment authenticatorAttachment;
    private Boolean requireResidentKey;
    private UserVerificationRequirement userVerification;

    public Attachment getAuthenticatorAttachment() {
        return authenticatorAttachment;
    }

    public Boolean isRequireResidentKey() {
        return requireResidentKey;
    }

    public UserVerificationRequirement getUserVerification() {
        return userVerification;
    }
}
