/* Native side of util.wavaudio.Wav: the format tag of a WAV file. */
#include "wav.h"

JNIEXPORT jint JNICALL Java_util_wavaudio_Wav_getWavType(JNIEnv *env, jclass cls, jstring wavFileName)
{
	struct wav w;
	const char *path = (*env)->GetStringUTFChars(env, wavFileName, NULL);
	jint type = wav_read(path, &w) ? -1 : (jint) w.tag;
	(*env)->ReleaseStringUTFChars(env, wavFileName, path);
	if (type != -1)
		free(w.data);
	return type;
}
