/* Stand-in for the native library emulator_checker that EmulatorChecker loads: it reports
 * an x86 CPU, the emulators' kind, as an emulator, and an Arm CPU as a device. */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_com_bravalio_platform_android_utility_emulatorchecker_EmulatorChecker_isEmulator(JNIEnv *env, jclass cls) {
#if defined(__i386__) || defined(__x86_64__)
    return JNI_TRUE;
#else
    return JNI_FALSE;
#endif
}
