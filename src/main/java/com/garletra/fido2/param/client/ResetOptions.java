package com.garletra.fido2.param.client;

/**
 * Resets the authenticator ("reset").
 */
public class ResetOptions extends RequestOptions {
}
