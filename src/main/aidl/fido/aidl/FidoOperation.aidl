package fido.aidl;

import android.content.Intent;
import fido.aidl.FidoResponseListener;

/** The FIDO2 service's binder: extras "operation", "message", "requestid" of the request. */
interface FidoOperation {
    void process(in Intent request, FidoResponseListener listener);
}
