/*
 * Stand-in for the game engine's native libraries (GTASA, bass and samp), which can't be had.
 * Built three times by the Maven build: -DENGINE_GTASA gives libGTASA.so, -DENGINE_SAMP gives
 * libsamp.so, neither gives an empty libbass.so. Each native prints what it received on
 * System.out, so a run shows what reached the engine.
 */
#include <jni.h>
#include <stdio.h>

static void say(JNIEnv *env, const char *line) {
	jclass system = (*env)->FindClass(env, "java/lang/System");
	jfieldID field = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
	jobject out = (*env)->GetStaticObjectField(env, system, field);
	jmethodID println = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, out),
			"println", "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

#ifdef ENGINE_GTASA
JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_GTASA_configureGraphics(
		JNIEnv *env, jclass type, jint quality) {
	char line[64];
	snprintf(line, sizeof line, "engine configureGraphics quality=%d", quality);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_GTASA_configurePerformance(
		JNIEnv *env, jclass type, jint targetHz, jint maxHz) {
	char line[80];
	snprintf(line, sizeof line, "engine configurePerformance target=%d max=%d", targetHz, maxHz);
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_GTASA_main(JNIEnv *env, jobject game) {
	say(env, "engine main");
}

JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_GTASA_setCurrentScreenSize(
		JNIEnv *env, jobject game, jint width, jint height) {
	char line[80];
	snprintf(line, sizeof line, "engine setCurrentScreenSize %dx%d", width, height);
	say(env, line);
}
#endif

#ifdef ENGINE_SAMP
/* Prints the prefix, the length and the bytes as hex. */
static void sayBytes(JNIEnv *env, const char *prefix, jbyteArray data) {
	jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
	char line[512];
	int used = snprintf(line, sizeof line, "%s bytes=%d hex=", prefix, (int) length);
	jbyte buffer[160];
	if (length > (jsize) sizeof buffer) length = sizeof buffer;
	if (length > 0) (*env)->GetByteArrayRegion(env, data, 0, length, buffer);
	for (jsize i = 0; i < length && used + 3 < (int) sizeof line; i++) {
		used += snprintf(line + used, sizeof line - used, "%02x", (unsigned char) buffer[i]);
	}
	say(env, line);
}

JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_SAMP_loginResponse(
		JNIEnv *env, jobject game, jint dialog, jboolean ok, jbyteArray data) {
	char prefix[64];
	snprintf(prefix, sizeof prefix, "samp loginResponse dialog=%d ok=%d", dialog, ok ? 1 : 0);
	sayBytes(env, prefix, data);
}

JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_SAMP_loginFallback(JNIEnv *env, jobject game) {
	say(env, "samp loginFallback");
}

JNIEXPORT void JNICALL Java_com_meldarex_mobile_game_SAMP_characterAction(
		JNIEnv *env, jobject game, jbyteArray packet) {
	sayBytes(env, "samp characterAction", packet);
}
#endif
