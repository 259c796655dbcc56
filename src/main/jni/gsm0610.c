/*
 * Native side of util.wavaudio.Gsm0610: 16-bit mono PCM WAV <-> GSM 06.10 WAV (format 49), using libgsm.
 * GSM 06.10 runs at 8 kHz: input at a multiple of 8 kHz (the recorder's 16 kHz) is averaged down to it,
 * and decoding gives 8 kHz PCM. A WAV-49 block is 65 bytes holding two 160-sample frames (32 + 33 bytes).
 */
#include <gsm.h>
#include "wav.h"

static gsm wav49(void)
{
	int one = 1;
	gsm g = gsm_create();
	gsm_option(g, GSM_OPT_WAV49, &one);
	return g;
}

static int encode(const char *src, const char *dst)
{
	struct wav w;
	int res = -1;
	if (wav_read(src, &w))
		return -1;
	if (w.tag == 1 && w.channels == 1 && w.bits == 16 && w.rate % 8000 == 0) {
		long step = w.rate / 8000, count = w.size / 2 / step, blocks = (count + 319) / 320, b, k;
		const short *pcm = (const short *) w.data;
		unsigned char *out = malloc(blocks * 65 + 1), fmt[20];
		gsm_signal frame[320];
		gsm g = wav49();
		for (b = 0; b < blocks; b++) {
			int i;
			for (i = 0; i < 320; i++) {
				long n = b * 320 + i, sum = 0;
				if (n < count)
					for (k = 0; k < step; k++)
						sum += pcm[n * step + k];
				frame[i] = sum / step;
			}
			gsm_encode(g, frame, out + b * 65);
			gsm_encode(g, frame + 160, out + b * 65 + 32);
		}
		gsm_destroy(g);
		put16(fmt, 49);
		put16(fmt + 2, 1);
		put32(fmt + 4, 8000);
		put32(fmt + 8, 1625);
		put16(fmt + 12, 65);
		put16(fmt + 14, 0);
		put16(fmt + 16, 2);	/* extra bytes: samples per block */
		put16(fmt + 18, 320);
		res = wav_write(dst, fmt, 20, count, out, blocks * 65);
		free(out);
	}
	free(w.data);
	return res;
}

static int decode(const char *src, const char *dst)
{
	struct wav w;
	int res = -1;
	if (wav_read(src, &w))
		return -1;
	if (w.tag == 49) {
		long blocks = w.size / 65, count = blocks * 320, b;
		short *pcm = malloc(count * sizeof(short) + 1);
		unsigned char fmt[16];
		gsm g = wav49();
		for (b = 0; b < blocks; b++) {
			gsm_decode(g, w.data + b * 65, pcm + b * 320);
			gsm_decode(g, w.data + b * 65 + 33, pcm + b * 320 + 160);
		}
		gsm_destroy(g);
		if (w.fact >= 0 && w.fact < count)
			count = w.fact;
		wav_fmt16(fmt, 1, 1, 8000);
		res = wav_write(dst, fmt, 16, -1, pcm, count * 2);
		free(pcm);
	}
	free(w.data);
	return res;
}

JNIEXPORT jboolean JNICALL Java_util_wavaudio_Gsm0610_encodeFile(JNIEnv *env, jclass cls, jstring rawFileName, jstring compressedFileName)
{
	return wav_call(env, rawFileName, compressedFileName, encode);
}

JNIEXPORT jboolean JNICALL Java_util_wavaudio_Gsm0610_decodeFile(JNIEnv *env, jclass cls, jstring compressedFileName, jstring rawFileName)
{
	return wav_call(env, compressedFileName, rawFileName, decode);
}
