/*
 * Stand-in for libhprt_printer_helper_cmd, the printer maker's native library behind DorsaBex.hprt_printer_helper_cmd.
 * Not the maker's code: only the natives the example calls, each building its command in ESC/POS, the public printer
 * command set. A call puts the command in cmds and its length in real_size[0] and returns 0; when cmds_size is too
 * small for the command it writes nothing and returns -1.
 */
#include <jni.h>

static jint put(JNIEnv *env, jbyteArray cmds, jint cmds_size, jintArray real_size, const jbyte *cmd, jint len)
{
	if (cmds_size < len || (*env)->GetArrayLength(env, cmds) < len) return -1;
	(*env)->SetByteArrayRegion(env, cmds, 0, len, cmd);
	(*env)->SetIntArrayRegion(env, real_size, 0, 1, &len);
	return 0;
}

/* ESC @: initialize the printer */
JNIEXPORT jint JNICALL Java_DorsaBex_hprt_1printer_1helper_1cmd_hprt_1cmd_1initialize_1printer_1wrap(
	JNIEnv *env, jobject obj, jint type, jbyteArray cmds, jint cmds_size, jintArray real_size)
{
	const jbyte cmd[] = { 0x1B, 0x40 };
	return put(env, cmds, cmds_size, real_size, cmd, sizeof cmd);
}

/* ESC d n: print the buffer and feed n lines */
JNIEXPORT jint JNICALL Java_DorsaBex_hprt_1printer_1helper_1cmd_hprt_1cmd_1print_1and_1feed_1n_1line_1wrap(
	JNIEnv *env, jobject obj, jint type, jint n, jbyteArray cmds, jint cmds_size, jintArray real_size)
{
	const jbyte cmd[] = { 0x1B, 0x64, (jbyte)n };
	return put(env, cmds, cmds_size, real_size, cmd, sizeof cmd);
}
