/*
 * Stand-in for the runtime's native library behind com.tibco.ep.dtm.tunable (the runtime itself
 * cannot be had). It keeps every tunable in memory: per engine name for EngineAPI, one value each
 * for the other classes, starting from the defaults the application configuration names. The engine
 * list comes from the runtime stand-in's com.kabira.platform.Engines.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* ---- one value each ---------------------------------------------------- */

static jint keepAliveSendIntervalSeconds = 1;
static jint nonResponseTimeoutSeconds = 2;
static jboolean deferredWritesEnabled = JNI_TRUE;
static jboolean tcpNoDelayEnabled = JNI_TRUE;
static jint maximumPDUSizeBytes = 1000000;
static jint nodeActiveTimeoutSeconds = 60;
static jint numberSearchPorts = 0;
static jboolean dynamicDiscoveryEnabled = JNI_FALSE;
static jboolean distributionRunning = JNI_FALSE;
static char *listenerAddressList = NULL;
static jobject securityConfiguration = NULL;

static jint noDestinationTimeoutSeconds = 10;
static jint flushIntervalSeconds = 1;
static jint maximumObjectsPerCache = 0;
static jint thresholdPercentage = 50;
static jint frequency = 10;
static jint timeoutSeconds = 60;
static jint numberCompletedTransactions = 1000;
static jint maximumBackoffMilliseconds = 10000;

#define NAME(CLASS, METHOD) Java_com_tibco_ep_dtm_tunable_##CLASS##_##METHOD

#define SETTER(CLASS, PROPERTY, TYPE, VARIABLE) \
    JNIEXPORT void JNICALL NAME(CLASS, set##PROPERTY)(JNIEnv *env, jclass cls, TYPE value) \
    { pthread_mutex_lock(&lock); VARIABLE = value; pthread_mutex_unlock(&lock); }

#define GETTER(CLASS, PROPERTY, TYPE, VARIABLE) \
    JNIEXPORT TYPE JNICALL NAME(CLASS, get##PROPERTY)(JNIEnv *env, jclass cls) \
    { pthread_mutex_lock(&lock); TYPE value = VARIABLE; pthread_mutex_unlock(&lock); return value; }

#define PROPERTY(CLASS, PROPERTY, TYPE, VARIABLE) \
    SETTER(CLASS, PROPERTY, TYPE, VARIABLE) GETTER(CLASS, PROPERTY, TYPE, VARIABLE)

PROPERTY(DistributionAPI, KeepAliveSendIntervalSeconds, jint, keepAliveSendIntervalSeconds)
PROPERTY(DistributionAPI, NonResponseTimeoutSeconds, jint, nonResponseTimeoutSeconds)
PROPERTY(DistributionAPI, DeferredWritesEnabled, jboolean, deferredWritesEnabled)
SETTER(DistributionAPI, TcoNoDelayEnabled, jboolean, tcpNoDelayEnabled)
SETTER(DistributionAPI, MaximumPDUSizeBytes, jint, maximumPDUSizeBytes)
SETTER(DistributionAPI, NodeActiveTimeoutSeconds, jint, nodeActiveTimeoutSeconds)
SETTER(DistributionAPI, NumberSearchPorts, jint, numberSearchPorts)
SETTER(DistributionAPI, DynamicDiscoveryEnabled, jboolean, dynamicDiscoveryEnabled)
PROPERTY(EventBusAPI, NoDestinationTimeoutSeconds, jint, noDestinationTimeoutSeconds)
PROPERTY(FlusherAPI, FlushIntervalSeconds, jint, flushIntervalSeconds)
PROPERTY(FlusherAPI, MaximumObjectsPerCache, jint, maximumObjectsPerCache)
PROPERTY(MemoryThrottleAPI, ThresholdPercentage, jint, thresholdPercentage)
PROPERTY(MemoryThrottleAPI, Frequency, jint, frequency)
PROPERTY(TransactionAPI, TimeoutSeconds, jint, timeoutSeconds)
PROPERTY(TransactionAPI, NumberCompletedTransactions, jint, numberCompletedTransactions)
PROPERTY(TransactionAPI, MaximumBackoffMilliseconds, jint, maximumBackoffMilliseconds)

/* ---- distribution ------------------------------------------------------ */

JNIEXPORT void JNICALL NAME(DistributionAPI, setListenerAddressList)(JNIEnv *env, jclass cls, jobjectArray addresses)
{
    jsize count = addresses == NULL ? 0 : (*env)->GetArrayLength(env, addresses);
    size_t length = 1;
    for (jsize i = 0; i < count; i++)
    {
        jstring address = (jstring) (*env)->GetObjectArrayElement(env, addresses, i);
        length += (*env)->GetStringUTFLength(env, address) + 1;
    }
    char *joined = calloc(length, 1);
    for (jsize i = 0; i < count; i++)
    {
        jstring address = (jstring) (*env)->GetObjectArrayElement(env, addresses, i);
        const char *text = (*env)->GetStringUTFChars(env, address, NULL);
        if (i > 0)
        {
            strcat(joined, ",");
        }
        strcat(joined, text);
        (*env)->ReleaseStringUTFChars(env, address, text);
    }
    pthread_mutex_lock(&lock);
    free(listenerAddressList);
    listenerAddressList = joined;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL NAME(DistributionAPI, getListenerAddressList)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jstring result = (*env)->NewStringUTF(env, listenerAddressList == NULL ? "" : listenerAddressList);
    pthread_mutex_unlock(&lock);
    return result;
}

JNIEXPORT void JNICALL NAME(DistributionAPI, setStaticDiscovery)(JNIEnv *env, jclass cls, jstring name, jobjectArray addresses)
{
    /* static discovery addresses have no getter and no node to reach here: nothing keeps them */
}

static void setOut(JNIEnv *env, jobject out, const char *message)
{
    jclass cls = (*env)->GetObjectClass(env, out);
    jmethodID setValue = (*env)->GetMethodID(env, cls, "setValue", "(Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, out, setValue, (*env)->NewStringUTF(env, message));
}

JNIEXPORT void JNICALL NAME(DistributionAPI, startDistribution)(JNIEnv *env, jclass cls, jobject out)
{
    pthread_mutex_lock(&lock);
    jboolean wasRunning = distributionRunning;
    distributionRunning = JNI_TRUE;
    pthread_mutex_unlock(&lock);
    if (wasRunning)
    {
        setOut(env, out, "Distribution is already running");
    }
}

JNIEXPORT void JNICALL NAME(DistributionAPI, stopDistribution)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    distributionRunning = JNI_FALSE;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL NAME(DistributionAPI, isDistributionRunning)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jboolean running = distributionRunning;
    pthread_mutex_unlock(&lock);
    return running;
}

/* A named keystore or truststore file that does not exist is a problem; returns 0 when none. */
static int auditStore(JNIEnv *env, jobject configuration, const char *field, const char *what, jobject out)
{
    jclass cls = (*env)->GetObjectClass(env, configuration);
    jstring path = (jstring) (*env)->GetObjectField(env, configuration,
        (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"));
    if (path == NULL)
    {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat status;
    int missing = text[0] != '\0' && stat(text, &status) != 0;
    if (missing)
    {
        char message[4096];
        snprintf(message, sizeof(message), "%s file not found: %s", what, text);
        setOut(env, out, message);
    }
    (*env)->ReleaseStringUTFChars(env, path, text);
    return missing;
}

JNIEXPORT void JNICALL NAME(DistributionAPI, auditSecurityConfiguration)(JNIEnv *env, jclass cls, jobject configuration, jobject out)
{
    if (!auditStore(env, configuration, "keystore", "Keystore", out))
    {
        auditStore(env, configuration, "truststore", "Truststore", out);
    }
}

JNIEXPORT void JNICALL NAME(DistributionAPI, setSecurityConfiguration)(JNIEnv *env, jclass cls, jobject configuration)
{
    jobject kept = configuration == NULL ? NULL : (*env)->NewGlobalRef(env, configuration);
    pthread_mutex_lock(&lock);
    jobject old = securityConfiguration;
    securityConfiguration = kept;
    pthread_mutex_unlock(&lock);
    if (old != NULL)
    {
        (*env)->DeleteGlobalRef(env, old);
    }
}

JNIEXPORT void JNICALL NAME(DistributionAPI, updateSecurity)(JNIEnv *env, jclass cls, jobject configuration, jobject out)
{
    if (!auditStore(env, configuration, "keystore", "Keystore", out)
        && !auditStore(env, configuration, "truststore", "Truststore", out))
    {
        NAME(DistributionAPI, setSecurityConfiguration)(env, cls, configuration);
    }
}

JNIEXPORT jboolean JNICALL NAME(DistributionAPI, getSecurityConfigurationExists)(JNIEnv *env, jclass cls)
{
    pthread_mutex_lock(&lock);
    jobject configuration = securityConfiguration == NULL ? NULL : (*env)->NewLocalRef(env, securityConfiguration);
    pthread_mutex_unlock(&lock);
    if (configuration == NULL)
    {
        return JNI_FALSE;
    }
    jclass configurationClass = (*env)->GetObjectClass(env, configuration);
    return (*env)->GetBooleanField(env, configuration,
        (*env)->GetFieldID(env, configurationClass, "configurationExists", "Z"));
}

/* ---- per engine -------------------------------------------------------- */

struct engine
{
    char *name;
    jlong timerParallelism;
    jlong timerResolutionMilliseconds;
    jint minimumDispatchThreads;
    jint maximumDispatchThreads;
    jint traceDebugFilter;
    jint traceInfoFilter;
    jint traceWarningFilter;
    jint traceFatalFilter;
    jint shutdownTimeoutSeconds;
    struct engine *next;
};

static struct engine *engines = NULL;

/* Finds or adds the engine's settings; called with the lock held. */
static struct engine *findEngine(JNIEnv *env, jstring name)
{
    const char *text = (*env)->GetStringUTFChars(env, name, NULL);
    struct engine *found = engines;
    while (found != NULL && strcmp(found->name, text) != 0)
    {
        found = found->next;
    }
    if (found == NULL)
    {
        found = calloc(1, sizeof(struct engine));
        found->name = strdup(text);
        found->next = engines;
        engines = found;
    }
    (*env)->ReleaseStringUTFChars(env, name, text);
    return found;
}

#define ENGINE_PROPERTY(PROPERTY, TYPE, FIELD) \
    JNIEXPORT void JNICALL NAME(EngineAPI, set##PROPERTY)(JNIEnv *env, jclass cls, jstring name, TYPE value) \
    { pthread_mutex_lock(&lock); findEngine(env, name)->FIELD = value; pthread_mutex_unlock(&lock); } \
    JNIEXPORT TYPE JNICALL NAME(EngineAPI, get##PROPERTY)(JNIEnv *env, jclass cls, jstring name) \
    { pthread_mutex_lock(&lock); TYPE value = findEngine(env, name)->FIELD; pthread_mutex_unlock(&lock); return value; }

#define TRACE_FILTER(LEVEL, FIELD) \
    ENGINE_PROPERTY(Trace##LEVEL##Filter, jint, FIELD) \
    JNIEXPORT void JNICALL NAME(EngineAPI, addTrace##LEVEL##Filter)(JNIEnv *env, jclass cls, jstring name, jint value) \
    { pthread_mutex_lock(&lock); findEngine(env, name)->FIELD |= value; pthread_mutex_unlock(&lock); } \
    JNIEXPORT void JNICALL NAME(EngineAPI, removeTrace##LEVEL##Filter)(JNIEnv *env, jclass cls, jstring name, jint value) \
    { pthread_mutex_lock(&lock); findEngine(env, name)->FIELD &= ~value; pthread_mutex_unlock(&lock); }

ENGINE_PROPERTY(TimerParallelism, jlong, timerParallelism)
ENGINE_PROPERTY(TimerResolutionMilliseconds, jlong, timerResolutionMilliseconds)
ENGINE_PROPERTY(MinimumDispatchThreads, jint, minimumDispatchThreads)
ENGINE_PROPERTY(MaximumDispatchThreads, jint, maximumDispatchThreads)
ENGINE_PROPERTY(ShutdownTimeoutSeconds, jint, shutdownTimeoutSeconds)
TRACE_FILTER(Debug, traceDebugFilter)
TRACE_FILTER(Info, traceInfoFilter)
TRACE_FILTER(Warning, traceWarningFilter)
TRACE_FILTER(Fatal, traceFatalFilter)

/* ---- the node's engines, from the runtime stand-in --------------------- */

static jobject callEngines(JNIEnv *env, const char *method, const char *signature, jstring name)
{
    jclass cls = (*env)->FindClass(env, "com/kabira/platform/Engines");
    jmethodID id = (*env)->GetStaticMethodID(env, cls, method, signature);
    return name == NULL ? (*env)->CallStaticObjectMethod(env, cls, id)
                        : (*env)->CallStaticObjectMethod(env, cls, id, name);
}

JNIEXPORT jobjectArray JNICALL NAME(EngineAPI, getEngines)(JNIEnv *env, jclass cls)
{
    return (jobjectArray) callEngines(env, "getEngines", "()[Ljava/lang/String;", NULL);
}

JNIEXPORT jstring JNICALL NAME(EngineAPI, getEngineName)(JNIEnv *env, jclass cls, jstring name)
{
    return (jstring) callEngines(env, "getEngineName", "(Ljava/lang/String;)Ljava/lang/String;", name);
}

JNIEXPORT jstring JNICALL NAME(EngineAPI, getEngineState)(JNIEnv *env, jclass cls, jstring name)
{
    return (jstring) callEngines(env, "getEngineState", "(Ljava/lang/String;)Ljava/lang/String;", name);
}

JNIEXPORT jstring JNICALL NAME(EngineAPI, getEngineExitCode)(JNIEnv *env, jclass cls, jstring name)
{
    return (jstring) callEngines(env, "getEngineExitCode", "(Ljava/lang/String;)Ljava/lang/String;", name);
}
