package fido.aidl;

import android.content.Intent;

/** Receives the FIDO2 answer: extras "message", "requestid", "status", "versionCode". */
interface FidoResponseListener {
    void onResponse(in Intent response);
}
