/*
 * The same plain public fields as CollectedClientData, plus the requesting package name.
 */
package com.garletra.fido2.param.client;

/**
 * Client data for an Android app's request: origin is the app's key hash, with its package name.
 */
public class HwClientData {
    public String type;
    public String challenge;
    public String origin;
    public String androidPackageName;
}
