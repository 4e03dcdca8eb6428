/*
 * Stand-in for libfido_hal, the phone's bridge to the FIDO trusted applications in its TEE.
 * Each request goes to a Java stand-in of the trusted application (stubs/tee), found through
 * the class loader of the calling class, and its answer is copied into rspData.
 */
#include <jni.h>

/* Returns the answer's length, or -1 when there is none or it does not fit. */
static jint ask(JNIEnv *env, const char *ta, jbyteArray req, jbyteArray rsp, jint type)
{
    jclass cls = (*env)->FindClass(env, ta);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jmethodID process = (*env)->GetStaticMethodID(env, cls, "process", "([BI)[B");
    if (process == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    jbyteArray answer = (jbyteArray) (*env)->CallStaticObjectMethod(env, cls, process, req, type);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return -1;
    }
    if (answer == NULL) {
        return -1;
    }
    jsize length = (*env)->GetArrayLength(env, answer);
    if (length > (*env)->GetArrayLength(env, rsp)) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, answer, NULL);
    (*env)->SetByteArrayRegion(env, rsp, 0, length, bytes);
    (*env)->ReleaseByteArrayElements(env, answer, bytes, JNI_ABORT);
    return length;
}

/* UAF authenticator commands: 0 when rspData holds the answer. */
JNIEXPORT jint JNICALL Java_com_hihonor_fido_ca_HnFidoCaJni_honorAsmReq(
        JNIEnv *env, jclass cls, jbyteArray req, jshort reqLen, jbyteArray rsp, jint type)
{
    return ask(env, "tee/UafTa", req, rsp, type) < 0 ? -1 : 0;
}

/* CTAP2 frames [index][command][CBOR]: the answer's length, or -1. */
JNIEXPORT jint JNICALL Java_com_hihonor_fido_ca_HnFidoCaJni_asmReqForFido2(
        JNIEnv *env, jclass cls, jbyteArray req, jshort reqLen, jbyteArray rsp, jint type)
{
    return ask(env, "tee/Fido2Ta", req, rsp, type);
}
