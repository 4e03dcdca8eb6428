package com.garletra.fido2.param.client;

/**
 * Asks whether the platform authenticator can be used ("platform_support").
 */
public class PlatformSupportOptions extends RequestOptions {
}
