/*
 * Stand-in for the reader maker's WLT photo decoder library (libdewlt-jni), which cannot be had
 * here. It does not decompress WLT: it writes a 24-bit 102 x 126 BMP whose pixel bytes are the
 * wlt bytes taken in turn, so another photo gives another image. Fewer than 1024 wlt bytes (an ID
 * card's WLT photo) give -1 and leave bmp untouched.
 */
#include <jni.h>
#include <string.h>

#define WIDTH 102
#define HEIGHT 126
#define ROW_BYTES 308
#define HEAD_BYTES 54
#define WLT_BYTES 1024

static void put32(jbyte *p, int v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = v >> 24;
}

JNIEXPORT jint JNICALL Java_com_Evtator_iDRBtLib_iDRBtDev_dewlt(JNIEnv *env, jclass cls, jbyteArray wlt, jbyteArray bmp)
{
	jsize wltLen = (*env)->GetArrayLength(env, wlt);
	jsize bmpLen = (*env)->GetArrayLength(env, bmp);
	if (wltLen < WLT_BYTES || bmpLen < HEAD_BYTES + ROW_BYTES * HEIGHT)
		return -1;

	jbyte *in = (*env)->GetByteArrayElements(env, wlt, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, bmp, NULL);
	memset(out, 0, HEAD_BYTES + ROW_BYTES * HEIGHT);
	/* 14-byte file header */
	out[0] = 'B'; out[1] = 'M';
	put32(out + 2, HEAD_BYTES + ROW_BYTES * HEIGHT);
	put32(out + 10, HEAD_BYTES);
	/* 40-byte info header: bottom-up rows, 1 plane, 24 bits, no compression */
	put32(out + 14, 40);
	put32(out + 18, WIDTH);
	put32(out + 22, HEIGHT);
	out[26] = 1;
	out[28] = 24;
	put32(out + 34, ROW_BYTES * HEIGHT);

	int k = 0;
	for (int row = 0; row < HEIGHT; row++)
		for (int i = 0; i < WIDTH * 3; i++)
			out[HEAD_BYTES + row * ROW_BYTES + i] = in[k++ % wltLen];

	(*env)->ReleaseByteArrayElements(env, wlt, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, bmp, out, 0);
	return 0;
}
