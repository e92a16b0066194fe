/*
 * Stand-in for the native detector library GrindingPredictionJavaLib, whose JNI entry point
 * com.mivolia.detect.EventsDetect.detectSnoringInSignalJNI(float[] signal, long fs, String config)
 * the app calls on each recorded chunk (samples scaled to [-1, 1)).
 *
 * It works from the signal alone: 50 ms frames, the frame RMS decides silence (no frame louder than
 * SILENCE_RMS) and loud frames (above SILENCE_RMS and twice the quiet floor); each run of loud
 * frames is one event. The event's zero-crossing rate (with a small hysteresis, over the samples
 * that carry sound) gives its main frequency: low and lasting -> SNORING, high and short (sharp
 * bursts) -> GRINDING, high and lasting (rustle) -> MOVEMENT, the rest OTHER. The config argument
 * (a settings file path) is not read.
 *
 * Output: "S;" (1 silent, 0 not), then per event "p0;p1;p2;p3;score;peak;start;end;LABEL;" with
 * p0..p3 the OTHER, GRINDING, SNORING, MOVEMENT probabilities, score the lead of the top one over
 * the second, peak/start/end sample indexes inside the chunk. Numbers are written without the
 * locale (digits and '.').
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SILENCE_RMS 0.02

static const char *LABELS[4] = {"OTHER", "GRINDING", "SNORING", "MOVEMENT"};

static double clamp01(double v) {
    return v < 0 ? 0 : (v > 1 ? 1 : v);
}

static int cmp_double(const void *a, const void *b) {
    double x = *(const double *) a, y = *(const double *) b;
    return x < y ? -1 : (x > y ? 1 : 0);
}

/* value in [0, 1] as "d.ddd" */
static int put_prob(char *out, double v) {
    int m = (int) (clamp01(v) * 1000.0 + 0.5);
    return sprintf(out, "%d.%03d;", m / 1000, m % 1000);
}

/* classifies samples [s, e) and appends the event to out; returns the characters written */
static int put_event(char *out, const float *x, long s, long e, long fs) {
    double sum = 0, peak = 0, g;
    long peakAt = s, active = 0, crossings = 0, i;
    int sign = 0, k, best = 0, second;
    double p[4], total;
    char *o = out;

    for (i = s; i < e; i++) {
        double a = fabs(x[i]);
        sum += (double) x[i] * x[i];
        if (a > peak) {
            peak = a;
            peakAt = i;
        }
    }
    g = 0.1 * sqrt(sum / (double) (e - s));
    for (i = s; i < e; i++) {
        if (fabs(x[i]) >= g)
            active++;
        if (x[i] > g) {
            if (sign < 0)
                crossings++;
            sign = 1;
        } else if (x[i] < -g) {
            if (sign > 0)
                crossings++;
            sign = -1;
        }
    }
    {
        /* two crossings per period */
        double freq = active > 0 ? (double) crossings * fs / (2.0 * active) : 0;
        double dur = (double) (e - s) / fs;
        double low = clamp01((900.0 - freq) / 600.0);
        double high = clamp01((freq - 1200.0) / 1300.0);
        double shortness = clamp01((1.0 - dur) / 0.7);
        p[2] = low * clamp01(dur / 0.3);
        p[1] = high * shortness;
        p[3] = high * (1.0 - shortness);
        p[0] = 1.0 - fmax(p[2], fmax(p[1], p[3])) + 0.05;
    }
    total = p[0] + p[1] + p[2] + p[3];
    for (k = 0; k < 4; k++) {
        p[k] /= total;
        if (p[k] > p[best])
            best = k;
    }
    second = best == 0 ? 1 : 0;
    for (k = 0; k < 4; k++)
        if (k != best && p[k] > p[second])
            second = k;

    for (k = 0; k < 4; k++)
        o += put_prob(o, p[k]);
    o += put_prob(o, p[best] - p[second]);
    o += sprintf(o, "%ld;%ld;%ld;%s;", peakAt, s, e - 1, LABELS[best]);
    return (int) (o - out);
}

JNIEXPORT jstring JNICALL Java_com_mivolia_detect_EventsDetect_detectSnoringInSignalJNI(
        JNIEnv *env, jobject self, jfloatArray signal, jlong fs, jstring config) {
    jsize n = (*env)->GetArrayLength(env, signal);
    jfloat *x = (*env)->GetFloatArrayElements(env, signal, NULL);
    long frame = fs / 20 > 0 ? (long) (fs / 20) : 1;
    long frames = n / frame, f, runStart = -1;
    double *rms = malloc(sizeof(double) * (frames + 1));
    double *sorted = malloc(sizeof(double) * (frames + 1));
    char *out = malloc(4 + (size_t) (frames / 2 + 1) * 128);
    char *o = out;
    double maxRms = 0, threshold;
    jstring result;
    (void) self;
    (void) config;

    for (f = 0; f < frames; f++) {
        double sum = 0;
        long i;
        for (i = f * frame; i < (f + 1) * frame; i++)
            sum += (double) x[i] * x[i];
        rms[f] = sqrt(sum / frame);
        sorted[f] = rms[f];
        if (rms[f] > maxRms)
            maxRms = rms[f];
    }
    if (maxRms < SILENCE_RMS) {
        o += sprintf(o, "1;");
    } else {
        o += sprintf(o, "0;");
        /* the quiet floor: the tenth percentile of the frame levels */
        qsort(sorted, frames, sizeof(double), cmp_double);
        threshold = fmax(SILENCE_RMS, 2.0 * sorted[frames / 10]);
        for (f = 0; f <= frames; f++) {
            int loud = f < frames && rms[f] > threshold;
            if (loud && runStart < 0) {
                runStart = f;
            } else if (!loud && runStart >= 0) {
                o += put_event(o, x, runStart * frame, f * frame, (long) fs);
                runStart = -1;
            }
        }
    }
    *o = '\0';

    (*env)->ReleaseFloatArrayElements(env, signal, x, JNI_ABORT);
    result = (*env)->NewStringUTF(env, out);
    free(rms);
    free(sorted);
    free(out);
    return result;
}
