package com.garletra.fido2.param.client;

/**
 * Deletes credentials ("del").
 */
public class DelOptions extends RequestOptions {
}
