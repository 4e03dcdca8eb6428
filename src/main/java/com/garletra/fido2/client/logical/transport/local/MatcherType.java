package com.garletra.fido2.client.logical.transport.local;

/**
 * 匹配器类型
 */
public enum MatcherType {

    /**
     * 指纹
     */
    FINGER,

    /**
     * 人脸
     */
    FACE,

    /**
     * PIN
     */
    PIN

}
