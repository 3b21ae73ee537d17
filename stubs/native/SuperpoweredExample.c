/*
 * A plain stand-in for the app's native Superpowered effects library (libSuperpoweredExample.so).
 * FxActivity declares native boolean filter1..filter4(String in, String out), but what each effect does is
 * not described anywhere in the app's code, so each one writes its input unchanged to the output file and
 * returns true (false if the input cannot be read or the output cannot be written).
 */
#include <jni.h>
#include <stdio.h>

static jboolean copy_file(JNIEnv *env, jstring in, jstring out) {
    const char *inPath = (*env)->GetStringUTFChars(env, in, NULL);
    const char *outPath = (*env)->GetStringUTFChars(env, out, NULL);
    jboolean ok = JNI_FALSE;
    FILE *src = fopen(inPath, "rb");
    FILE *dst = src ? fopen(outPath, "wb") : NULL;
    if (dst) {
        char buf[65536];
        size_t n;
        ok = JNI_TRUE;
        while ((n = fread(buf, 1, sizeof buf, src)) > 0)
            if (fwrite(buf, 1, n, dst) != n) { ok = JNI_FALSE; break; }
        if (ferror(src)) ok = JNI_FALSE;
        if (fclose(dst) != 0) ok = JNI_FALSE;
    }
    if (src) fclose(src);
    (*env)->ReleaseStringUTFChars(env, in, inPath);
    (*env)->ReleaseStringUTFChars(env, out, outPath);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_multiplatform_microphone_FxActivity_filter1(JNIEnv *env, jobject self, jstring in, jstring out) {
    return copy_file(env, in, out);
}

JNIEXPORT jboolean JNICALL Java_com_multiplatform_microphone_FxActivity_filter2(JNIEnv *env, jobject self, jstring in, jstring out) {
    return copy_file(env, in, out);
}

JNIEXPORT jboolean JNICALL Java_com_multiplatform_microphone_FxActivity_filter3(JNIEnv *env, jobject self, jstring in, jstring out) {
    return copy_file(env, in, out);
}

JNIEXPORT jboolean JNICALL Java_com_multiplatform_microphone_FxActivity_filter4(JNIEnv *env, jobject self, jstring in, jstring out) {
    return copy_file(env, in, out);
}
