/*
 * native-lib: decodes one scan packet from the probe (JNI.decodePackage).
 *
 * Packet layout (all numbers big-endian):
 *   offset  size    field
 *   0       2       magic 0x5A 0xA5
 *   2       1       frame number (sequence), 0..15
 *   3       2       brightness
 *   5       2       volume in ml
 *   7       2       time (the outline's middle, kept as BladderImageInfo.middle)
 *   9       2       note (the outline's radius, kept as BladderImageInfo.radius)
 *   11      100     outline x, 50 points
 *   111     100     outline y, 50 points
 *   211     200000  image, 500 x 400 grey bytes, row by row
 *
 * Returns 200000 (the image size) for a whole packet. A short packet returns 0 and one with a wrong magic, or
 * missing arrays, returns -1; in both cases nothing is written.
 */
#include <jni.h>
#include <string.h>

#define MAGIC0 0x5A
#define MAGIC1 0xA5
#define POINTS 50
#define IMAGE_SIZE (500 * 400)
#define HEADER_SIZE 11
#define PACKET_SIZE (HEADER_SIZE + 4 * POINTS + IMAGE_SIZE)

static jchar be16(const jbyte *p) {
    return (jchar) ((((unsigned char) p[0]) << 8) | ((unsigned char) p[1]));
}

static int longEnough(JNIEnv *env, jarray array, jsize size) {
    return array != NULL && (*env)->GetArrayLength(env, array) >= size;
}

static void putChar(JNIEnv *env, jcharArray array, const jbyte *p) {
    jchar value = be16(p);
    (*env)->SetCharArrayRegion(env, array, 0, 1, &value);
}

static void putPoints(JNIEnv *env, jcharArray array, const jbyte *p) {
    jchar points[POINTS];
    for (int i = 0; i < POINTS; i++) {
        points[i] = be16(p + 2 * i);
    }
    (*env)->SetCharArrayRegion(env, array, 0, POINTS, points);
}

/*
 * The arguments in the order HomeFragment passes them. The two outline arrays: the first one (its fringeY) gets
 * the y points, the second one (its fringeX) the x points.
 */
JNIEXPORT jint JNICALL
Java_cn_com_ixvorix_m3_jni_JNI_decodePackage(JNIEnv *env, jclass clazz, jbyteArray packet, jbyteArray image,
                                             jint length, jcharArray outlineY, jcharArray outlineX,
                                             jbyteArray sequence, jcharArray time, jcharArray bright,
                                             jcharArray volume, jcharArray note) {
    (void) clazz;
    if (packet == NULL || !longEnough(env, image, IMAGE_SIZE) || !longEnough(env, outlineY, POINTS)
        || !longEnough(env, outlineX, POINTS) || !longEnough(env, sequence, 1) || !longEnough(env, time, 1)
        || !longEnough(env, bright, 1) || !longEnough(env, volume, 1) || !longEnough(env, note, 1)) {
        return -1;
    }
    jsize size = (*env)->GetArrayLength(env, packet);
    if (length < size) {
        size = length;
    }
    if (size < 2) {
        return size < 0 ? -1 : 0;
    }
    jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
    if (data == NULL) {
        return -1;
    }
    jint result;
    if ((unsigned char) data[0] != MAGIC0 || (unsigned char) data[1] != MAGIC1) {
        result = -1;
    } else if (size < PACKET_SIZE) {
        result = 0;
    } else {
        jbyte seq = data[2];
        (*env)->SetByteArrayRegion(env, sequence, 0, 1, &seq);
        putChar(env, bright, data + 3);
        putChar(env, volume, data + 5);
        putChar(env, time, data + 7);
        putChar(env, note, data + 9);
        putPoints(env, outlineX, data + HEADER_SIZE);
        putPoints(env, outlineY, data + HEADER_SIZE + 2 * POINTS);
        (*env)->SetByteArrayRegion(env, image, 0, IMAGE_SIZE, data + HEADER_SIZE + 4 * POINTS);
        result = IMAGE_SIZE;
    }
    (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
    return result;
}
