/* palmapi.c: JNI side of garrifen.palmreader.NativeAPI (NV21 frames, skin labels, palm lines). */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>

#define FN(name) Java_garrifen_palmreader_NativeAPI_##name
#define MIN_LINE 50	/* smallest kept crease, pixels */
#define DARK_DELTA 40	/* crease: Y below the palm mean by more than this */
enum { HEAD = 2, HEART = 3, LIFE = 4 };	/* label values; query type = label - HEAD */

static int g_w, g_h;	/* frame size */
static int *g_comp;	/* per pixel: component id, -1 none, -2 unvisited crease */
static int *g_stack;	/* flood fill stack */
static int g_len[3];	/* head, heart, life lengths from the last reading */

/* Colour by label, 0 = leave the pixel. */
static const jint PALM_COLOUR[5] = { 0, (jint)0x80FFC800 };
static const jint LINE_COLOUR[5] = { 0, 0, (jint)0xFFFF0000, (jint)0xFF00FF00, (jint)0xFF0000FF };

typedef struct { int id, size, minx, maxx, miny, maxy, label; long long sumx; } Comp;

/* Pin a byte array of at least need bytes; NULL if too short or not prepared. */
static unsigned char *bytes_get(JNIEnv *env, jbyteArray arr, long long need)
{
	if (!g_comp || !arr || (*env)->GetArrayLength(env, arr) < need) return NULL;
	return (unsigned char *)(*env)->GetByteArrayElements(env, arr, NULL);
}

static void bytes_put(JNIEnv *env, jbyteArray arr, unsigned char *p, jint mode)
{
	if (p) (*env)->ReleaseByteArrayElements(env, arr, (jbyte *)p, mode);
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID id = (*env)->GetMethodID(env, cls, name, sig);
	(*env)->DeleteLocalRef(env, cls);
	return id;
}

/* Read the whole bitmap into a malloc'd ARGB buffer; NULL on failure. */
static jint *bmp_read(JNIEnv *env, jobject bmp, int *bw, int *bh)
{
	jmethodID get_w, get_h, get_px;
	if (!bmp || !(get_w = method(env, bmp, "getWidth", "()I"))
	    || !(get_h = method(env, bmp, "getHeight", "()I"))
	    || !(get_px = method(env, bmp, "getPixels", "([IIIIIII)V")))
		return NULL;
	*bw = (*env)->CallIntMethod(env, bmp, get_w);
	*bh = (*env)->ExceptionCheck(env) ? 0 : (*env)->CallIntMethod(env, bmp, get_h);
	if ((*env)->ExceptionCheck(env) || *bw <= 0 || *bh <= 0) return NULL;
	jintArray arr = (*env)->NewIntArray(env, *bw * *bh);
	if (!arr) return NULL;
	(*env)->CallVoidMethod(env, bmp, get_px, arr, 0, *bw, 0, 0, *bw, *bh);
	jint *px = (*env)->ExceptionCheck(env) ? NULL : malloc((size_t)*bw * *bh * sizeof(jint));
	if (px) (*env)->GetIntArrayRegion(env, arr, 0, *bw * *bh, px);
	(*env)->DeleteLocalRef(env, arr);
	return px;
}

/* Write the buffer back into the whole bitmap, then free it. */
static void bmp_write(JNIEnv *env, jobject bmp, jint *px, int bw, int bh)
{
	jmethodID set_px = method(env, bmp, "setPixels", "([IIIIIII)V");
	jintArray arr = set_px ? (*env)->NewIntArray(env, bw * bh) : NULL;
	if (arr) {
		(*env)->SetIntArrayRegion(env, arr, 0, bw * bh, px);
		(*env)->CallVoidMethod(env, bmp, set_px, arr, 0, bw, 0, 0, bw, bh);
		(*env)->DeleteLocalRef(env, arr);
	}
	free(px);
}

/* Frame pixel index shown at bitmap pixel (bx, by): frame turned 90 deg clockwise, scaled. */
static int map_pixel(int bx, int by, int bw, int bh)
{
	int x = (int)((long long)by * g_w / bh);
	int y = g_h - 1 - (int)((long long)bx * g_h / bw);
	return y * g_w + x;
}

/* Index of the V,U pair of frame pixel (x, y). */
static int chroma_at(int x, int y) { return g_w * g_h + (y / 2) * g_w + (x & ~1); }

static unsigned clamp255(int v) { return v < 0 ? 0 : v > 255 ? 255 : (unsigned)v; }

/* Paint bitmap pixels whose frame label has a colour; others stay. */
static void paint(JNIEnv *env, jobject bmp, const unsigned char *label, const jint colour[5])
{
	int bw, bh;
	jint *px = bmp_read(env, bmp, &bw, &bh);
	if (!px) return;
	for (int by = 0; by < bh; by++)
		for (int bx = 0; bx < bw; bx++) {
			int l = label[map_pixel(bx, by, bw, bh)];
			if (l < 5 && colour[l]) px[by * bw + bx] = colour[l];
		}
	bmp_write(env, bmp, px, bw, bh);
}

JNIEXPORT jint JNICALL FN(nativePrepare)(JNIEnv *env, jclass cls, jint w, jint h)
{
	(void)env; (void)cls;
	memset(g_len, 0, sizeof g_len);
	if (w == g_w && h == g_h && g_comp) return 0;
	free(g_comp);
	free(g_stack);
	/* NV21 needs even sizes. */
	g_comp = w > 0 && h > 0 && w % 2 == 0 && h % 2 == 0 ? malloc((size_t)w * h * sizeof(int)) : NULL;
	g_stack = g_comp ? malloc((size_t)w * h * sizeof(int)) : NULL;
	if (!g_stack) free(g_comp), g_comp = NULL;
	g_w = g_comp ? w : 0, g_h = g_comp ? h : 0;
	return g_comp ? 0 : -1;
}

JNIEXPORT void JNICALL FN(nativeRenderBMP)(JNIEnv *env, jclass cls, jbyteArray data, jobject bmp)
{
	(void)cls;
	int bw, bh;
	unsigned char *yuv = bytes_get(env, data, (long long)g_w * g_h * 3 / 2);
	jint *px = yuv ? bmp_read(env, bmp, &bw, &bh) : NULL;
	if (px) {
		for (int by = 0; by < bh; by++)
			for (int bx = 0; bx < bw; bx++) {
				int i = map_pixel(bx, by, bw, bh), c = chroma_at(i % g_w, i / g_w);
				int Y = yuv[i], V = yuv[c] - 128, U = yuv[c + 1] - 128;
				/* BT.601 full range, fixed point /256 */
				unsigned r = clamp255(Y + 359 * V / 256);
				unsigned g = clamp255(Y - (88 * U + 183 * V) / 256);
				unsigned b = clamp255(Y + 454 * U / 256);
				px[by * bw + bx] = (jint)(0xFF000000u | r << 16 | g << 8 | b);
			}
		bmp_write(env, bmp, px, bw, bh);
	}
	bytes_put(env, data, yuv, JNI_ABORT);
}

JNIEXPORT void JNICALL FN(nativeRenderLine)(JNIEnv *env, jclass cls, jbyteArray inLabel,
					    jobject bmp)
{
	(void)cls;
	unsigned char *label = bytes_get(env, inLabel, (long long)g_w * g_h);
	if (label) paint(env, bmp, label, LINE_COLOUR);
	bytes_put(env, inLabel, label, JNI_ABORT);
}

JNIEXPORT jint JNICALL FN(nativeLabelPalm)(JNIEnv *env, jclass cls, jbyteArray inRaw,
					   jbyteArray outLabel, jobject bmp)
{
	(void)cls;
	int count = 0;
	unsigned char *yuv = bytes_get(env, inRaw, (long long)g_w * g_h * 3 / 2);
	unsigned char *label = yuv ? bytes_get(env, outLabel, (long long)g_w * g_h) : NULL;
	if (label) {
		for (int y = 0; y < g_h; y++)
			for (int x = 0; x < g_w; x++) {
				int c = chroma_at(x, y), cr = yuv[c], cb = yuv[c + 1];
				int skin = cr >= 133 && cr <= 173 && cb >= 77 && cb <= 127;
				label[y * g_w + x] = (unsigned char)skin;
				count += skin;
			}
		paint(env, bmp, label, PALM_COLOUR);
	}
	bytes_put(env, outLabel, label, 0);
	bytes_put(env, inRaw, yuv, JNI_ABORT);
	return count;
}

/* Flood fill (8-connected, explicit stack) the crease component at start; returns its stats. */
static Comp fill(int start, int id)
{
	Comp c = { id, 0, g_w, -1, g_h, -1, 0, 0 };
	int top = 0;
	g_stack[top++] = start;
	g_comp[start] = id;
	while (top > 0) {
		int p = g_stack[--top], x = p % g_w, y = p / g_w;
		c.size++, c.sumx += x;
		if (x < c.minx) c.minx = x;
		if (x > c.maxx) c.maxx = x;
		if (y < c.miny) c.miny = y;
		if (y > c.maxy) c.maxy = y;
		for (int ny = y - 1; ny <= y + 1; ny++)
			for (int nx = x - 1; nx <= x + 1; nx++)
				if (nx >= 0 && ny >= 0 && nx < g_w && ny < g_h && g_comp[ny * g_w + nx] == -2)
					g_comp[g_stack[top++] = ny * g_w + nx] = id;
	}
	return c;
}

static int x_ext(const Comp *c) { return c->maxx - c->minx + 1; }
static int y_ext(const Comp *c) { return c->maxy - c->miny + 1; }

/* Make c the given line; its length is its longer extent. */
static void set_line(Comp *c, int label)
{
	c->label = label;
	g_len[label - HEAD] = x_ext(c) > y_ext(c) ? x_ext(c) : y_ext(c);
}

JNIEXPORT jint JNICALL FN(nativeReadingPalm)(JNIEnv *env, jclass cls, jbyteArray inLabel,
					     jbyteArray inRaw, jobject bmp)
{
	(void)cls;
	memset(g_len, 0, sizeof g_len);
	int n = g_w * g_h, found = 0, ntop = 0, next_id = 0, life = -1;
	unsigned char *label = bytes_get(env, inLabel, n);
	unsigned char *yuv = label ? bytes_get(env, inRaw, n) : NULL;
	long long sum = 0, cnt = 0, lx = 0, ly = 1;
	Comp top[3];
	if (!yuv) goto done;

	/* Old lines back to 1; palm mean Y. */
	for (int i = 0; i < n; i++) {
		if (label[i] > 1) label[i] = 1;
		if (label[i]) sum += yuv[i], cnt++;
	}
	/* Crease pixels: Y < mean - DARK_DELTA, exact in integers. */
	for (int i = 0; i < n; i++)
		g_comp[i] = label[i] && yuv[i] * cnt < sum - DARK_DELTA * cnt ? -2 : -1;

	/* Keep the three largest components of at least MIN_LINE pixels, largest first. */
	for (int i = 0; i < n; i++) {
		if (g_comp[i] != -2) continue;
		Comp c = fill(i, next_id++);
		if (c.size < MIN_LINE) continue;
		int k = ntop < 3 ? ntop++ : 3;
		for (; k > 0 && top[k - 1].size < c.size; k--)
			if (k < 3) top[k] = top[k - 1];
		if (k < 3) top[k] = c;
	}

	/* Life: x-extent > y-extent (screen-vertical); the largest x/y ratio if several. */
	for (int k = 0; k < ntop; k++) {
		long long xe = x_ext(&top[k]), ye = y_ext(&top[k]);
		if (xe > ye && xe * ly > lx * ye) life = k, lx = xe, ly = ye;
	}
	if (life >= 0) set_line(&top[life], LIFE), found++;

	/* The rest by mean frame x (screen top first): heart, then head; a third stays 1. */
	for (int line = HEART; line >= HEAD; line--) {
		int best = -1;
		for (int k = 0; k < ntop; k++)
			if (!top[k].label && (best < 0 || top[k].sumx * top[best].size < top[best].sumx * top[k].size))
				best = k;
		if (best >= 0) set_line(&top[best], line), found++;
	}
	for (int i = 0; i < n; i++)
		for (int k = 0; k < ntop && g_comp[i] >= 0; k++)
			if (top[k].label && top[k].id == g_comp[i]) label[i] = (unsigned char)top[k].label;
	if (found) paint(env, bmp, label, LINE_COLOUR);
done:
	bytes_put(env, inRaw, yuv, JNI_ABORT);
	bytes_put(env, inLabel, label, 0);
	return found;
}

JNIEXPORT jstring JNICALL FN(nativeQueryInfo)(JNIEnv *env, jclass cls, jint type)
{
	(void)cls;
	char text[16];
	snprintf(text, sizeof text, "%d", type >= 0 && type <= 2 ? g_len[type] : 0);
	return (*env)->NewStringUTF(env, text);
}
