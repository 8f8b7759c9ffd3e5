/*
 * Stand-in for local_llama_jni, the native llama.cpp library that
 * com.melvovan.privatefinance.localllama.LlamaNative loads. No model is run here.
 * nativeLoad only checks that the text model and projector files it is given exist and can be
 * read, and reports an error otherwise; generation answers plainly with a JSON object that names
 * no fields; cancel marks a generation as cancelled and unload forgets the loaded paths.
 * The Maven build compiles it with gcc into target/native (see pom.xml).
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static const char *ANSWER = "{\"note\":\"local_llama_jni stand-in: no model was run\"}";
static volatile int loaded = 0;
static volatile jlong cancelled = -1;

static int readable(JNIEnv *env, jstring path, char *error, size_t size) {
    const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
    int ok = chars[0] != '\0' && access(chars, R_OK) == 0;
    if (!ok) snprintf(error, size, "missing_file: %s", chars);
    (*env)->ReleaseStringUTFChars(env, path, chars);
    return ok;
}

JNIEXPORT jstring JNICALL Java_com_melvovan_privatefinance_localllama_LlamaNative_nativeLoad(
    JNIEnv *env, jclass cls, jstring textModelPath, jstring projectorModelPath, jint contextSize, jint threads) {
    char error[1024] = "";
    loaded = 0;
    if (contextSize <= 0 || threads <= 0) {
        snprintf(error, sizeof error, "invalid_arguments");
    } else if (readable(env, textModelPath, error, sizeof error) &&
               readable(env, projectorModelPath, error, sizeof error)) {
        loaded = 1;
    }
    /* An empty string means loaded. */
    return (*env)->NewStringUTF(env, error);
}

static jstring answer(JNIEnv *env, jlong generation, jobject callback) {
    if (!loaded) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "model_not_loaded");
        return NULL;
    }
    if (generation == cancelled) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/util/concurrent/CancellationException"), "cancelled");
        return NULL;
    }
    jstring text = (*env)->NewStringUTF(env, ANSWER);
    if (callback != NULL) {
        jclass type = (*env)->GetObjectClass(env, callback);
        jmethodID onToken = (*env)->GetMethodID(env, type, "onToken", "(Ljava/lang/String;)V");
        (*env)->CallVoidMethod(env, callback, onToken, text);
        if ((*env)->ExceptionCheck(env)) return NULL;
    }
    return text;
}

JNIEXPORT jstring JNICALL Java_com_melvovan_privatefinance_localllama_LlamaNative_nativeGenerateText(
    JNIEnv *env, jclass cls, jstring prompt, jint maxTokens, jlong generation, jobject callback) {
    return answer(env, generation, callback);
}

JNIEXPORT jstring JNICALL Java_com_melvovan_privatefinance_localllama_LlamaNative_nativeGenerate(
    JNIEnv *env, jclass cls, jstring prompt, jbyteArray rgb, jint width, jint height, jint maxTokens,
    jlong generation, jobject callback) {
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, rgb) != (jsize) width * height * 3) {
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalArgumentException"), "invalid_image");
        return NULL;
    }
    return answer(env, generation, callback);
}

JNIEXPORT void JNICALL Java_com_melvovan_privatefinance_localllama_LlamaNative_nativeCancel(
    JNIEnv *env, jclass cls, jlong generation) {
    cancelled = generation;
}

JNIEXPORT void JNICALL Java_com_melvovan_privatefinance_localllama_LlamaNative_nativeUnload(JNIEnv *env, jclass cls) {
    loaded = 0;
}
