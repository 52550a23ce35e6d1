/*
 * Stand-in for the Java VM's part of AnnotationHelper: its four native methods, which this
 * machine's JVM does not have. The JVM loads this library with -agentpath, as a JVMTI agent that
 * does nothing, and then also finds these JNI functions in it. Each hands its arguments to the
 * static method of the same name in vmstub.AnnotationNatives (stubs/java), which reads the class
 * files, and answers what that answers; an exception thrown there passes through as it is.
 */
#include <stdarg.h>
#include <jni.h>

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved) {
    return 0;
}

static jobject call(JNIEnv *env, const char *name, const char *signature, ...) {
    jclass natives = (*env)->FindClass(env, "vmstub/AnnotationNatives");
    jmethodID method;
    jobject result = NULL;
    va_list args;

    if (natives != NULL && (method = (*env)->GetStaticMethodID(env, natives, name, signature)) != NULL) {
        va_start(args, signature);
        result = (*env)->CallStaticObjectMethodV(env, natives, method, args);
        va_end(args);
    }
    return result;
}

JNIEXPORT jlongArray JNICALL Java_com_ibm_oti_reflect_AnnotationHelper_getAnnotationEntries(
        JNIEnv *env, jclass helper, jclass containingClass, jint type, jobject object) {
    return call(env, "getAnnotationEntries", "(Ljava/lang/Class;ILjava/lang/Object;)[J",
            containingClass, type, object);
}

JNIEXPORT jstring JNICALL Java_com_ibm_oti_reflect_AnnotationHelper_getAnnotationClassNameForEntry(
        JNIEnv *env, jclass helper, jlong entry) {
    return call(env, "getAnnotationClassNameForEntry", "(J)Ljava/lang/String;", entry);
}

JNIEXPORT jobject JNICALL Java_com_ibm_oti_reflect_AnnotationHelper_getReturnValueForEntry(
        JNIEnv *env, jclass helper, jclass containingClass, jclass annotationClass,
        jclass expectedReturnClass, jlong entry, jstring methodName) {
    return call(env, "getReturnValueForEntry",
            "(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Class;JLjava/lang/String;)Ljava/lang/Object;",
            containingClass, annotationClass, expectedReturnClass, entry, methodName);
}

JNIEXPORT jobject JNICALL Java_com_ibm_oti_reflect_AnnotationHelper_getDefaultReturnValueFromMethod(
        JNIEnv *env, jclass helper, jclass annotationClass, jclass expectedReturnClass,
        jobject methodReference) {
    return call(env, "getDefaultReturnValueFromMethod",
            "(Ljava/lang/Class;Ljava/lang/Class;Ljava/lang/Object;)Ljava/lang/Object;",
            annotationClass, expectedReturnClass, methodReference);
}
