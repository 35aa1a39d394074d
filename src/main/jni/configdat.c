/*
 * libconfigdat: reads and writes the camera's settings files for ConfigManager.
 *
 * Both formats are fixed little-endian 32-bit words (signed) in ConfigData's declared order, and
 * are told apart by their size:
 *
 *   OEM format (setup.cfg, the models other than type 1), all of ConfigData:
 *     the 44 scalar fields, statusUseEventMode .. userSetTime
 *     pad[1938]
 *     devInfo: language, modelName (16 bytes, zero padded), versionMinor1, versionMinor2,
 *              versionMajor, pad[3]
 *     cameraInfo[5], each: videoResolution, videoFrameRate, videoQuality, cameraRotate,
 *              brightness, contrast, sharpness, pad[3]
 *
 *   Base format (config.dat, model type 1), the values that type 1 uses: the scalar fields
 *     marked BASE below in declared order, then cameraInfo[0]'s brightness, contrast and
 *     sharpness.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PKG "com/landavia/winycam/"
#define PAD_COUNT 1938
#define CAMERA_COUNT 5
#define SUB_PAD_COUNT 3
#define MODEL_NAME_BYTES 16

struct field { const char *name; char sig; int base; };

static const struct field TOP[] = {
	{"statusUseEventMode", 'J', 1}, {"statusFrontCameraQuility", 'J', 1},
	{"statusBackCameraQuility", 'J', 1}, {"statusUseDualChannel", 'J', 1},
	{"statusStoreTime", 'J', 0}, {"statusMotionSensitive", 'J', 1},
	{"statusImpactSensitiveParking", 'J', 1}, {"statusImpactSensitiveDriving", 'J', 1},
	{"statusSpeakerVolume", 'J', 1}, {"statusSpeakerOnOff", 'J', 1},
	{"statusMicVolume", 'J', 1}, {"statusMic", 'J', 1}, {"statusVoltage", 'J', 1},
	{"statusAutoParkingMode", 'J', 0}, {"statusLcdTime", 'J', 0}, {"statusUseOSD", 'J', 0},
	{"statusTvOut", 'J', 1}, {"statusUseLED", 'J', 1}, {"useAcc", 'J', 0},
	{"statusParking", 'J', 0}, {"statusPip", 'J', 0}, {"valueCalibrationX", 'I', 0},
	{"valueCalibrationY", 'I', 0}, {"infinityOverwrite", 'J', 0}, {"autoEvtOverwrite", 'J', 0},
	{"manualEvtOverwrite", 'J', 0}, {"parkEvtOverwrite", 'J', 0}, {"accelerStat", 'J', 0},
	{"forceFormat", 'J', 0}, {"cutoff", 'J', 0}, {"lcdBrightness", 'J', 0},
	{"screenSaver", 'J', 0}, {"tempProtect", 'J', 0}, {"pmEvtDetec", 'J', 0}, {"tvOut", 'J', 0},
	{"continousSec", 'J', 0}, {"forceTimeSetting", 'J', 0}, {"timeZone", 'I', 1},
	{"statusIsDST", 'J', 1}, {"manualEventRatio", 'J', 1}, {"autoEventRatio", 'J', 1},
	{"parkEventRatio", 'J', 1}, {"checksumValue", 'J', 0}, {"userSetTime", 'J', 0},
};
#define TOP_COUNT ((int)(sizeof(TOP) / sizeof(TOP[0])))

static const struct field DEV[] = {
	{"language", 'J', 0}, {"versionMinor1", 'J', 0}, {"versionMinor2", 'J', 0},
	{"versionMajor", 'J', 0},
};

static const struct field CAM[] = {
	{"videoResolution", 'J', 0}, {"videoFrameRate", 'J', 0}, {"videoQuality", 'J', 0},
	{"cameraRotate", 'J', 0}, {"brightness", 'I', 1}, {"contrast", 'I', 1},
	{"sharpness", 'I', 1},
};

#define DEV_WORDS (4 + MODEL_NAME_BYTES / 4 + SUB_PAD_COUNT)
#define CAM_WORDS (7 + SUB_PAD_COUNT)
#define OEM_WORDS (TOP_COUNT + PAD_COUNT + DEV_WORDS + CAMERA_COUNT * CAM_WORDS)

static int base_words(void)
{
	int n = 3; /* cameraInfo[0] brightness, contrast, sharpness */
	for (int i = 0; i < TOP_COUNT; i++)
		n += TOP[i].base;
	return n;
}

/* A cursor over the file's words: load copies them into the object, save copies them out. */
struct cursor { unsigned char *buf; int pos; int saving; };

static int32_t get32(const unsigned char *p)
{
	return (int32_t)((uint32_t)p[0] | (uint32_t)p[1] << 8 | (uint32_t)p[2] << 16 | (uint32_t)p[3] << 24);
}

static void put32(unsigned char *p, int32_t v)
{
	uint32_t u = (uint32_t)v;
	p[0] = u; p[1] = u >> 8; p[2] = u >> 16; p[3] = u >> 24;
}

static void move_field(JNIEnv *env, jobject obj, const struct field *f, struct cursor *c)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jfieldID id = (*env)->GetFieldID(env, cls, f->name, f->sig == 'I' ? "I" : "J");
	unsigned char *p = c->buf + 4 * c->pos++;
	if (f->sig == 'I') {
		if (c->saving) put32(p, (*env)->GetIntField(env, obj, id));
		else (*env)->SetIntField(env, obj, id, get32(p));
	} else {
		if (c->saving) put32(p, (int32_t)(*env)->GetLongField(env, obj, id));
		else (*env)->SetLongField(env, obj, id, get32(p));
	}
	(*env)->DeleteLocalRef(env, cls);
}

static void move_longs(JNIEnv *env, jlongArray arr, int count, struct cursor *c)
{
	jlong *v = (*env)->GetLongArrayElements(env, arr, NULL);
	for (int i = 0; i < count; i++, c->pos++) {
		if (c->saving) put32(c->buf + 4 * c->pos, (int32_t)v[i]);
		else v[i] = get32(c->buf + 4 * c->pos);
	}
	(*env)->ReleaseLongArrayElements(env, arr, v, c->saving ? JNI_ABORT : 0);
}

static jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jobject value = (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig));
	(*env)->DeleteLocalRef(env, cls);
	return value;
}

static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, cls, name, sig), value);
	(*env)->DeleteLocalRef(env, cls);
}

static jobject new_object(JNIEnv *env, const char *class_name)
{
	jclass cls = (*env)->FindClass(env, class_name);
	jobject obj = (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
	(*env)->DeleteLocalRef(env, cls);
	return obj;
}

/* Moves every value of the format between the object and the words; returns -1 on a missing array. */
static int move_all(JNIEnv *env, jobject cfg, int oem, struct cursor *c)
{
	jobjectArray cams = get_object(env, cfg, "cameraInfo", "[L" PKG "ConfigData$ConfigCameraInfo;");
	if (cams == NULL || (*env)->GetArrayLength(env, cams) < (oem ? CAMERA_COUNT : 1))
		return -1;
	for (int i = 0; i < TOP_COUNT; i++)
		if (oem || TOP[i].base)
			move_field(env, cfg, &TOP[i], c);
	if (oem) {
		jlongArray pad = get_object(env, cfg, "pad", "[J");
		jobject dev = get_object(env, cfg, "devInfo", "L" PKG "ConfigData$ConfigDeviceInfo;");
		if (pad == NULL || (*env)->GetArrayLength(env, pad) < PAD_COUNT || dev == NULL)
			return -1;
		move_longs(env, pad, PAD_COUNT, c);
		move_field(env, dev, &DEV[0], c);
		jbyteArray name = get_object(env, dev, "modelName", "[B");
		int len = name ? (*env)->GetArrayLength(env, name) : 0;
		if (len > MODEL_NAME_BYTES) len = MODEL_NAME_BYTES;
		if (c->saving) {
			memset(c->buf + 4 * c->pos, 0, MODEL_NAME_BYTES);
			if (len) (*env)->GetByteArrayRegion(env, name, 0, len, (jbyte *)c->buf + 4 * c->pos);
		} else {
			len = strnlen((char *)c->buf + 4 * c->pos, MODEL_NAME_BYTES);
			name = (*env)->NewByteArray(env, len);
			(*env)->SetByteArrayRegion(env, name, 0, len, (jbyte *)c->buf + 4 * c->pos);
			set_object(env, dev, "modelName", "[B", name);
		}
		c->pos += MODEL_NAME_BYTES / 4;
		for (int i = 1; i < 4; i++)
			move_field(env, dev, &DEV[i], c);
		jlongArray dev_pad = get_object(env, dev, "pad", "[J");
		if (dev_pad == NULL || (*env)->GetArrayLength(env, dev_pad) < SUB_PAD_COUNT)
			return -1;
		move_longs(env, dev_pad, SUB_PAD_COUNT, c);
	}
	for (int n = 0; n < (oem ? CAMERA_COUNT : 1); n++) {
		jobject cam = (*env)->GetObjectArrayElement(env, cams, n);
		if (cam == NULL)
			return -1;
		for (int i = 0; i < 7; i++)
			if (oem || CAM[i].base)
				move_field(env, cam, &CAM[i], c);
		if (oem) {
			jlongArray cam_pad = get_object(env, cam, "pad", "[J");
			if (cam_pad == NULL || (*env)->GetArrayLength(env, cam_pad) < SUB_PAD_COUNT)
				return -1;
			move_longs(env, cam_pad, SUB_PAD_COUNT, c);
		}
		(*env)->DeleteLocalRef(env, cam);
	}
	return 0;
}

/* Reads a whole file; returns its size, or -1. */
static long read_file(const char *path, unsigned char **out)
{
	FILE *f = fopen(path, "rb");
	if (f == NULL)
		return -1;
	long size = -1;
	if (fseek(f, 0, SEEK_END) == 0 && (size = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0) {
		*out = malloc(size > 0 ? size : 1);
		if (fread(*out, 1, size, f) != (size_t)size) {
			free(*out);
			size = -1;
		}
	}
	fclose(f);
	return size;
}

JNIEXPORT jobject JNICALL
Java_com_landavia_winycam_ConfigManager_nativeLoadConfig(JNIEnv *env, jclass clazz, jstring jpath)
{
	if (jpath == NULL)
		return NULL;
	const char *path = (*env)->GetStringUTFChars(env, jpath, NULL);
	unsigned char *buf = NULL;
	long size = read_file(path, &buf);
	(*env)->ReleaseStringUTFChars(env, jpath, path);
	if (size < 0)
		return NULL;
	int oem = size == 4L * OEM_WORDS;
	if (!oem && size != 4L * base_words()) {
		free(buf);
		return NULL;
	}

	jobject cfg = new_object(env, PKG "ConfigData");
	set_object(env, cfg, "pad", "[J", (*env)->NewLongArray(env, PAD_COUNT));
	jobject dev = new_object(env, PKG "ConfigData$ConfigDeviceInfo");
	set_object(env, dev, "modelName", "[B", (*env)->NewByteArray(env, 0));
	set_object(env, dev, "pad", "[J", (*env)->NewLongArray(env, SUB_PAD_COUNT));
	set_object(env, cfg, "devInfo", "L" PKG "ConfigData$ConfigDeviceInfo;", dev);
	jclass cam_cls = (*env)->FindClass(env, PKG "ConfigData$ConfigCameraInfo");
	jobjectArray cams = (*env)->NewObjectArray(env, CAMERA_COUNT, cam_cls, NULL);
	for (int n = 0; n < CAMERA_COUNT; n++) {
		jobject cam = new_object(env, PKG "ConfigData$ConfigCameraInfo");
		set_object(env, cam, "pad", "[J", (*env)->NewLongArray(env, SUB_PAD_COUNT));
		(*env)->SetObjectArrayElement(env, cams, n, cam);
		(*env)->DeleteLocalRef(env, cam);
	}
	set_object(env, cfg, "cameraInfo", "[L" PKG "ConfigData$ConfigCameraInfo;", cams);

	struct cursor c = { buf, 0, 0 };
	move_all(env, cfg, oem, &c);
	free(buf);
	return cfg;
}

/*
 * Writes config_data's values over a copy of the file at dat_path into update_path. Returns 0, or
 * -1 without config_data (or with its arrays missing), -2 when the original can't be read, -3
 * when it is of the other format, -4 when the update can't be written.
 */
static jint save_config(JNIEnv *env, jobject cfg, jstring jdat, jstring jupdate, int oem)
{
	if (cfg == NULL || jdat == NULL || jupdate == NULL)
		return -1;
	const char *dat = (*env)->GetStringUTFChars(env, jdat, NULL);
	unsigned char *buf = NULL;
	long size = read_file(dat, &buf);
	(*env)->ReleaseStringUTFChars(env, jdat, dat);
	if (size < 0)
		return -2;
	if (size != 4L * (oem ? OEM_WORDS : base_words())) {
		free(buf);
		return -3;
	}
	struct cursor c = { buf, 0, 1 };
	if (move_all(env, cfg, oem, &c) != 0) {
		free(buf);
		return -1;
	}
	const char *update = (*env)->GetStringUTFChars(env, jupdate, NULL);
	FILE *f = fopen(update, "wb");
	(*env)->ReleaseStringUTFChars(env, jupdate, update);
	int ok = f != NULL && fwrite(buf, 1, size, f) == (size_t)size;
	if (f != NULL && fclose(f) != 0)
		ok = 0;
	free(buf);
	return ok ? 0 : -4;
}

JNIEXPORT jint JNICALL
Java_com_landavia_winycam_ConfigManager_nativeSaveBaseConfig(JNIEnv *env, jclass clazz,
		jobject cfg, jstring jdat, jstring jupdate)
{
	return save_config(env, cfg, jdat, jupdate, 0);
}

JNIEXPORT jint JNICALL
Java_com_landavia_winycam_ConfigManager_nativeSaveOemConfig(JNIEnv *env, jclass clazz,
		jobject cfg, jstring jdat, jstring jupdate)
{
	return save_config(env, cfg, jdat, jupdate, 1);
}
