/*
 * Stand-in for libTFSC, the native driver of the TF card's secure chip (com.QUALARO.TFSCSD.SDSCObj).
 * One card named "TF0". It answers each APDU "80 INS P1 P2 [00 Lc1 Lc2 data]" with its data back plus 90 00
 * (so the card's encrypt and decrypt undo each other). After each call the errno field of the SDSCObj holds 0
 * or the SDSC_* error code, as the Java side reads it.
 */
#include <jni.h>
#include <string.h>

#define FN(name) Java_com_QUALARO_TFSCSD_SDSCObj_JNISDSC##name
#define ERR_BASE 0x0F000000
#define PARAM_ERROR (ERR_BASE + 1)
#define BUFFER_SMALL_ERROR (ERR_BASE + 4)
#define DEV_NOT_READY_ERROR (ERR_BASE + 6)
#define DEV_HEADER_ERROR (ERR_BASE + 7)
#define DATA_LEN_ERROR (ERR_BASE + 10)
#define DEV_STATE_ERROR (ERR_BASE + 12)
#define DEV_NOT_EXIST_ERROR (ERR_BASE + 14)
#define HANDLE 1

static const char DEV_NAME[] = "TF0";
static int connected, inTransaction, progress;

static jint ret(JNIEnv *env, jobject obj, int err, jint value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	(*env)->SetIntField(env, obj, (*env)->GetFieldID(env, cls, "errno", "I"), err);
	return err ? -1 : value;
}

static int ready(jint handle) { return handle == HANDLE && connected; }

/* copies len bytes into a Java buffer of bufLen bytes */
static jint give(JNIEnv *env, jobject obj, jbyteArray buf, jint bufLen, const void *src, int len)
{
	if (bufLen < len || (*env)->GetArrayLength(env, buf) < len) return ret(env, obj, BUFFER_SMALL_ERROR, 0);
	(*env)->SetByteArrayRegion(env, buf, 0, len, (const jbyte *)src);
	return ret(env, obj, 0, len);
}

JNIEXPORT jstring JNICALL FN(GetDevs)(JNIEnv *env, jobject obj)
{
	ret(env, obj, 0, 0);
	return (*env)->NewStringUTF(env, "TF0;");
}

JNIEXPORT jstring JNICALL FN(ListDevs)(JNIEnv *env, jobject obj)
{
	ret(env, obj, 0, 0);
	return (*env)->NewStringUTF(env, "TF0;");
}

JNIEXPORT jint JNICALL FN(InitParams)(JNIEnv *env, jobject obj, jint flags, jstring devs) { return ret(env, obj, 0, 0); }
JNIEXPORT jint JNICALL FN(DestroyParams)(JNIEnv *env, jobject obj) { return ret(env, obj, 0, 0); }

JNIEXPORT jint JNICALL FN(ConnectDev)(JNIEnv *env, jobject obj, jstring devName)
{
	const char *name = (*env)->GetStringUTFChars(env, devName, NULL);
	int found = strcmp(name, DEV_NAME) == 0;
	(*env)->ReleaseStringUTFChars(env, devName, name);
	if (!found) return ret(env, obj, DEV_NOT_EXIST_ERROR, 0);
	connected = 1;
	return ret(env, obj, 0, HANDLE);
}

JNIEXPORT jint JNICALL FN(DisconnectDev)(JNIEnv *env, jobject obj, jint handle)
{
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	connected = inTransaction = 0;
	return ret(env, obj, 0, 0);
}

JNIEXPORT jint JNICALL FN(GetFirmwareVer)(JNIEnv *env, jobject obj, jint handle, jbyteArray buf, jint len)
{
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	return give(env, obj, buf, len, "TF 1.00", 8);
}

JNIEXPORT jint JNICALL FN(GetFlashID)(JNIEnv *env, jobject obj, jint handle, jbyteArray buf, jint len)
{
	static const unsigned char id[16] = {0x54, 0x46, 0x53, 0x43, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1};
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	return give(env, obj, buf, len, id, sizeof id);
}

JNIEXPORT jint JNICALL FN(ResetCard)(JNIEnv *env, jobject obj, jint handle, jbyteArray atr, jint len)
{
	static const unsigned char atrData[] = {0x3B, 0x02, 0x54, 0x46};
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	inTransaction = 0;
	return give(env, obj, atr, len, atrData, sizeof atrData);
}

JNIEXPORT jint JNICALL FN(ResetController)(JNIEnv *env, jobject obj, jint handle, jint type)
{
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	return ret(env, obj, 0, 0);
}

/* header: the APDU; data: the buffer for the answer (data, SW1 SW2); returns the answer's length */
JNIEXPORT jint JNICALL FN(TransmitEx)(JNIEnv *env, jobject obj, jint handle, jbyteArray header, jint headerLen,
		jint direction, jbyteArray data, jint dataLen)
{
	unsigned char apdu[65536 + 7];
	int lc = 0;
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	if (headerLen < 4 || headerLen == 5 || headerLen == 6 || headerLen > (int)sizeof apdu)
		return ret(env, obj, DEV_HEADER_ERROR, 0);
	(*env)->GetByteArrayRegion(env, header, 0, headerLen, (jbyte *)apdu);
	if (headerLen > 4) {
		lc = apdu[5] << 8 | apdu[6];
		if (apdu[4] != 0 || lc + 7 != headerLen) return ret(env, obj, DATA_LEN_ERROR, 0);
	}
	memmove(apdu, apdu + 7, lc);
	apdu[lc] = 0x90;
	apdu[lc + 1] = 0x00;
	return give(env, obj, data, dataLen, apdu, lc + 2);
}

JNIEXPORT jstring JNICALL FN(GetSDKVersion)(JNIEnv *env, jobject obj)
{
	ret(env, obj, 0, 0);
	return (*env)->NewStringUTF(env, "TFSC stand-in 1.0");
}

JNIEXPORT jint JNICALL FN(GetSCIOType)(JNIEnv *env, jobject obj, jint handle)
{
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	return ret(env, obj, 0, 2); /* SDSC_SCIO_SPI_V1 */
}

JNIEXPORT jint JNICALL FN(BeginTransaction)(JNIEnv *env, jobject obj, jint handle)
{
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	if (inTransaction) return ret(env, obj, DEV_STATE_ERROR, 0);
	inTransaction = 1;
	return ret(env, obj, 0, 0);
}

JNIEXPORT jint JNICALL FN(EndTransaction)(JNIEnv *env, jobject obj, jint handle)
{
	if (!ready(handle)) return ret(env, obj, DEV_NOT_READY_ERROR, 0);
	if (!inTransaction) return ret(env, obj, DEV_STATE_ERROR, 0);
	inTransaction = 0;
	return ret(env, obj, 0, 0);
}

JNIEXPORT void JNICALL FN(SetPackageName)(JNIEnv *env, jobject obj, jstring name) { ret(env, obj, 0, 0); }
JNIEXPORT void JNICALL FN(SetIOFilePath)(JNIEnv *env, jobject obj, jstring path) { ret(env, obj, 0, 0); }

JNIEXPORT void JNICALL FN(CreateBigFile)(JNIEnv *env, jobject obj, jstring folder, jint size)
{
	progress = 100;
	ret(env, obj, 0, 0);
}

JNIEXPORT jint JNICALL FN(GetCreateProgress)(JNIEnv *env, jobject obj) { return ret(env, obj, 0, progress); }
