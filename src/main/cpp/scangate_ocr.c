/*
 * Native bridge for Ocr.nativeRecognize: runs Tesseract (C API) on 8-bit grey
 * pixels and returns one row per word "x y w h confidence text", "#LINE" after
 * the last word of a text line and "#PARA" after the last word of a paragraph,
 * as OcrText.parse reads it. A result starting with "#ERROR" means Tesseract
 * could not start.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

typedef struct { char *data; size_t length, capacity; } Buffer;

static void append(Buffer *b, const char *text) {
    size_t n = strlen(text);
    if (b->length + n + 1 > b->capacity) {
        size_t capacity = (b->capacity + n + 1) * 2;
        char *grown = realloc(b->data, capacity);
        if (grown == NULL) return;
        b->data = grown;
        b->capacity = capacity;
    }
    memcpy(b->data + b->length, text, n + 1);
    b->length += n;
}

JNIEXPORT jstring JNICALL Java_com_brariro_scangate_Ocr_nativeRecognize(
        JNIEnv *env, jclass cls, jbyteArray gray, jint width, jint height,
        jstring dataPath, jstring languages) {
    const char *path = (*env)->GetStringUTFChars(env, dataPath, NULL);
    const char *langs = (*env)->GetStringUTFChars(env, languages, NULL);
    TessBaseAPI *api = TessBaseAPICreate();
    int failed = TessBaseAPIInit3(api, path, langs);
    (*env)->ReleaseStringUTFChars(env, dataPath, path);
    (*env)->ReleaseStringUTFChars(env, languages, langs);
    if (failed) {
        TessBaseAPIDelete(api);
        return (*env)->NewStringUTF(env, "#ERROR init");
    }

    jbyte *pixels = (*env)->GetByteArrayElements(env, gray, NULL);
    TessBaseAPISetImage(api, (const unsigned char *) pixels, width, height, 1, width);
    TessBaseAPISetSourceResolution(api, 300);
    Buffer out = {calloc(1, 1), 0, 1};
    if (TessBaseAPIRecognize(api, NULL) == 0) {
        TessResultIterator *it = TessBaseAPIGetIterator(api);
        const TessPageIterator *page = it ? TessResultIteratorGetPageIterator(it) : NULL;
        char row[64];
        if (it) do {
            char *word = TessResultIteratorGetUTF8Text(it, RIL_WORD);
            int left, top, right, bottom;
            if (word != NULL && TessPageIteratorBoundingBox(page, RIL_WORD, &left, &top, &right, &bottom)) {
                snprintf(row, sizeof row, "%d %d %d %d %d ", left, top, right - left, bottom - top,
                         (int) TessResultIteratorConfidence(it, RIL_WORD));
                append(&out, row);
                append(&out, word);
                append(&out, "\n");
            }
            TessDeleteText(word);
            if (TessPageIteratorIsAtFinalElement(page, RIL_TEXTLINE, RIL_WORD)) append(&out, "#LINE\n");
            if (TessPageIteratorIsAtFinalElement(page, RIL_PARA, RIL_WORD)) append(&out, "#PARA\n");
        } while (TessResultIteratorNext(it, RIL_WORD));
        if (it) TessResultIteratorDelete(it);
    }
    (*env)->ReleaseByteArrayElements(env, gray, pixels, JNI_ABORT);
    TessBaseAPIEnd(api);
    TessBaseAPIDelete(api);
    jstring result = (*env)->NewStringUTF(env, out.data);
    free(out.data);
    return result;
}
