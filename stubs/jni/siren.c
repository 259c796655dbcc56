/*
 * STAND-IN for the Siren7 codec, NOT the codec: native side of util.wavaudio.Siren7.
 * encodeFile carries a 16-bit PCM WAV's samples through unchanged under format tag 654 (Siren7),
 * decodeFile turns such a file back into a PCM WAV (tag 1). Enough for the app to record, send,
 * receive and play a clip; real Siren7 peers cannot read these files.
 */
#include "wav.h"

/* Rewrites src's samples into dst under tag to when src is a 16-bit WAV tagged from. */
static int retag(const char *src, const char *dst, unsigned from, unsigned to)
{
	struct wav w;
	unsigned char fmt[16];
	int res = -1;
	if (wav_read(src, &w))
		return -1;
	if (w.tag == from && w.bits == 16) {
		wav_fmt16(fmt, to, w.channels, w.rate);
		res = wav_write(dst, fmt, 16, -1, w.data, w.size);
	}
	free(w.data);
	return res;
}

static int encode(const char *src, const char *dst) { return retag(src, dst, 1, 654); }
static int decode(const char *src, const char *dst) { return retag(src, dst, 654, 1); }

JNIEXPORT jboolean JNICALL Java_util_wavaudio_Siren7_encodeFile(JNIEnv *env, jclass cls, jstring rawFileName, jstring compressedFileName)
{
	return wav_call(env, rawFileName, compressedFileName, encode);
}

JNIEXPORT jboolean JNICALL Java_util_wavaudio_Siren7_decodeFile(JNIEnv *env, jclass cls, jstring compressedFileName, jstring rawFileName)
{
	return wav_call(env, compressedFileName, rawFileName, decode);
}
