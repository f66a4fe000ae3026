/* Stand-in for the licence library that com.example.ad_lib.sdk.FoolTools loads: the real one cannot be had.
 * Every licence check refuses (false); method01 answers null. */
#include <jni.h>

#define CHECK(name) JNIEXPORT jboolean JNICALL Java_com_example_ad_1lib_sdk_FoolTools_##name \
    (JNIEnv *env, jclass cls, jobject context, jstring appKey) { return JNI_FALSE; }

CHECK(isYou)
CHECK(isFool)
CHECK(isCute)
CHECK(isGarbage)

JNIEXPORT jstring JNICALL Java_com_example_ad_1lib_sdk_FoolTools_method01(JNIEnv *env, jclass cls, jstring secret) {
    return NULL;
}
