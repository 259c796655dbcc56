/*
 * RIFF/WAVE helpers shared by the voice-clip libraries (wavinfo, gsm0610, siren).
 * Samples are handled as the host's 16-bit integers: WAV is little-endian, as are x86_64 and aarch64.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

struct wav {
	unsigned tag, channels, bits;
	unsigned long rate;
	long fact;		/* sample count of the fact chunk, -1 when there is none */
	unsigned char *data;
	long size;
};

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long le32(const unsigned char *p) { return le16(p) | (unsigned long) le16(p + 2) << 16; }
static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, unsigned long v) { put16(p, v); put16(p + 2, v >> 16); }

/* Leaves f at the body of the chunk named id and returns its size; -1 when f is not a WAV or has no such chunk. */
static long wav_chunk(FILE *f, const char *id)
{
	unsigned char h[12];
	if (fseek(f, 0, SEEK_SET) || fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) || memcmp(h + 8, "WAVE", 4))
		return -1;
	while (fread(h, 1, 8, f) == 8) {
		long size = le32(h + 4);
		if (!memcmp(h, id, 4))
			return size;
		if (fseek(f, size + (size & 1), SEEK_CUR))
			return -1;
	}
	return -1;
}

/* Reads the fmt fields and the whole data chunk (the caller frees w->data); 0 on success, -1 when the file is not a WAV. */
static int wav_read(const char *path, struct wav *w)
{
	unsigned char b[16];
	int res = -1;
	FILE *f = fopen(path, "rb");
	if (!f)
		return -1;
	if (wav_chunk(f, "fmt ") >= 16 && fread(b, 1, 16, f) == 16) {
		w->tag = le16(b);
		w->channels = le16(b + 2);
		w->rate = le32(b + 4);
		w->bits = le16(b + 14);
		w->fact = wav_chunk(f, "fact") >= 4 && fread(b, 1, 4, f) == 4 ? (long) le32(b) : -1;
		if ((w->size = wav_chunk(f, "data")) >= 0 && (w->data = malloc(w->size + 1)) != NULL) {
			w->size = fread(w->data, 1, w->size, f);
			res = 0;
		}
	}
	fclose(f);
	return res;
}

/* Fills a 16-byte fmt chunk for 16-bit samples under the given tag. */
static void wav_fmt16(unsigned char *fmt, unsigned tag, unsigned channels, unsigned long rate)
{
	put16(fmt, tag);
	put16(fmt + 2, channels);
	put32(fmt + 4, rate);
	put32(fmt + 8, rate * channels * 2);
	put16(fmt + 12, channels * 2);
	put16(fmt + 14, 16);
}

/* Writes a WAV of the given fmt chunk (at most 20 bytes), a fact chunk when fact >= 0, and the data; 0 on success. */
static int wav_write(const char *path, const unsigned char *fmt, long fmtsize, long fact, const void *data, long size)
{
	unsigned char h[60];
	long n = 20 + fmtsize;
	int ok;
	FILE *f;
	memcpy(h, "RIFF", 4);
	memcpy(h + 8, "WAVEfmt ", 8);
	put32(h + 16, fmtsize);
	memcpy(h + 20, fmt, fmtsize);
	if (fact >= 0) {
		memcpy(h + n, "fact", 4);
		put32(h + n + 4, 4);
		put32(h + n + 8, fact);
		n += 12;
	}
	memcpy(h + n, "data", 4);
	put32(h + n + 4, size);
	n += 8;
	put32(h + 4, n - 8 + size + (size & 1));
	if (!(f = fopen(path, "wb")))
		return -1;
	ok = fwrite(h, 1, n, f) == (size_t) n && fwrite(data, 1, size, f) == (size_t) size && (!(size & 1) || fputc(0, f) == 0);
	return fclose(f) == 0 && ok ? 0 : -1;
}

/* Runs fn on the two path arguments of a native encodeFile/decodeFile. */
static jboolean wav_call(JNIEnv *env, jstring from, jstring to, int (*fn)(const char *, const char *))
{
	const char *src = (*env)->GetStringUTFChars(env, from, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, to, NULL);
	int res = fn(src, dst);
	(*env)->ReleaseStringUTFChars(env, from, src);
	(*env)->ReleaseStringUTFChars(env, to, dst);
	return res == 0 ? JNI_TRUE : JNI_FALSE;
}
