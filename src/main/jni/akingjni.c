/*
 * akingjni: the frame work behind CollationGameView's native methods.
 *
 * Preview frames are NV21 (previewWidth x previewHeight). They are queued in a ring of slots by
 * the camera callback (the factory) and taken out by the consumer threads, which either keep the
 * brighter of base and frame per channel (light trace) or add the frame, weighted by the aperture,
 * to a sum that is later divided by the number of frames (exposure).
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define JNI_NAME(name) Java_com_dalvatix_CollationGameView_##name

/* One lock for the ring and the working images: a slot is claimed and mixed under it. */
static pthread_mutex_t frameLock = PTHREAD_MUTEX_INITIALIZER;

static unsigned char *ring;
static int ringCount;
static int slotSize;
static volatile int factoryIndex;
static volatile int consumerIndex;

static int width;
static int height;
static unsigned char *lightBase; /* light-trace result, RGB per pixel */
static float *expSum;            /* exposure: weighted sum, RGB per pixel */
static int expFrames;
static unsigned char *yuv444;    /* resolution preview: Y, U, V per pixel */
static unsigned char *rowRgb;    /* one decoded frame row, for the mixes */

/* f5.6 (index 5) weighs 1; each index is one stop: x2 toward f1, /2 toward f32 */
static float apertureWeight = 1.0f;

static inline int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* BT.601 full-range YUV to RGB */
static inline void yuvToRgb(int y, int u, int v, unsigned char *rgb)
{
    u -= 128;
    v -= 128;
    rgb[0] = (unsigned char) clamp255(y + ((359 * v) >> 8));
    rgb[1] = (unsigned char) clamp255(y - ((88 * u + 183 * v) >> 8));
    rgb[2] = (unsigned char) clamp255(y + ((454 * u) >> 8));
}

/* Decodes row y of an NV21 frame into RGB triples. */
static void decodeRow(const unsigned char *frame, int y, unsigned char *rgb)
{
    const unsigned char *luma = frame + (size_t) y * width;
    const unsigned char *vu = frame + (size_t) width * height + (size_t) (y / 2) * width;
    for (int x = 0; x < width; x++) {
        int c = x & ~1;
        yuvToRgb(luma[x], vu[c + 1], vu[c], rgb + x * 3);
    }
}

static unsigned char *slot(int index)
{
    return ring + (size_t) index * slotSize;
}

static int pixelCount(void)
{
    return width * height;
}

static void freeBuffers(void)
{
    free(lightBase);
    free(expSum);
    free(yuv444);
    free(rowRgb);
    lightBase = NULL;
    expSum = NULL;
    yuv444 = NULL;
    rowRgb = NULL;
    width = height = 0;
}

static int allocBuffers(int w, int h)
{
    size_t n = (size_t) w * h * 3;
    freeBuffers();
    lightBase = calloc(n, 1);
    expSum = calloc(n, sizeof(float));
    yuv444 = calloc(n, 1);
    rowRgb = malloc((size_t) w * 3);
    if (!lightBase || !expSum || !yuv444 || !rowRgb) {
        freeBuffers();
        return 0;
    }
    width = w;
    height = h;
    expFrames = 0;
    return 1;
}

static void freeRing(void)
{
    free(ring);
    ring = NULL;
    ringCount = 0;
    slotSize = 0;
    factoryIndex = consumerIndex = 0;
}

static int allocRing(int count, int size)
{
    freeRing();
    if (count <= 0 || size <= 0)
        return 0;
    ring = malloc((size_t) count * size);
    if (!ring)
        return 0;
    ringCount = count;
    slotSize = size;
    return count;
}

static int frameReady(void)
{
    return ring && lightBase && slotSize >= pixelCount() * 3 / 2;
}

/* ---- the ring of frames ---- */

JNIEXPORT jint JNICALL JNI_NAME(InitMem)(JNIEnv *env, jobject obj, jint count, jint size)
{
    pthread_mutex_lock(&frameLock);
    int result = allocRing(count, size);
    pthread_mutex_unlock(&frameLock);
    return result;
}

JNIEXPORT void JNICALL JNI_NAME(ReDimMem)(JNIEnv *env, jobject obj, jint count, jint size)
{
    JNI_NAME(InitMem)(env, obj, count, size);
}

JNIEXPORT void JNICALL JNI_NAME(GoFreeMem)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&frameLock);
    freeRing();
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT jint JNICALL JNI_NAME(AddtoMem)(JNIEnv *env, jobject obj, jbyteArray data)
{
    pthread_mutex_lock(&frameLock);
    int index = factoryIndex;
    if (ring) {
        jsize length = (*env)->GetArrayLength(env, data);
        (*env)->GetByteArrayRegion(env, data, 0, length < slotSize ? length : slotSize,
                                   (jbyte *) slot(index));
        factoryIndex = (index + 1) % ringCount;
    }
    pthread_mutex_unlock(&frameLock);
    return index;
}

JNIEXPORT void JNICALL JNI_NAME(SetFactoryIndex)(JNIEnv *env, jobject obj, jint index)
{
    factoryIndex = index;
}

JNIEXPORT void JNICALL JNI_NAME(SetConsumerIndex)(JNIEnv *env, jobject obj, jint index)
{
    consumerIndex = index;
}

JNIEXPORT jint JNICALL JNI_NAME(GetFactoryIndex)(JNIEnv *env, jobject obj)
{
    return factoryIndex;
}

JNIEXPORT jint JNICALL JNI_NAME(GetConsumerIndex)(JNIEnv *env, jobject obj)
{
    return consumerIndex;
}

/* ---- working images ---- */

JNIEXPORT jint JNICALL JNI_NAME(InitBuffer)(JNIEnv *env, jobject obj, jint w, jint h)
{
    pthread_mutex_lock(&frameLock);
    int result = allocBuffers(w, h);
    pthread_mutex_unlock(&frameLock);
    return result;
}

JNIEXPORT jint JNICALL JNI_NAME(ReSizeBuffer)(JNIEnv *env, jobject obj, jint w, jint h)
{
    return JNI_NAME(InitBuffer)(env, obj, w, h);
}

JNIEXPORT void JNICALL JNI_NAME(FreeAll)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&frameLock);
    freeRing();
    freeBuffers();
    pthread_mutex_unlock(&frameLock);
}

/* ---- light trace: lighten ---- */

static void decodeToLight(int index)
{
    for (int y = 0; y < height; y++)
        decodeRow(slot(index), y, lightBase + (size_t) y * width * 3);
}

JNIEXPORT void JNICALL JNI_NAME(ConsunerDecToBase)(JNIEnv *env, jobject obj, jint index)
{
    pthread_mutex_lock(&frameLock);
    if (frameReady() && index >= 0 && index < ringCount) {
        decodeToLight(index);
        consumerIndex = (index + 1) % ringCount;
    }
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT void JNICALL JNI_NAME(ConsumerMix)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&frameLock);
    if (frameReady() && consumerIndex != factoryIndex) {
        for (int y = 0; y < height; y++) {
            unsigned char *base = lightBase + (size_t) y * width * 3;
            decodeRow(slot(consumerIndex), y, rowRgb);
            for (int i = 0; i < width * 3; i++)
                if (rowRgb[i] > base[i])
                    base[i] = rowRgb[i];
        }
        consumerIndex = (consumerIndex + 1) % ringCount;
    }
    pthread_mutex_unlock(&frameLock);
}

/* ---- exposure: weighted mean ---- */

static void addToSum(int index, int first)
{
    for (int y = 0; y < height; y++) {
        float *sum = expSum + (size_t) y * width * 3;
        decodeRow(slot(index), y, rowRgb);
        for (int i = 0; i < width * 3; i++)
            sum[i] = (first ? 0 : sum[i]) + rowRgb[i] * apertureWeight;
    }
    expFrames = first ? 1 : expFrames + 1;
    consumerIndex = (index + 1) % ringCount;
}

JNIEXPORT void JNICALL JNI_NAME(ExpConsunerDecToBase)(JNIEnv *env, jobject obj, jint index)
{
    pthread_mutex_lock(&frameLock);
    if (frameReady() && index >= 0 && index < ringCount)
        addToSum(index, 1);
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT void JNICALL JNI_NAME(ExpConsumerMix)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&frameLock);
    if (frameReady() && consumerIndex != factoryIndex)
        addToSum(consumerIndex, 0);
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT void JNICALL JNI_NAME(SetAperture)(JNIEnv *env, jobject obj, jint index)
{
    float weight = 1.0f;
    for (int i = index; i < 5; i++)
        weight *= 2.0f;
    for (int i = 5; i < index; i++)
        weight /= 2.0f;
    apertureWeight = weight;
}

JNIEXPORT void JNICALL JNI_NAME(LightBufferToExpBuffer)(JNIEnv *env, jobject obj)
{
    pthread_mutex_lock(&frameLock);
    if (lightBase) {
        for (int i = 0; i < pixelCount() * 3; i++)
            expSum[i] = lightBase[i];
        expFrames = 1;
    }
    pthread_mutex_unlock(&frameLock);
}

/* ---- results as ARGB ---- */

static inline jint argb(int r, int g, int b)
{
    return (jint) (0xFF000000u | (clamp255(r) << 16) | (clamp255(g) << 8) | clamp255(b));
}

/* Exposure result, rows rowFrom..rowTo of the frame, at half size (step 2) or full size (step 1). */
static void expToArgb(JNIEnv *env, jintArray out, int rowFrom, int rowTo, int step, float gain)
{
    pthread_mutex_lock(&frameLock);
    int outWidth = width / step;
    jsize length = (*env)->GetArrayLength(env, out);
    jint *pixels = (*env)->GetIntArrayElements(env, out, NULL);
    if (pixels && expSum) {
        float scale = gain / (expFrames > 0 ? expFrames : 1) / (step * step);
        if (rowFrom < 0)
            rowFrom = 0;
        if (rowTo > height)
            rowTo = height;
        for (int y = rowFrom / step; y < rowTo / step; y++) {
            if ((y + 1) * outWidth > length)
                break;
            for (int x = 0; x < outWidth; x++) {
                float c[3] = {0, 0, 0};
                for (int dy = 0; dy < step; dy++)
                    for (int dx = 0; dx < step; dx++) {
                        const float *p = expSum + ((size_t) (y * step + dy) * width + x * step + dx) * 3;
                        c[0] += p[0];
                        c[1] += p[1];
                        c[2] += p[2];
                    }
                pixels[y * outWidth + x] = argb((int) (c[0] * scale), (int) (c[1] * scale), (int) (c[2] * scale));
            }
        }
    }
    if (pixels)
        (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT void JNICALL JNI_NAME(ExpHelfToRGBMulitThread)(JNIEnv *env, jobject obj, jintArray out, jint offset, jint h)
{
    expToArgb(env, out, offset, h, 2, 1.0f);
}

JNIEXPORT void JNICALL JNI_NAME(ExpHelfToRGBMulitThreadAndTurn)(JNIEnv *env, jobject obj, jintArray out, jint offset, jint h, jfloat factor)
{
    expToArgb(env, out, offset, h, 2, 1.0f + factor);
}

JNIEXPORT void JNICALL JNI_NAME(ExpBufferToRGBAndTurn)(JNIEnv *env, jobject obj, jintArray out, jfloat factor)
{
    expToArgb(env, out, 0, height, 1, 1.0f + factor);
}

/* The light-trace base at half size, each pixel the mean of a 2x2 block. */
JNIEXPORT void JNICALL JNI_NAME(SmallBufferToRGB)(JNIEnv *env, jobject obj, jintArray out)
{
    pthread_mutex_lock(&frameLock);
    int outWidth = width / 2;
    jsize length = (*env)->GetArrayLength(env, out);
    jint *pixels = (*env)->GetIntArrayElements(env, out, NULL);
    if (pixels && lightBase) {
        for (int y = 0; y < height / 2 && (y + 1) * outWidth <= length; y++) {
            const unsigned char *top = lightBase + (size_t) y * 2 * width * 3;
            const unsigned char *bottom = top + (size_t) width * 3;
            for (int x = 0; x < outWidth; x++) {
                int c[3];
                for (int k = 0; k < 3; k++)
                    c[k] = (top[x * 6 + k] + top[x * 6 + 3 + k] + bottom[x * 6 + k] + bottom[x * 6 + 3 + k]) / 4;
                pixels[y * outWidth + x] = argb(c[0], c[1], c[2]);
            }
        }
    }
    if (pixels)
        (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
    pthread_mutex_unlock(&frameLock);
}

/* ---- resolution preview ---- */

JNIEXPORT void JNICALL JNI_NAME(Dec2BufferYUV444)(JNIEnv *env, jobject obj, jbyteArray data)
{
    pthread_mutex_lock(&frameLock);
    size_t frameBytes = (size_t) pixelCount() * 3 / 2;
    if (yuv444 && (size_t) (*env)->GetArrayLength(env, data) >= frameBytes) {
        jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
        if (frame) {
            const unsigned char *f = (const unsigned char *) frame;
            for (int y = 0; y < height; y++) {
                const unsigned char *vu = f + (size_t) pixelCount() + (size_t) (y / 2) * width;
                for (int x = 0; x < width; x++) {
                    unsigned char *p = yuv444 + ((size_t) y * width + x) * 3;
                    p[0] = f[(size_t) y * width + x];
                    p[1] = vu[(x & ~1) + 1];
                    p[2] = vu[x & ~1];
                }
            }
            (*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
        }
    }
    pthread_mutex_unlock(&frameLock);
}

JNIEXPORT void JNICALL JNI_NAME(PreviceBufferToRGB)(JNIEnv *env, jobject obj, jintArray out)
{
    pthread_mutex_lock(&frameLock);
    jsize length = (*env)->GetArrayLength(env, out);
    jint *pixels = (*env)->GetIntArrayElements(env, out, NULL);
    if (pixels && yuv444) {
        int n = pixelCount() < length ? pixelCount() : length;
        for (int i = 0; i < n; i++) {
            unsigned char rgb[3];
            yuvToRgb(yuv444[i * 3], yuv444[i * 3 + 1], yuv444[i * 3 + 2], rgb);
            pixels[i] = argb(rgb[0], rgb[1], rgb[2]);
        }
    }
    if (pixels)
        (*env)->ReleaseIntArrayElements(env, out, pixels, 0);
    pthread_mutex_unlock(&frameLock);
}

/* ---- saving: the view's own save methods ---- */

static void callBack(JNIEnv *env, jobject obj, const char *name)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jmethodID method = (*env)->GetMethodID(env, cls, name, "()V");
    if (method)
        (*env)->CallVoidMethod(env, obj, method);
}

JNIEXPORT void JNICALL JNI_NAME(SaveSmall)(JNIEnv *env, jobject obj)
{
    callBack(env, obj, "saveWatermarkedPicture");
}

JNIEXPORT void JNICALL JNI_NAME(SaveFull)(JNIEnv *env, jobject obj)
{
    callBack(env, obj, "saveCurrentPicture");
}

/* ---- the full-version licence ----
 * GetLock is 1 after the store reported the full version bought (IB) for the signature and
 * device given since, or when IL was given the licence OC handed out for this signature and
 * device. OC hands a licence out only while unlocked.
 */

#define FIELD_MAX 4096
#define LICENCE_LENGTH 32

static const char FULL_VERSION[] = "868cbbdc02b26ad0c643391ee4ed5df4";

typedef struct {
    char bytes[FIELD_MAX];
    int length;
} Field;

static Field signatureText;
static Field deviceId;
static Field licenceGiven;
static int bought;

static void copyField(JNIEnv *env, jbyteArray data, jint len, Field *field)
{
    jsize length = data ? (*env)->GetArrayLength(env, data) : 0;
    if (len < length)
        length = len < 0 ? 0 : len;
    if (length > FIELD_MAX)
        length = FIELD_MAX;
    if (length > 0)
        (*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *) field->bytes);
    field->length = length;
}

static uint64_t fnv1a(uint64_t hash, const char *bytes, int length)
{
    for (int i = 0; i < length; i++) {
        hash ^= (unsigned char) bytes[i];
        hash *= 0x100000001b3ULL;
    }
    return hash;
}

/* The licence for this signature and device, as hex text. */
static void expectedLicence(char out[LICENCE_LENGTH])
{
    static const char hex[] = "0123456789abcdef";
    uint64_t hashes[2] = {0xcbf29ce484222325ULL, 0x84222325cbf29ce4ULL};
    for (int k = 0; k < 2; k++) {
        hashes[k] = fnv1a(hashes[k], signatureText.bytes, signatureText.length);
        hashes[k] = fnv1a(hashes[k], "|", 1);
        hashes[k] = fnv1a(hashes[k], deviceId.bytes, deviceId.length);
        hashes[k] = fnv1a(hashes[k], "|", 1);
        hashes[k] = fnv1a(hashes[k], FULL_VERSION, sizeof(FULL_VERSION) - 1);
        for (int i = 0; i < 16; i++)
            out[k * 16 + i] = hex[(hashes[k] >> (60 - 4 * i)) & 0xF];
    }
}

static int unlocked(void)
{
    char expected[LICENCE_LENGTH];
    if (bought)
        return 1;
    expectedLicence(expected);
    return licenceGiven.length == LICENCE_LENGTH
           && memcmp(licenceGiven.bytes, expected, LICENCE_LENGTH) == 0;
}

JNIEXPORT void JNICALL JNI_NAME(IIS)(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
    copyField(env, data, len, &signatureText);
    bought = 0;
}

JNIEXPORT void JNICALL JNI_NAME(IM)(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
    copyField(env, data, len, &deviceId);
    bought = 0;
}

JNIEXPORT void JNICALL JNI_NAME(IL)(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
    copyField(env, data, len, &licenceGiven);
}

JNIEXPORT void JNICALL JNI_NAME(IB)(JNIEnv *env, jobject obj, jbyteArray data, jint len)
{
    Field product;
    copyField(env, data, len, &product);
    if (product.length == (int) sizeof(FULL_VERSION) - 1
        && memcmp(product.bytes, FULL_VERSION, product.length) == 0)
        bought = 1;
}

JNIEXPORT jint JNICALL JNI_NAME(GetLock)(JNIEnv *env, jobject obj)
{
    return unlocked();
}

JNIEXPORT jbyteArray JNICALL JNI_NAME(OC)(JNIEnv *env, jobject obj)
{
    char expected[LICENCE_LENGTH];
    const char *bytes = licenceGiven.bytes;
    int length = licenceGiven.length;
    if (unlocked()) {
        expectedLicence(expected);
        bytes = expected;
        length = LICENCE_LENGTH;
    }
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result)
        (*env)->SetByteArrayRegion(env, result, 0, length, (const jbyte *) bytes);
    return result;
}
