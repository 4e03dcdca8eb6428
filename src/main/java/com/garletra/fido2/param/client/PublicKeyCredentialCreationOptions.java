/*
 * Describes a registration request read from JSON: relying party, user, wanted algorithms,
 * credentials to exclude, authenticator selection and attestation preference, on top of the shared
 * RequestOptions fields. The class has only getters, so its fields get their values only through
 * reflection, as Gson does when reading.
 */
package com.garletra.fido2.param.client;

import com.garletra.fido2.param.model.AttestationConveyancePreference;
import com.garletra.fido2.param.model.AuthenticatorSelectionCriteria;
import com.garletra.fido2.param.model.PublicKeyCredentialDescriptor;
import com.garletra.fido2.param.model.PublicKeyCredentialParameters;
import com.garletra.fido2.param.model.PublicKeyCredentialRpEntity;
import com.garletra.fido2.param.model.PublicKeyCredentialUserEntity;

import java.util.List;

/**
 * A registration ("reg"): WebAuthn PublicKeyCredentialCreationOptions, with the timeout in
 * seconds and this client's hwOptions.
 */
public class PublicKeyCredentialCreationOptions extends RequestOptions {
    private PublicKeyCredentialRpEntity rp;
    private PublicKeyCredentialUserEntity user;
    /**
     * With JsonAdapter each entry's alg is read from a COSE number; an unknown number leaves alg
     * null.
     */
    private List<PublicKeyCredentialParameters> pubKeyCredParams;
    private List<PublicKeyCredentialDescriptor> excludeList;
    private AuthenticatorSelectionCriteria authenticatorSelection;
    /**
     * Read from its WebAuthn name, such as "direct", through the enum's SerializedName values.
     */
    private AttestationConveyancePreference attestation;

    public PublicKeyCredentialRpEntity getRp() {
        return rp;
    }

    public PublicKeyCredentialUserEntity getUser() {
        return user;
    }

    public List<PublicKeyCredentialParameters> getPubKeyCredParams() {
        return pubKeyCredParams;
    }

    public List<PublicKeyCredentialDescriptor> getExcludeList() {
        return excludeList;
    }

    public AuthenticatorSelectionCriteria getAuthenticatorSelection() {
        return authenticatorSelection;
    }

    public AttestationConveyancePreference getAttestation() {
        return attestation;
    }
}
