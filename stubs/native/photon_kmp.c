/* Stand-in for the photon_kmp native library: every PhotonNative call that the game makes is
 * handed to stubs.PhotonNativeStandIn, which carries the room traffic to the stubs service.
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux photon_kmp.c
 *        -o libphoton_kmp.so, then run the game with -Dphoton.kmp.library=<that file>. */
#include <jni.h>

static jclass standIn;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
  JNIEnv *env;
  if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
  jclass found = (*env)->FindClass(env, "stubs/PhotonNativeStandIn");
  if (found == NULL) return JNI_ERR;
  standIn = (jclass)(*env)->NewGlobalRef(env, found);
  return JNI_VERSION_1_8;
}

#define CALL(type, name, sig, ...) (*env)->CallStatic##type##Method(env, standIn, \
  (*env)->GetStaticMethodID(env, standIn, name, sig), __VA_ARGS__)
#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_dev_melrenex_realtime_PhotonNative_##name

NATIVE(jlong, create)(JNIEnv *env, jobject self, jbyteArray app, jbyteArray version,
                      jbyteArray region, jint protocol) {
  return CALL(Long, "create", "([B[B[BI)J", app, version, region, protocol);
}

NATIVE(void, destroy)(JNIEnv *env, jobject self, jlong handle) {
  CALL(Void, "destroy", "(J)V", handle);
}

NATIVE(jboolean, connect)(JNIEnv *env, jobject self, jlong handle, jbyteArray user,
                          jbyteArray nickname) {
  return CALL(Boolean, "connect", "(J[B[B)Z", handle, user, nickname);
}

NATIVE(jboolean, service)(JNIEnv *env, jobject self, jlong handle) {
  return CALL(Boolean, "service", "(J)Z", handle);
}

NATIVE(jbyteArray, poll)(JNIEnv *env, jobject self, jlong handle) {
  return (jbyteArray)CALL(Object, "poll", "(J)[B", handle);
}

NATIVE(jboolean, joinRoom)(JNIEnv *env, jobject self, jlong handle, jbyteArray name,
                           jboolean rejoin) {
  return CALL(Boolean, "joinRoom", "(J[BZ)Z", handle, name, rejoin);
}

NATIVE(jboolean, leave)(JNIEnv *env, jobject self, jlong handle, jboolean rejoin) {
  return CALL(Boolean, "leave", "(JZ)Z", handle, rejoin);
}

NATIVE(void, disconnect)(JNIEnv *env, jobject self, jlong handle) {
  CALL(Void, "disconnect", "(J)V", handle);
}

NATIVE(jboolean, send)(JNIEnv *env, jobject self, jlong handle, jint code, jbyteArray data,
                       jboolean reliable, jint actor) {
  return CALL(Boolean, "send", "(JI[BZI)Z", handle, code, data, reliable, actor);
}
