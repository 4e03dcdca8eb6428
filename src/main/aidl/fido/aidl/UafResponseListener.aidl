package fido.aidl;

import android.content.Intent;

/** Receives the ASM's answer: extra "message" holds the ASM response JSON. */
interface UafResponseListener {
    void onResponse(in Intent response);
}
