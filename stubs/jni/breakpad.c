/* Stand-in for the native crash reporter breakpad that CrashUtils loads: breakpad(path)
 * keeps the dump folder and, on a fatal signal, writes crash.dmp there with the signal number. */
#include <jni.h>
#include <signal.h>
#include <stdio.h>
#include <string.h>
#include <fcntl.h>
#include <unistd.h>

static char dump_file[4096];

static void on_crash(int sig) {
    int fd = open(dump_file, O_WRONLY | O_CREAT | O_TRUNC, 0644);
    if (fd >= 0) {
        char line[32];
        int n = snprintf(line, sizeof line, "signal %d\n", sig);
        write(fd, line, n);
        close(fd);
    }
    signal(sig, SIG_DFL);
    raise(sig);
}

JNIEXPORT void JNICALL
Java_com_bravalio_utils_CrashUtils_breakpad(JNIEnv *env, jclass cls, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(dump_file, sizeof dump_file, "%s/crash.dmp", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    signal(SIGABRT, on_crash);
}
