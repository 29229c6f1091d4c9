/* Stand-in for the offline HD voice engine (libcerevoice_eng.so): the natives of
 * com.rensavio.cerevoice_eng.cerevoice_engJNI that the wrappers call. An engine holds the voices it
 * loaded; it cannot check a licence, so it accepts none and loads no voice. With no voice it opens
 * no channel and makes no audio, as the engine does on failure. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_rensavio_cerevoice_1eng_cerevoice_1engJNI_##name

typedef struct { int voices; } engine;

static int voices(jlong eng) { return eng ? ((engine *)(intptr_t)eng)->voices : 0; }

FN(jlong, CPRCEN_1engine_1new)(JNIEnv *env, jclass c) {
  return (jlong)(intptr_t)calloc(1, sizeof(engine));
}

FN(void, CPRCEN_1engine_1delete)(JNIEnv *env, jclass c, jlong eng) {
  free((engine *)(intptr_t)eng);
}

FN(jint, CPRCEN_1engine_1load_1voice)(JNIEnv *env, jclass c, jlong eng, jstring lic, jstring cert, jstring voice, jint type) {
  return 0;
}

FN(jint, CPRCEN_1engine_1open_1default_1channel)(JNIEnv *env, jclass c, jlong eng) {
  return voices(eng) ? 1 : 0;
}

FN(jstring, CPRCEN_1channel_1get_1voice_1info)(JNIEnv *env, jclass c, jlong eng, jint chan, jstring key) {
  return NULL;
}

FN(jint, CPRCEN_1engine_1speak_1to_1file)(JNIEnv *env, jclass c, jlong eng, jstring text, jstring fname) {
  return 0;
}

FN(jint, CPRCEN_1engine_1channel_1reset)(JNIEnv *env, jclass c, jlong eng, jint chan) {
  return 0;
}

FN(jlong, CPRCEN_1engine_1channel_1speak)(JNIEnv *env, jclass c, jlong eng, jint chan, jstring text, jint len, jint flush) {
  return 0;
}

FN(jint, CPRC_1abuf_1trans_1sz)(JNIEnv *env, jclass c, jlong abuf) { return 0; }
FN(jlong, CPRC_1abuf_1get_1trans)(JNIEnv *env, jclass c, jlong abuf, jint i) { return 0; }
FN(jint, CPRC_1abuf_1trans_1type)(JNIEnv *env, jclass c, jlong trans) { return 3; }
FN(jfloat, CPRC_1abuf_1trans_1start)(JNIEnv *env, jclass c, jlong trans) { return 0; }
FN(jfloat, CPRC_1abuf_1trans_1end)(JNIEnv *env, jclass c, jlong trans) { return 0; }
FN(jstring, CPRC_1abuf_1trans_1name)(JNIEnv *env, jclass c, jlong trans) { return NULL; }
FN(jint, CPRC_1abuf_1wav_1sz)(JNIEnv *env, jclass c, jlong abuf) { return 0; }
FN(jshort, CPRC_1abuf_1wav)(JNIEnv *env, jclass c, jlong abuf, jint i) { return 0; }
