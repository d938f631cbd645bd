/*
 * Replacement for libwidirtspsink_jni, the maker's native RTSP sink behind WidiSinkRtsp, which can't be had.
 * Each native method of WidiSinkRtsp forwards to a WidiSinkRtspSession (stubs/java), which does the sink's side
 * of the Wi-Fi Display RTSP exchange. createNative makes the session and keeps a global reference to it in
 * mNativeHandle; destroyNative drops it and may run twice (dispose, then finalize).
 */
#include <jni.h>
#include <stdint.h>

static jfieldID handle(JNIEnv *env, jobject self) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "mNativeHandle", "J");
}

static jobject session(JNIEnv *env, jobject self) {
    return (jobject) (intptr_t) (*env)->GetLongField(env, self, handle(env, self));
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *signature) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, signature);
}

JNIEXPORT void JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_createNative(JNIEnv *env, jobject self) {
    /* looked up here, in a method called from Java, so that the caller's class loader finds it */
    jclass cls = (*env)->FindClass(env, "com/intel/widi/sink/WidiSinkRtspSession");
    if (cls == NULL) {
        return;
    }
    jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
    if (obj != NULL) {
        (*env)->SetLongField(env, self, handle(env, self), (jlong) (intptr_t) (*env)->NewGlobalRef(env, obj));
    }
}

JNIEXPORT void JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_destroyNative(JNIEnv *env, jobject self) {
    jobject obj = session(env, self);
    if (obj == NULL) {
        return;
    }
    (*env)->SetLongField(env, self, handle(env, self), 0);
    (*env)->CallVoidMethod(env, obj, method(env, obj, "destroy", "()V"));
    (*env)->DeleteGlobalRef(env, obj);
}

JNIEXPORT jint JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_init(JNIEnv *env, jobject self, jstring hostPort,
                                                                  jobject listener) {
    jobject obj = session(env, self);
    return obj == NULL ? -1 : (*env)->CallIntMethod(env, obj,
            method(env, obj, "init", "(Ljava/lang/String;Lcom/intel/widi/sink/WidiSinkRtsp$Listener;)I"),
            hostPort, listener);
}

/* the methods that take nothing or an int and answer an int */
static jint call(JNIEnv *env, jobject self, const char *name, const char *signature, jint arg) {
    jobject obj = session(env, self);
    return obj == NULL ? -1 : (*env)->CallIntMethod(env, obj, method(env, obj, name, signature), arg);
}

JNIEXPORT jint JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_start(JNIEnv *env, jobject self) {
    return call(env, self, "start", "()I", 0);
}

JNIEXPORT jint JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_stop(JNIEnv *env, jobject self, jboolean flush) {
    return call(env, self, "stop", "(Z)I", flush);
}

JNIEXPORT jint JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_resume(JNIEnv *env, jobject self) {
    return call(env, self, "resume", "()I", 0);
}

JNIEXPORT jint JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_pause(JNIEnv *env, jobject self) {
    return call(env, self, "pause", "()I", 0);
}

JNIEXPORT jint JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_setConnectorType(JNIEnv *env, jobject self, jint type) {
    return call(env, self, "setConnectorType", "(I)I", type);
}

JNIEXPORT jstring JNICALL Java_com_intel_widi_sink_WidiSinkRtsp_getSessionId(JNIEnv *env, jobject self) {
    jobject obj = session(env, self);
    return obj == NULL ? NULL : (jstring) (*env)->CallObjectMethod(env, obj,
            method(env, obj, "getSessionId", "()Ljava/lang/String;"));
}
