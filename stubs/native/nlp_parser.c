/*
 * Stand-in for libnlp_parser.so, the native NLP parser behind com.baidu.nlp.NlpJNI, which can't be had.
 * quinitJNI reads the dictionary (GBK text, one "word<TAB>type" entry per line), checks that the
 * template can be read, and takes each name in the GBK contacts and apps (split at commas, semicolons,
 * white space, quotes and brackets, so that a JSON array and a plain list both work) as a word of type
 * "contact" or "app". quparseJNI cuts the GBK query into the longest dictionary words, left to right,
 * and answers in GBK:
 *   {"query":"<query>","slots":[{"word":"<word>","type":"<type>"},...]}
 * Before quinitJNI succeeds, and after qufreeJNI, quparseJNI returns null.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    char *word;
    size_t len;
    char *type;
} entry;

typedef struct {
    char *p;
    size_t n, cap;
    int failed;
} buf;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static entry *entries;
static int count, cap;
static int ready;

static void put(buf *b, const char *s, size_t n) {
    if (b->failed) {
        return;
    }
    if (b->n + n > b->cap) {
        size_t cap = (b->cap + n) * 2;
        char *p = realloc(b->p, cap);
        if (p == NULL) {
            b->failed = 1;
            return;
        }
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
}

/* A GBK character is one byte below 0x81, else two (the second may be '\\'). */
static size_t char_len(const char *s, size_t left) {
    return ((unsigned char) s[0] >= 0x81 && left > 1) ? 2 : 1;
}

static void put_string(buf *b, const char *s, size_t n) {
    size_t i, k;
    put(b, "\"", 1);
    for (i = 0; i < n; i += k) {
        unsigned char c = (unsigned char) s[i];
        k = char_len(s + i, n - i);
        if (k == 1 && (c == '"' || c == '\\')) {
            put(b, "\\", 1);
            put(b, s + i, 1);
        } else if (k == 1 && c < 0x20) {
            char esc[8];
            snprintf(esc, sizeof esc, "\\u%04x", c);
            put(b, esc, 6);
        } else {
            put(b, s + i, k);
        }
    }
    put(b, "\"", 1);
}

static void free_entries(void) {
    int i;
    for (i = 0; i < count; i++) {
        free(entries[i].word);
    }
    free(entries);
    entries = NULL;
    count = cap = 0;
    ready = 0;
}

/* Adds the word (len bytes) of the type; the type is kept after the word, in the same block. */
static int add_entry(const char *word, size_t len, const char *type) {
    size_t type_len = strlen(type);
    if (count == cap) {
        entry *grown = realloc(entries, sizeof(entry) * (cap = cap * 2 + 16));
        if (grown == NULL) {
            return -1;
        }
        entries = grown;
    }
    entries[count].word = malloc(len + type_len + 2);
    if (entries[count].word == NULL) {
        return -1;
    }
    memcpy(entries[count].word, word, len);
    entries[count].word[len] = '\0';
    memcpy(entries[count].word + len + 1, type, type_len + 1);
    entries[count].len = len;
    entries[count].type = entries[count].word + len + 1;
    count++;
    return 0;
}

/* Reads "word<TAB>type" lines; lines without a tab or with an empty word are skipped. */
static int load_dictionary(const char *path) {
    char line[1024];
    FILE *f = fopen(path, "rb");
    if (f == NULL) {
        return -1;
    }
    while (fgets(line, sizeof line, f) != NULL) {
        char *tab = strchr(line, '\t');
        size_t end = strcspn(line, "\r\n");
        line[end] = '\0';
        if (tab == NULL || tab == line || tab > line + end) {
            continue;
        }
        if (add_entry(line, (size_t) (tab - line), tab + 1) != 0) {
            fclose(f);
            return -1;
        }
    }
    fclose(f);
    return 0;
}

/* Adds each name in the GBK bytes (null for none) as a word of the type, walking whole characters. */
static int add_names(JNIEnv *env, jbyteArray names, const char *type) {
    size_t n, i, k, start = 0;
    int code = 0;
    char *s;
    if (names == NULL) {
        return 0;
    }
    n = (size_t) (*env)->GetArrayLength(env, names);
    s = (char *) (*env)->GetByteArrayElements(env, names, NULL);
    if (s == NULL) {
        return -1;
    }
    for (i = 0; i <= n && code == 0; i += k) {
        k = i < n ? char_len(s + i, n - i) : 1;
        if (i == n || (k == 1 && strchr(",; \t\r\n\f\v\"'[]{}()", s[i]) != NULL)) {
            if (i > start) {
                code = add_entry(s + start, i - start, type);
            }
            start = i + k;
        }
    }
    (*env)->ReleaseByteArrayElements(env, names, (jbyte *) s, JNI_ABORT);
    return code;
}

JNIEXPORT jint JNICALL Java_com_baidu_nlp_NlpJNI_quinitJNI(JNIEnv *env, jobject self, jstring resourceDir,
        jstring conf, jbyteArray domainJson, jbyteArray platformJson) {
    const char *template_path;
    const char *dict_path;
    FILE *template_file;
    int code = -1;
    if (resourceDir == NULL || conf == NULL) {
        return -1;
    }
    template_path = (*env)->GetStringUTFChars(env, resourceDir, NULL);
    dict_path = (*env)->GetStringUTFChars(env, conf, NULL);
    pthread_mutex_lock(&lock);
    free_entries();
    template_file = fopen(template_path, "rb");
    if (template_file != NULL) {
        fclose(template_file);
        code = (load_dictionary(dict_path) == 0 && add_names(env, domainJson, "contact") == 0
                && add_names(env, platformJson, "app") == 0) ? 0 : -1;
        if (code == 0) {
            ready = 1;
        } else {
            free_entries();
        }
    }
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, resourceDir, template_path);
    (*env)->ReleaseStringUTFChars(env, conf, dict_path);
    return code;
}

JNIEXPORT jstring JNICALL Java_com_baidu_nlp_NlpJNI_quveriosnJNI(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "nlp_parser stand-in 1.0");
}

JNIEXPORT jint JNICALL Java_com_baidu_nlp_NlpJNI_qufreeJNI(JNIEnv *env, jobject self) {
    int was_ready;
    pthread_mutex_lock(&lock);
    was_ready = ready;
    free_entries();
    pthread_mutex_unlock(&lock);
    return was_ready ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL Java_com_baidu_nlp_NlpJNI_quparseJNI(JNIEnv *env, jobject self, jbyteArray query) {
    buf b = {NULL, 0, 0, 0};
    jbyteArray result = NULL;
    size_t n, i, k;
    int e, best, slots = 0;
    char *q;
    if (query == NULL) {
        return NULL;
    }
    n = (size_t) (*env)->GetArrayLength(env, query);
    q = malloc(n + 1);
    if (q == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, query, 0, (jsize) n, (jbyte *) q);
    pthread_mutex_lock(&lock);
    if (ready) {
        put(&b, "{\"query\":", 9);
        put_string(&b, q, n);
        put(&b, ",\"slots\":[", 10);
        for (i = 0; i < n; i += k) {
            best = -1;
            for (e = 0; e < count; e++) {
                if (entries[e].len <= n - i && memcmp(q + i, entries[e].word, entries[e].len) == 0
                        && (best < 0 || entries[e].len > entries[best].len)) {
                    best = e;
                }
            }
            if (best < 0) {
                k = char_len(q + i, n - i);
                continue;
            }
            k = entries[best].len;
            if (slots++ > 0) {
                put(&b, ",", 1);
            }
            put(&b, "{\"word\":", 8);
            put_string(&b, entries[best].word, entries[best].len);
            put(&b, ",\"type\":", 8);
            put_string(&b, entries[best].type, strlen(entries[best].type));
            put(&b, "}", 1);
        }
        put(&b, "]}", 2);
        if (!b.failed) {
            result = (*env)->NewByteArray(env, (jsize) b.n);
            if (result != NULL) {
                (*env)->SetByteArrayRegion(env, result, 0, (jsize) b.n, (const jbyte *) b.p);
            }
        }
    }
    pthread_mutex_unlock(&lock);
    free(b.p);
    free(q);
    return result;
}
