/*
 * Stand-in for the native library libwhitenoise (NativeAudio, UtilsJNI, GeneratorNative,
 * RecorderActivity.nativeLoop).
 *
 * The real audio output is a device, so the mixer here plays nothing: it keeps the state that the Java
 * side sets and reads back (sounds added with their parameters, playing, stream time advanced by animate,
 * fade and cross-fade factors moving to their targets, effects). The generator is the project's own logic
 * and is done for real: generateNoise and generateTone write a .wnd sound file (the format read by
 * com.zenvira.whitenoise.common.WhiteNoiseData) that the generator then installs.
 * So is the recorder's nativeLoop, which makes the recording into a looping .wnd sound.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_STREAMS 16
#define MAX_EFFECTS 16

typedef struct {
    int used;
    char path[1024];
    long offset, length;
    double time, duration;
    float volume, pitch, x, y, speed, radius;
    int mode, playing;
} Stream;

static Stream sounds[MAX_STREAMS];
static Stream effects[MAX_EFFECTS];
static int soundCount;
static int created, playing;
static float volume = 1.0f, balance, pitch = 1.0f, effectVolume = 1.0f;
static float fadeFactor = 1.0f, targetFade = 1.0f, fadeRate;
static float crossFade = 1.0f, targetCrossFade = 1.0f, crossFadeRate;
static int mono, decodeCaching, bufferFactor, defaultBufferSize, maxBufferSize, outputFrames, sampleRate, threaded;
static jobject appContext;
static char cachePath[1024];
static long long cacheFreeSpace;

static uint32_t readLE(const unsigned char *b) {
    return b[0] | (b[1] << 8) | (b[2] << 16) | ((uint32_t) b[3] << 24);
}

/* Duration of the first sound of a .wnd pack found at the offset of a file; 0 when it is not one. */
static double wndDuration(const char *path, long offset) {
    unsigned char h[48];
    FILE *f = fopen(path, "rb");
    double duration = 0;
    if (!f) return 0;
    if (fseek(f, offset, SEEK_SET) == 0 && fread(h, 1, sizeof h, f) == sizeof h && memcmp(h, "wnd", 3) == 0
            && readLE(h + 8) > 0) {
        uint32_t bits = readLE(h + 24), channels = readLE(h + 28), rate = readLE(h + 32), size = readLE(h + 44);
        if (bits && channels && rate) duration = (double) size / channels / (bits / 8) / rate;
    }
    fclose(f);
    return duration;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t max) {
    const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    out[0] = 0;
    if (c) {
        strncpy(out, c, max - 1);
        out[max - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
}

static float approach(float value, float target, float step) {
    if (value < target) return value + step > target ? target : value + step;
    return value - step < target ? target : value - step;
}

#define NA(ret, name) JNIEXPORT ret JNICALL Java_com_zenvira_whitenoise_library_audio_NativeAudio_##name

NA(void, animate)(JNIEnv *env, jclass c, jfloat step) {
    /* Rates are given per frame of 1/30 s. */
    float frames = step / (1.0f / 30.0f);
    fadeFactor = approach(fadeFactor, targetFade, fadeRate * frames);
    crossFade = approach(crossFade, targetCrossFade, crossFadeRate * frames);
    for (int i = 0; playing && i < soundCount; i++) {
        sounds[i].time += step;
        if (sounds[i].duration > 0) sounds[i].time = fmod(sounds[i].time, sounds[i].duration);
    }
    for (int i = 0; i < MAX_EFFECTS; i++) {
        if (!effects[i].playing) continue;
        effects[i].time += step;
        if (effects[i].duration > 0 && effects[i].time >= effects[i].duration) effects[i].playing = 0;
    }
}

NA(void, createEngine)(JNIEnv *env, jclass c) { created = 1; }
NA(jdouble, getCurrentTime)(JNIEnv *env, jclass c, jint i) { return i >= 0 && i < soundCount ? sounds[i].time : 0; }
NA(jdouble, getDuration)(JNIEnv *env, jclass c, jint i) { return i >= 0 && i < soundCount ? sounds[i].duration : 0; }
NA(jfloat, getStreamCurrentX)(JNIEnv *env, jclass c, jint i) { return i >= 0 && i < soundCount ? sounds[i].x : 0; }
NA(jfloat, getStreamCurrentY)(JNIEnv *env, jclass c, jint i) { return i >= 0 && i < soundCount ? sounds[i].y : 0; }
NA(jfloat, getEffectVolume)(JNIEnv *env, jclass c) { return effectVolume; }
NA(jfloat, getFadeFactor)(JNIEnv *env, jclass c) { return fadeFactor; }
NA(jfloat, getScaledVolume)(JNIEnv *env, jclass c) { return playing ? volume * fadeFactor : 0; }
NA(jfloat, getVolume)(JNIEnv *env, jclass c) { return volume; }
NA(jboolean, isEffectPlaying)(JNIEnv *env, jclass c, jint i) { return i >= 0 && i < MAX_EFFECTS && effects[i].playing; }
NA(jboolean, isPlaying)(JNIEnv *env, jclass c) { return playing; }
NA(jboolean, play)(JNIEnv *env, jclass c) { playing = created && soundCount > 0; return playing; }

NA(jboolean, playEffect)(JNIEnv *env, jclass c, jint i) {
    if (!created || i < 0 || i >= MAX_EFFECTS || !effects[i].used) return JNI_FALSE;
    effects[i].time = 0;
    effects[i].playing = 1;
    return JNI_TRUE;
}

NA(void, setBalance)(JNIEnv *env, jclass c, jfloat v) { balance = v; }
NA(void, setBufferFactor)(JNIEnv *env, jclass c, jint v) { bufferFactor = v; }
NA(void, setDecodeCaching)(JNIEnv *env, jclass c, jboolean v) { decodeCaching = v; }
NA(void, setDefaultBufferSize)(JNIEnv *env, jclass c, jint v) { defaultBufferSize = v; }
NA(void, setEffectVolume)(JNIEnv *env, jclass c, jfloat v) { effectVolume = v; }
NA(void, setFadeFactor)(JNIEnv *env, jclass c, jfloat v) { fadeFactor = targetFade = v; fadeRate = 0; }
NA(void, setMaxBufferSize)(JNIEnv *env, jclass c, jint v) { maxBufferSize = v; }
NA(void, setMonoPlayback)(JNIEnv *env, jclass c, jboolean v) { mono = v; }
NA(void, setNativeOutputFrames)(JNIEnv *env, jclass c, jint v) { outputFrames = v; }
NA(void, setNativeSampleRate)(JNIEnv *env, jclass c, jint v) { sampleRate = v; }
NA(void, setPitch)(JNIEnv *env, jclass c, jfloat v) { pitch = v; }
NA(void, setTargetCrossFade)(JNIEnv *env, jclass c, jfloat t, jfloat rate) { targetCrossFade = t; crossFadeRate = rate; }
NA(void, setTargetFadeFactor)(JNIEnv *env, jclass c, jfloat t, jfloat rate) { targetFade = t; fadeRate = rate; }
NA(void, setThreadedPlayback)(JNIEnv *env, jclass c, jint v) { threaded = v; }
NA(void, setVolume)(JNIEnv *env, jclass c, jfloat v) { volume = v; }

NA(void, stop)(JNIEnv *env, jclass c) {
    playing = 0;
    soundCount = 0;
    memset(sounds, 0, sizeof sounds);
}

NA(void, shutdown)(JNIEnv *env, jclass c) {
    Java_com_zenvira_whitenoise_library_audio_NativeAudio_stop(env, c);
    memset(effects, 0, sizeof effects);
    created = 0;
}

NA(jboolean, stopEffects)(JNIEnv *env, jclass c) {
    for (int i = 0; i < MAX_EFFECTS; i++) effects[i].playing = 0;
    return JNI_TRUE;
}

/* A stream for the sound at offset/length in the file at path, at full volume and normal pitch. */
static void loadStream(JNIEnv *env, Stream *s, jstring path, jlong offset, jlong length) {
    memset(s, 0, sizeof *s);
    copyString(env, path, s->path, sizeof s->path);
    s->used = 1;
    s->offset = (long) offset;
    s->length = (long) length;
    s->volume = 1.0f;
    s->pitch = 1.0f;
    s->duration = wndDuration(s->path, s->offset);
}

/* Called as addSound(path, id, number, slot, offset, length): streams are numbered in the order added. */
NA(jboolean, addSound)(JNIEnv *env, jclass c, jstring path, jstring id, jint number, jint slot, jlong offset, jlong length) {
    if (!created || soundCount >= MAX_STREAMS || path == NULL) return JNI_FALSE;
    loadStream(env, &sounds[soundCount], path, offset, length);
    soundCount++;
    return JNI_TRUE;
}

static jboolean applyParams(Stream *s, float vol, float pit, float x, float y, float speed, float radius) {
    if (!s->used) return JNI_FALSE;
    s->volume = vol;
    s->pitch = pit;
    s->x = x;
    s->y = y;
    s->speed = speed;
    s->radius = radius;
    return JNI_TRUE;
}

/* Called as applyEffectParams(slot, volume, pitch, x, y, speed, radius). */
NA(jboolean, applyEffectParams)(JNIEnv *env, jclass c, jint i, jfloat v, jfloat p, jfloat x, jfloat y, jfloat sp, jfloat r) {
    return i >= 0 && i < MAX_EFFECTS ? applyParams(&effects[i], v, p, x, y, sp, r) : JNI_FALSE;
}

/* Called as applySoundParams(streamIndex, volume, pitch, x, y, speed, radius, mode). */
NA(jboolean, applySoundParams)(JNIEnv *env, jclass c, jint i, jfloat v, jfloat p, jfloat x, jfloat y, jfloat sp, jfloat r, jint mode) {
    if (i < 0 || i >= soundCount) return JNI_FALSE;
    sounds[i].mode = mode;
    return applyParams(&sounds[i], v, p, x, y, sp, r);
}

/* Called as loadEffect(path, number, slot, offset, length). */
NA(jboolean, loadEffect)(JNIEnv *env, jclass c, jstring path, jint number, jint slot, jlong offset, jlong length) {
    if (!created || slot < 0 || slot >= MAX_EFFECTS || path == NULL) return JNI_FALSE;
    loadStream(env, &effects[slot], path, offset, length);
    return JNI_TRUE;
}

NA(jfloat, getCrossFadeFactor)(JNIEnv *env, jclass c) { return crossFade; }
NA(jfloat, getTargetCrossFade)(JNIEnv *env, jclass c) { return targetCrossFade; }
NA(jfloat, getTargetFadeFactor)(JNIEnv *env, jclass c) { return targetFade; }
NA(void, setCrossFadeFactor)(JNIEnv *env, jclass c, jfloat v) { crossFade = targetCrossFade = v; crossFadeRate = 0; }

JNIEXPORT void JNICALL Java_com_zenvira_whitenoise_library_UtilsJNI_setNativeContext(JNIEnv *env, jclass c, jobject context) {
    if (appContext) (*env)->DeleteGlobalRef(env, appContext);
    appContext = context ? (*env)->NewGlobalRef(env, context) : NULL;
}

JNIEXPORT void JNICALL Java_com_zenvira_whitenoise_library_UtilsJNI_setGlobalCachePath(JNIEnv *env, jclass c, jstring path, jlong freeSpace) {
    copyString(env, path, cachePath, sizeof cachePath);
    cacheFreeSpace = freeSpace;
}

/* ---- Generator: writes one 16-bit stereo PCM sound as a .wnd pack. ---- */

#define GEN_RATE 44100

static void putLE(unsigned char *b, uint32_t v) {
    b[0] = v; b[1] = v >> 8; b[2] = v >> 16; b[3] = v >> 24;
}

static int writeWnd(const char *path, const float *left, const float *right, int frames) {
    unsigned char header[48];
    uint32_t dataSize = (uint32_t) frames * 4, fileSize = sizeof header + dataSize;
    uint32_t magic = 'w' | ('n' << 8) | ('d' << 16) | ((uint32_t) ' ' << 24);
    uint32_t sounds = 1, flags = 1, version = 2; /* flags 1: WND_FLAGS_EXPORT, the user may share and delete it */
    FILE *f = fopen(path, "wb");
    if (!f) return 0;
    putLE(header, magic);
    putLE(header + 4, version);
    putLE(header + 8, sounds);
    putLE(header + 12, flags);
    putLE(header + 16, magic * fileSize * (sounds + 1) * (flags + 1) * version);
    putLE(header + 20, 1);            /* WND_FORMAT_PCM */
    putLE(header + 24, 16);           /* bits */
    putLE(header + 28, 2);            /* channels */
    putLE(header + 32, GEN_RATE);
    putLE(header + 36, sizeof header); /* offset of the samples */
    putLE(header + 40, dataSize);
    putLE(header + 44, dataSize);
    int ok = fwrite(header, 1, sizeof header, f) == sizeof header;
    for (int i = 0; ok && i < frames; i++) {
        short l = (short) lrintf(left[i] * 32767.0f), r = (short) lrintf(right[i] * 32767.0f);
        unsigned char s[4] = { l & 0xff, (l >> 8) & 0xff, r & 0xff, (r >> 8) & 0xff };
        ok = fwrite(s, 1, 4, f) == 4;
    }
    return fclose(f) == 0 && ok;
}

static void normalize(float *left, float *right, int frames, float peak) {
    float max = 0;
    for (int i = 0; i < frames; i++) {
        if (fabsf(left[i]) > max) max = fabsf(left[i]);
        if (fabsf(right[i]) > max) max = fabsf(right[i]);
    }
    for (int i = 0; max > 0 && i < frames; i++) {
        left[i] *= peak / max;
        right[i] *= peak / max;
    }
}

/* In-place inverse FFT (unscaled) of n complex values, n a power of two. */
static void inverseFft(double *re, double *im, int n) {
    for (int i = 1, j = 0; i < n; i++) {
        int bit = n >> 1;
        for (; j & bit; bit >>= 1) j ^= bit;
        j ^= bit;
        if (i < j) {
            double t = re[i]; re[i] = re[j]; re[j] = t;
            t = im[i]; im[i] = im[j]; im[j] = t;
        }
    }
    for (int len = 2; len <= n; len <<= 1) {
        for (int k = 0; k < len / 2; k++) {
            double wr = cos(2 * M_PI * k / len), wi = sin(2 * M_PI * k / len);
            for (int i = k; i < n; i += len) {
                int j = i + len / 2;
                double xr = re[j] * wr - im[j] * wi, xi = re[j] * wi + im[j] * wr;
                re[j] = re[i] - xr; im[j] = im[i] - xi;
                re[i] += xr; im[i] += xi;
            }
        }
    }
}

/* Noise on both channels, made in the frequency domain: each bin from lowCut to highCut Hz gets the
 * amplitude f^(color / 6.02), so the power falls or rises by color dB per octave (-6 brown, -3 pink,
 * 0 white, +3 blue, +6 violet), and a random phase. Left is the real part of one inverse FFT and right
 * the imaginary part. The result is periodic, so the sound loops without a click. */
static int makeNoise(float *left, float *right, int frames, float color, float lowCut, float highCut) {
    double *re = calloc(frames, sizeof(double)), *im = calloc(frames, sizeof(double));
    unsigned seed = 12345u;
    int ok = re && im;
    for (int k = 1; ok && k < frames / 2; k++) {
        double f = (double) k * GEN_RATE / frames, a = pow(f, color / 6.0206), p[2];
        if (f < lowCut || f > highCut) continue;
        for (int c = 0; c < 2; c++) {
            seed = seed * 1664525u + 1013904223u;
            p[c] = 2 * M_PI * (seed >> 8) / 16777216.0;
        }
        double lr = a * cos(p[0]), li = a * sin(p[0]), rr = a * cos(p[1]), ri = a * sin(p[1]);
        re[k] = lr - ri; im[k] = li + rr;
        re[frames - k] = lr + ri; im[frames - k] = rr - li;
    }
    if (ok) {
        inverseFft(re, im, frames);
        for (int i = 0; i < frames; i++) {
            left[i] = (float) re[i];
            right[i] = (float) im[i];
        }
    }
    free(re);
    free(im);
    return ok;
}

/* Called as generateNoise(path, preview, color, lowCut, highCut): 2^20 frames (about 24 s), a preview
 * 2^17 (about 3 s); the inverse FFT needs a power of two. */
JNIEXPORT jboolean JNICALL Java_com_zenvira_whitenoise_generator_GeneratorNative_generateNoise(JNIEnv *env, jclass c,
        jstring jpath, jboolean preview, jint color, jint lowCut, jint highCut) {
    char path[1024];
    int frames = preview ? 1 << 17 : 1 << 20;
    float *left = malloc(sizeof(float) * frames), *right = malloc(sizeof(float) * frames);
    jboolean ok = JNI_FALSE;
    copyString(env, jpath, path, sizeof path);
    if (left && right && path[0] && makeNoise(left, right, frames, color, lowCut, highCut)) {
        normalize(left, right, frames, 0.9f);
        ok = writeWnd(path, left, right, frames);
    }
    free(left);
    free(right);
    return ok;
}

/* Called as generateTone(path, channels, leftFrequency, rightFrequency): a sine tone on each channel (a
 * binaural beat when the two differ). 10 s holds a whole number of cycles of any multiple of 0.1 Hz. */
JNIEXPORT jboolean JNICALL Java_com_zenvira_whitenoise_generator_GeneratorNative_generateTone(JNIEnv *env, jclass c,
        jstring jpath, jdouble channels, jfloat leftFrequency, jfloat rightFrequency) {
    char path[1024];
    int frames = GEN_RATE * 10;
    float *left = malloc(sizeof(float) * frames), *right = malloc(sizeof(float) * frames);
    jboolean ok = JNI_FALSE;
    copyString(env, jpath, path, sizeof path);
    if (left && right && path[0]) {
        for (int i = 0; i < frames; i++) {
            double time = (double) i / GEN_RATE;
            left[i] = 0.8f * (float) sin(2 * M_PI * leftFrequency * time);
            right[i] = 0.8f * (float) sin(2 * M_PI * (channels >= 2 ? rightFrequency : leftFrequency) * time);
        }
        ok = writeWnd(path, left, right, frames);
    }
    free(left);
    free(right);
    return ok;
}

/* ---- Recorder: RecorderActivity.nativeLoop(wavPath, mode) ---- */

/* Makes the recorder's 16-bit mono WAV (44-byte header, 44.1 kHz) into a loop and writes it as a .wnd
 * pack beside it (recording.wav -> recording.wnd): the last half second (at most a quarter of the
 * recording) is cross-faded into the start, so the end runs on into the start without a click. The
 * result goes into the recording's "uid" metadata, where an empty one lets the details page make a
 * new uid; it is always empty here. */
JNIEXPORT jstring JNICALL Java_com_zenvira_whitenoise_recorder_RecorderActivity_nativeLoop(JNIEnv *env, jclass c,
        jstring jinput, jstring jmode) {
    char path[1024];
    unsigned char h[44];
    copyString(env, jinput, path, sizeof path);
    FILE *f = fopen(path, "rb");
    if (f && fread(h, 1, sizeof h, f) == sizeof h && memcmp(h, "RIFF", 4) == 0 && h[22] == 1 && h[34] == 16) {
        int count = readLE(h + 40) / 2, fade = count / 4 < GEN_RATE / 2 ? count / 4 : GEN_RATE / 2;
        short *in = malloc(sizeof(short) * (count + 1));
        float *out = malloc(sizeof(float) * (count + 1));
        char *dot = strrchr(path, '.');
        if (in && out && dot && fread(in, 2, count, f) == (size_t) count && count - fade > 0) {
            int frames = count - fade;
            for (int i = 0; i < frames; i++) {
                float gain = i < fade ? (float) i / fade : 1.0f;
                out[i] = (in[i] * gain + (i < fade ? in[frames + i] * (1.0f - gain) : 0)) / 32768.0f;
            }
            strcpy(dot, ".wnd");
            writeWnd(path, out, out, frames);
        }
        free(in);
        free(out);
    }
    if (f) fclose(f);
    return (*env)->NewStringUTF(env, "");
}
