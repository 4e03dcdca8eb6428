package com.garletra.fido2.ak.qsee;

public final class R {
    private R() {

    }
}
