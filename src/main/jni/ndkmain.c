/*
 * ndkmain: the app's frame engine, called through the native methods of CameraActivity.
 *
 * Frames are kept in memory as ARGB pixels. Capture: invokeStart, invokeAddFrame (NV21 camera
 * frames) or invokeAddBitmap (imported pictures), invokeFinish (writes capture-<i>.jpg files).
 * Playback: invokeGetFrame draws a frame with an effect into a Bitmap. Export: invokeGifCreate*
 * writes an animated GIF. Bitmaps are read and written through plain JNI calls on the Bitmap.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_pellevan_XnGifBase_CameraActivity_##name

/* Effect modes; their names are the string-array "effects" in res/values/strings.xml */
enum { EFFECT_NONE, EFFECT_MONO, EFFECT_SEPIA, EFFECT_NEGATIVE, EFFECT_POSTERIZE };

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static char folder[1024];
static int quality = 85;
static int orientation = 0;
static int square = 0;

static uint32_t **frames = NULL;
static int count = 0, capacity = 0, frame_w = 0, frame_h = 0;

static FILE *gif = NULL;
static int gif_w, gif_h, gif_delay;

static void free_frames(void)
{
    for (int i = 0; i < count; i++)
        free(frames[i]);
    free(frames);
    frames = NULL;
    count = capacity = frame_w = frame_h = 0;
}

/* ---- Bitmap access through JNI ---- */

static jclass bitmap_class(JNIEnv *env)
{
    return (*env)->FindClass(env, "android/graphics/Bitmap");
}

static int call_int(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    int v = (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, cls, name, "()I"));
    (*env)->DeleteLocalRef(env, cls);
    return v;
}

/* getPixels or setPixels of the whole bitmap */
static void call_pixels(JNIEnv *env, jobject bmp, const char *name, jintArray arr, int w, int h)
{
    jclass cls = bitmap_class(env);
    jmethodID m = (*env)->GetMethodID(env, cls, name, "([IIIIIII)V");
    (*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
    (*env)->DeleteLocalRef(env, cls);
}

/* The bitmap's pixels in a new buffer, or NULL */
static uint32_t *bmp_get(JNIEnv *env, jobject bmp, int *w, int *h)
{
    *w = call_int(env, bmp, "getWidth");
    *h = call_int(env, bmp, "getHeight");
    if (*w <= 0 || *h <= 0)
        return NULL;
    jintArray arr = (*env)->NewIntArray(env, *w * *h);
    call_pixels(env, bmp, "getPixels", arr, *w, *h);
    uint32_t *px = malloc(sizeof(uint32_t) * *w * *h);
    (*env)->GetIntArrayRegion(env, arr, 0, *w * *h, (jint *)px);
    (*env)->DeleteLocalRef(env, arr);
    return px;
}

static void bmp_set(JNIEnv *env, jobject bmp, const uint32_t *px, int w, int h)
{
    jintArray arr = (*env)->NewIntArray(env, w * h);
    (*env)->SetIntArrayRegion(env, arr, 0, w * h, (const jint *)px);
    call_pixels(env, bmp, "setPixels", arr, w, h);
    (*env)->DeleteLocalRef(env, arr);
}

/* A new mutable ARGB_8888 bitmap */
static jobject bmp_new(JNIEnv *env, int w, int h)
{
    jclass cls = bitmap_class(env);
    jclass config = (*env)->FindClass(env, "android/graphics/Bitmap$Config");
    jobject argb = (*env)->GetStaticObjectField(env, config,
        (*env)->GetStaticFieldID(env, config, "ARGB_8888", "Landroid/graphics/Bitmap$Config;"));
    jmethodID create = (*env)->GetStaticMethodID(env, cls, "createBitmap",
        "(IILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jobject bmp = (*env)->CallStaticObjectMethod(env, cls, create, w, h, argb);
    (*env)->DeleteLocalRef(env, argb);
    (*env)->DeleteLocalRef(env, config);
    (*env)->DeleteLocalRef(env, cls);
    return bmp;
}

/* ---- Pixel work ---- */

static uint32_t *scale(const uint32_t *src, int sw, int sh, int dw, int dh)
{
    uint32_t *dst = malloc(sizeof(uint32_t) * dw * dh);
    for (int y = 0; y < dh; y++) {
        const uint32_t *row = src + (long)y * sh / dh * sw;
        for (int x = 0; x < dw; x++)
            dst[y * dw + x] = row[(long)x * sw / dw];
    }
    return dst;
}

/* Turns src by an EXIF orientation code; 5 to 8 swap width and height */
static uint32_t *orient(const uint32_t *src, int w, int h, int code, int *ow, int *oh)
{
    int swap = code >= 5 && code <= 8;
    *ow = swap ? h : w;
    *oh = swap ? w : h;
    uint32_t *dst = malloc(sizeof(uint32_t) * w * h);
    for (int y = 0; y < *oh; y++)
        for (int x = 0; x < *ow; x++) {
            int sx, sy;
            switch (code) {
            case 2: sx = w - 1 - x; sy = y; break;             /* flip horizontal */
            case 3: sx = w - 1 - x; sy = h - 1 - y; break;     /* rotate 180 */
            case 4: sx = x; sy = h - 1 - y; break;             /* flip vertical */
            case 5: sx = y; sy = x; break;                     /* transpose */
            case 6: sx = y; sy = h - 1 - x; break;             /* rotate 90 */
            case 7: sx = w - 1 - y; sy = h - 1 - x; break;     /* transverse */
            case 8: sx = w - 1 - y; sy = x; break;             /* rotate 270 */
            default: sx = x; sy = y; break;
            }
            dst[y * *ow + x] = src[sy * w + sx];
        }
    return dst;
}

static int clamp255(int v)
{
    return v > 255 ? 255 : v;
}

static void apply_effect(uint32_t *px, int n, int mode)
{
    if (mode <= EFFECT_NONE || mode > EFFECT_POSTERIZE)
        return;
    for (int i = 0; i < n; i++) {
        int a = px[i] >> 24, r = (px[i] >> 16) & 0xff, g = (px[i] >> 8) & 0xff, b = px[i] & 0xff;
        int nr, ng, nb;
        switch (mode) {
        case EFFECT_MONO:
            nr = ng = nb = (r * 77 + g * 150 + b * 29) >> 8;
            break;
        case EFFECT_SEPIA:
            nr = clamp255((r * 101 + g * 197 + b * 48) >> 8);
            ng = clamp255((r * 89 + g * 176 + b * 43) >> 8);
            nb = clamp255((r * 70 + g * 137 + b * 34) >> 8);
            break;
        case EFFECT_NEGATIVE:
            nr = 255 - r; ng = 255 - g; nb = 255 - b;
            break;
        default: /* posterize: four levels a channel */
            nr = (r >> 6) * 85; ng = (g >> 6) * 85; nb = (b >> 6) * 85;
            break;
        }
        px[i] = (uint32_t)a << 24 | nr << 16 | ng << 8 | nb;
    }
}

/* Takes px: turns it, crops the centred square when asked, fits it to the frame size, keeps it */
static void add_frame(uint32_t *px, int w, int h, int code)
{
    if (code >= 2 && code <= 8) {
        int ow, oh;
        uint32_t *turned = orient(px, w, h, code, &ow, &oh);
        free(px);
        px = turned; w = ow; h = oh;
    }
    if (square && w != h) {
        int size = w < h ? w : h, left = (w - size) / 2, top = (h - size) / 2;
        uint32_t *crop = malloc(sizeof(uint32_t) * size * size);
        for (int y = 0; y < size; y++)
            memcpy(crop + y * size, px + (y + top) * w + left, sizeof(uint32_t) * size);
        free(px);
        px = crop; w = h = size;
    }
    if (count == 0) {
        frame_w = w;
        frame_h = h;
    } else if (w != frame_w || h != frame_h) {
        uint32_t *fit = scale(px, w, h, frame_w, frame_h);
        free(px);
        px = fit;
    }
    if (count == capacity) {
        capacity = capacity ? capacity * 2 : 16;
        frames = realloc(frames, sizeof(uint32_t *) * capacity);
    }
    frames[count++] = px;
}

/* ---- Capture ---- */

JNIEXPORT jint JNICALL FN(invokeStart)(JNIEnv *env, jclass cls, jstring filename, jint q, jint rotation, jint sq)
{
    pthread_mutex_lock(&lock);
    free_frames();
    const char *s = (*env)->GetStringUTFChars(env, filename, NULL);
    snprintf(folder, sizeof(folder), "%s", s);
    (*env)->ReleaseStringUTFChars(env, filename, s);
    quality = q;
    orientation = rotation;
    square = sq;
    pthread_mutex_unlock(&lock);
    return 0;
}

/* NV21 to ARGB with the fixed-point arithmetic of CameraActivity.decodeYUV420SP */
static void decode_nv21(uint32_t *rgb, const unsigned char *yuv, int width, int height)
{
    int frame_size = width * height, yp = 0;
    for (int j = 0; j < height; j++) {
        int uvp = frame_size + (j >> 1) * width, u = 0, v = 0;
        for (int i = 0; i < width; i++, yp++) {
            int y = yuv[yp];
            if (y < 16) y = 16;
            if ((i & 1) == 0) {
                v = yuv[uvp++] - 128;
                u = yuv[uvp++] - 128;
            }
            int y1192 = 1192 * (y - 16);
            int r = y1192 + 1634 * v, g = y1192 - 833 * v - 400 * u, b = y1192 + 2066 * u;
            if (r < 0) r = 0; else if (r > 262143) r = 262143;
            if (g < 0) g = 0; else if (g > 262143) g = 262143;
            if (b < 0) b = 0; else if (b > 262143) b = 262143;
            rgb[yp] = 0xff000000u | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
        }
    }
}

JNIEXPORT jint JNICALL FN(invokeAddFrame)(JNIEnv *env, jclass cls, jbyteArray buf, jint width, jint height)
{
    if (width <= 0 || height <= 0 || (*env)->GetArrayLength(env, buf) < width * height * 3 / 2)
        return -1;
    uint32_t *px = malloc(sizeof(uint32_t) * width * height);
    jbyte *yuv = (*env)->GetByteArrayElements(env, buf, NULL);
    decode_nv21(px, (const unsigned char *)yuv, width, height);
    (*env)->ReleaseByteArrayElements(env, buf, yuv, JNI_ABORT);
    pthread_mutex_lock(&lock);
    add_frame(px, width, height, orientation);
    int n = count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL FN(invokeAddBitmap)(JNIEnv *env, jclass cls, jobject bmp)
{
    int w, h;
    uint32_t *px = bmp_get(env, bmp, &w, &h);
    if (px == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    add_frame(px, w, h, orientation);
    int n = count;
    pthread_mutex_unlock(&lock);
    return n;
}

/* Writes every frame as folder + "capture-<i>.jpg" */
JNIEXPORT jint JNICALL FN(invokeFinish)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jclass fos_class = (*env)->FindClass(env, "java/io/FileOutputStream");
    jmethodID fos_init = (*env)->GetMethodID(env, fos_class, "<init>", "(Ljava/lang/String;)V");
    jmethodID fos_close = (*env)->GetMethodID(env, fos_class, "close", "()V");
    jclass format_class = (*env)->FindClass(env, "android/graphics/Bitmap$CompressFormat");
    jobject jpeg = (*env)->GetStaticObjectField(env, format_class,
        (*env)->GetStaticFieldID(env, format_class, "JPEG", "Landroid/graphics/Bitmap$CompressFormat;"));
    jclass bcls = bitmap_class(env);
    jmethodID compress = (*env)->GetMethodID(env, bcls, "compress",
        "(Landroid/graphics/Bitmap$CompressFormat;ILjava/io/OutputStream;)Z");
    jmethodID recycle = (*env)->GetMethodID(env, bcls, "recycle", "()V");
    for (int i = 0; i < count; i++) {
        char path[1100];
        snprintf(path, sizeof(path), "%scapture-%d.jpg", folder, i);
        jstring jpath = (*env)->NewStringUTF(env, path);
        jobject fos = (*env)->NewObject(env, fos_class, fos_init, jpath);
        (*env)->DeleteLocalRef(env, jpath);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionClear(env);
            continue;
        }
        jobject bmp = bmp_new(env, frame_w, frame_h);
        bmp_set(env, bmp, frames[i], frame_w, frame_h);
        (*env)->CallBooleanMethod(env, bmp, compress, jpeg, quality, fos);
        (*env)->CallVoidMethod(env, fos, fos_close);
        (*env)->CallVoidMethod(env, bmp, recycle);
        if ((*env)->ExceptionCheck(env))
            (*env)->ExceptionClear(env);
        (*env)->DeleteLocalRef(env, bmp);
        (*env)->DeleteLocalRef(env, fos);
    }
    (*env)->DeleteLocalRef(env, jpeg);
    (*env)->DeleteLocalRef(env, format_class);
    (*env)->DeleteLocalRef(env, fos_class);
    (*env)->DeleteLocalRef(env, bcls);
    int n = count;
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL FN(invokeGetNumberOfFrames)(JNIEnv *env, jclass cls)
{
    return count;
}

JNIEXPORT jint JNICALL FN(invokeGetFrameWidth)(JNIEnv *env, jclass cls)
{
    return frame_w;
}

JNIEXPORT jint JNICALL FN(invokeGetFrameHeight)(JNIEnv *env, jclass cls)
{
    return frame_h;
}

/* ---- Playback ---- */

/* The frames stay in memory as captured, so they are ready as they are */
JNIEXPORT jint JNICALL FN(invokeGetFramePrepare)(JNIEnv *env, jclass cls)
{
    return count;
}

JNIEXPORT jint JNICALL FN(invokeGetFrameFree)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    free_frames();
    pthread_mutex_unlock(&lock);
    return 0;
}

/* Frame index with effect mode, scaled to bmp's size: 0, or -1 for a bad index */
JNIEXPORT jint JNICALL FN(invokeGetFrame)(JNIEnv *env, jclass cls, jint index, jobject bmp, jint mode)
{
    int ret = -1;
    pthread_mutex_lock(&lock);
    if (index >= 0 && index < count && bmp != NULL) {
        int w = call_int(env, bmp, "getWidth"), h = call_int(env, bmp, "getHeight");
        if (w > 0 && h > 0) {
            uint32_t *px = scale(frames[index], frame_w, frame_h, w, h);
            apply_effect(px, w * h, mode);
            bmp_set(env, bmp, px, w, h);
            free(px);
            ret = 0;
        }
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

/* ---- GIF export ---- */

static void put16(int v)
{
    fputc(v & 0xff, gif);
    fputc((v >> 8) & 0xff, gif);
}

/* LZW output: codes packed from the low bit, in sub-blocks of up to 255 bytes */
static unsigned char block[255];
static int block_size, bit_buffer, bit_count, code_size, next_code;

static void put_byte(int b)
{
    block[block_size++] = (unsigned char)b;
    if (block_size == 255) {
        fputc(block_size, gif);
        fwrite(block, 1, block_size, gif);
        block_size = 0;
    }
}

/* Writes a code, then widens the codes once the table has outgrown them */
static void emit(int code)
{
    bit_buffer |= code << bit_count;
    bit_count += code_size;
    while (bit_count >= 8) {
        put_byte(bit_buffer & 0xff);
        bit_buffer >>= 8;
        bit_count -= 8;
    }
    if (next_code >= (1 << code_size) && code_size < 12)
        code_size++;
}

#define HASH_SIZE 5003

static void write_lzw(const unsigned char *idx, int n)
{
    static int table[HASH_SIZE], codes[HASH_SIZE];
    const int clear = 256, end = 257;
    block_size = bit_buffer = bit_count = 0;
    code_size = 9;
    next_code = 258;
    memset(table, 0xff, sizeof(table));
    fputc(8, gif);
    emit(clear);
    int prefix = idx[0];
    for (int i = 1; i < n; i++) {
        int key = prefix << 8 | idx[i], h = key % HASH_SIZE;
        while (table[h] != -1 && table[h] != key)
            h = (h + 1) % HASH_SIZE;
        if (table[h] == key) {
            prefix = codes[h];
            continue;
        }
        emit(prefix);
        if (next_code < 4096) {
            table[h] = key;
            codes[h] = next_code++;
        } else {
            emit(clear);
            memset(table, 0xff, sizeof(table));
            code_size = 9;
            next_code = 258;
        }
        prefix = idx[i];
    }
    emit(prefix);
    emit(end);
    if (bit_count > 0)
        put_byte(bit_buffer & 0xff);
    if (block_size > 0) {
        fputc(block_size, gif);
        fwrite(block, 1, block_size, gif);
    }
    fputc(0, gif);
}

/* Quantization by median cut: colours are binned to 5 bits a channel, the bins are split into at
   most 256 boxes, each time cutting the box with the widest channel at its pixel median, and each
   box's average colour is its palette entry */
static unsigned int bin_count[32768];
static unsigned long long bin_sum[32768][3];
static int bin_avg[32768][3];
static int sort_channel;

static int by_channel(const void *a, const void *b)
{
    return bin_avg[*(const int *)a][sort_channel] - bin_avg[*(const int *)b][sort_channel];
}

static int bin_of(uint32_t p)
{
    return ((p >> 19) & 0x1f) << 10 | ((p >> 11) & 0x1f) << 5 | ((p >> 3) & 0x1f);
}

static void write_gif_frame(const uint32_t *px, int w, int h)
{
    int n = w * h, used = 0, boxes = 1;
    static int bins[32768], map[32768], box_start[257];
    unsigned char palette[768] = {0};
    memset(bin_count, 0, sizeof(bin_count));
    memset(bin_sum, 0, sizeof(bin_sum));
    for (int i = 0; i < n; i++) {
        int k = bin_of(px[i]);
        if (bin_count[k]++ == 0)
            bins[used++] = k;
        for (int c = 0; c < 3; c++)
            bin_sum[k][c] += (px[i] >> (16 - 8 * c)) & 0xff;
    }
    for (int j = 0; j < used; j++)
        for (int c = 0; c < 3; c++)
            bin_avg[bins[j]][c] = bin_sum[bins[j]][c] / bin_count[bins[j]];
    /* box b holds bins[box_start[b] .. box_start[b + 1]) */
    box_start[0] = 0;
    box_start[1] = used;
    while (boxes < 256) {
        int best = -1, best_range = 0, best_channel = 0;
        for (int b = 0; b < boxes; b++)
            for (int c = 0; c < 3; c++) {
                int lo = 255, hi = 0;
                for (int j = box_start[b]; j < box_start[b + 1]; j++) {
                    int v = bin_avg[bins[j]][c];
                    if (v < lo) lo = v;
                    if (v > hi) hi = v;
                }
                if (hi - lo > best_range) {
                    best_range = hi - lo;
                    best = b;
                    best_channel = c;
                }
            }
        if (best < 0)
            break;
        int first = box_start[best], last = box_start[best + 1];
        unsigned long long total = 0, half = 0;
        sort_channel = best_channel;
        qsort(bins + first, last - first, sizeof(int), by_channel);
        for (int j = first; j < last; j++)
            total += bin_count[bins[j]];
        int cut = first + 1;
        for (int j = first; j < last - 1; j++) {
            half += bin_count[bins[j]];
            cut = j + 1;
            if (half * 2 >= total)
                break;
        }
        memmove(box_start + best + 2, box_start + best + 1, sizeof(int) * (boxes - best));
        box_start[best + 1] = cut;
        boxes++;
    }
    for (int b = 0; b < boxes && used > 0; b++) {
        unsigned long long sum[3] = {0, 0, 0}, pixels = 0;
        for (int j = box_start[b]; j < box_start[b + 1]; j++) {
            int k = bins[j];
            map[k] = b;
            pixels += bin_count[k];
            for (int c = 0; c < 3; c++)
                sum[c] += bin_sum[k][c];
        }
        for (int c = 0; c < 3; c++)
            palette[b * 3 + c] = sum[c] / pixels;
    }
    unsigned char *idx = malloc(n);
    for (int i = 0; i < n; i++)
        idx[i] = map[bin_of(px[i])];
    /* graphic control extension: the delay, frames left in place */
    fputc(0x21, gif); fputc(0xf9, gif); fputc(4, gif); fputc(0x04, gif);
    put16(gif_delay);
    fputc(0, gif); fputc(0, gif);
    /* image descriptor with a local 256-colour table */
    fputc(0x2c, gif);
    put16(0); put16(0); put16(w); put16(h);
    fputc(0x87, gif);
    fwrite(palette, 1, sizeof(palette), gif);
    write_lzw(idx, n);
    free(idx);
}

static void out_size(int highres, int *w, int *h)
{
    *w = highres ? frame_w : frame_w / 2;
    *h = highres ? frame_h : frame_h / 2;
    if (*w < 1) *w = 1;
    if (*h < 1) *h = 1;
}

/* Frame pos at output size with the effect */
static uint32_t *export_frame(int pos, int effect, int highres, int *w, int *h)
{
    out_size(highres, w, h);
    uint32_t *px = scale(frames[pos], frame_w, frame_h, *w, *h);
    apply_effect(px, *w * *h, effect);
    return px;
}

JNIEXPORT jint JNICALL FN(invokeGifCreateStart)(JNIEnv *env, jclass cls, jstring filename, jint q, jint delay,
    jint effect, jobject wm, jint highres, jint direction)
{
    pthread_mutex_lock(&lock);
    int n = 0;
    if (gif != NULL)
        fclose(gif);
    gif = NULL;
    if (count > 0) {
        const char *s = (*env)->GetStringUTFChars(env, filename, NULL);
        gif = fopen(s, "wb");
        (*env)->ReleaseStringUTFChars(env, filename, s);
    }
    if (gif != NULL) {
        out_size(highres, &gif_w, &gif_h);
        gif_delay = delay;
        fwrite("GIF89a", 1, 6, gif);
        put16(gif_w); put16(gif_h);
        fputc(0, gif); fputc(0, gif); fputc(0, gif);
        /* looping extension: loop for ever */
        fwrite("\x21\xff\x0bNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, gif);
        n = count;
    }
    pthread_mutex_unlock(&lock);
    return n;
}

JNIEXPORT jint JNICALL FN(invokeGifCreateStep)(JNIEnv *env, jclass cls, jint i, jint effect, jobject wm,
    jint highres, jint direction)
{
    int pos = direction == 1 ? count - i - 1 : i, w, h, ww, wh;
    if (gif == NULL || pos < 0 || pos >= count)
        return -1;
    uint32_t *mark = wm != NULL ? bmp_get(env, wm, &ww, &wh) : NULL;
    pthread_mutex_lock(&lock);
    uint32_t *px = export_frame(pos, effect, highres, &w, &h);
    for (int y = 0; mark != NULL && y < wh; y++)
        for (int x = 0; x < ww; x++) {
            int dx = w - ww + x, dy = h - wh + y;
            if (dx < 0 || dy < 0)
                continue;
            uint32_t s = mark[y * ww + x], d = px[dy * w + dx];
            int a = s >> 24, out = 0xff000000;
            for (int shift = 0; shift < 24; shift += 8)
                out |= ((((s >> shift) & 0xff) * a + ((d >> shift) & 0xff) * (255 - a)) / 255) << shift;
            px[dy * w + dx] = out;
        }
    write_gif_frame(px, w, h);
    pthread_mutex_unlock(&lock);
    free(px);
    free(mark);
    return 0;
}

JNIEXPORT jobject JNICALL FN(invokeGifCreateGet)(JNIEnv *env, jclass cls, jint pos, jint effect, jint highres)
{
    int w, h;
    if (pos < 0 || pos >= count)
        return NULL;
    pthread_mutex_lock(&lock);
    uint32_t *px = export_frame(pos, effect, highres, &w, &h);
    pthread_mutex_unlock(&lock);
    jobject bmp = bmp_new(env, w, h);
    bmp_set(env, bmp, px, w, h);
    free(px);
    return bmp;
}

JNIEXPORT jint JNICALL FN(invokeGifCreateStep2)(JNIEnv *env, jclass cls, jint i, jobject bmp)
{
    int w, h;
    uint32_t *px = gif != NULL ? bmp_get(env, bmp, &w, &h) : NULL;
    if (px == NULL)
        return -1;
    pthread_mutex_lock(&lock);
    if (w != gif_w || h != gif_h) {
        uint32_t *fit = scale(px, w, h, gif_w, gif_h);
        free(px);
        px = fit;
    }
    write_gif_frame(px, gif_w, gif_h);
    pthread_mutex_unlock(&lock);
    free(px);
    return 0;
}

JNIEXPORT jint JNICALL FN(invokeGifCreateFinish)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    if (gif != NULL) {
        fputc(0x3b, gif);
        fclose(gif);
        gif = NULL;
    }
    pthread_mutex_unlock(&lock);
    return 0;
}
