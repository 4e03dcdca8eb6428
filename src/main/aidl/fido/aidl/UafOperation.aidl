package fido.aidl;

import android.content.Intent;
import fido.aidl.UafResponseListener;

/** The ASM service's binder: extra "message" of the request holds the ASM request JSON. */
interface UafOperation {
    void process(in Intent request, UafResponseListener listener);
}
