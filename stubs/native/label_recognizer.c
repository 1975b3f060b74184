/*
 * Stand-in for the native engine libTalrerenLabelRecognizer.so. It implements the natives that
 * com.talreren.dlr.LabelRecognizer calls, hands the recognition to Tesseract and Leptonica, and keeps
 * each recognizer's template as JSON. Character models are kept by name; a model's text file gives
 * the characters that recognition is restricted to, and its Caffe files are not evaluated.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#include <cjson/cJSON.h>
#include <leptonica/allheaders.h>
#include <tesseract/capi.h>

#define JNI(type, name) JNIEXPORT type JNICALL Java_com_talreren_dlr_LabelRecognizer_##name

#define DLR_OK 0
#define DLR_ERR_FILE_NOT_FOUND -10005
#define DLR_ERR_IMAGE_READ -10012
#define DLR_ERR_PIXEL_FORMAT -10013
#define DLR_ERR_RECOGNITION -10020
#define DLR_ERR_JSON -10030
#define DLR_ERR_TEMPLATE_NAME -10036
#define DLR_ERR_PARAMETER -10038
#define DLR_ERR_FILE_WRITE -10040
#define DLR_ERR_CHARACTER_MODEL -10050

#define DEFAULT_TEMPLATE "{\"Name\":\"default\",\"CharacterModelName\":\"NumberLetter\"}"
/* The pixel format that recognizeImage passes: 4 bytes a pixel, R, G, B, A. */
#define FORMAT_RGBA_8888 10

typedef struct Model {
    char *name;
    char *characters;
    struct Model *next;
} Model;

typedef struct {
    TessBaseAPI *api;
    cJSON *settings;
} Instance;

static Model *models;
static pthread_mutex_t models_lock = PTHREAD_MUTEX_INITIALIZER;

static jobject exception(JNIEnv *env, int code, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/talreren/dlr/LabelRecognizerException");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/String;)V");
    return (*env)->NewObject(env, cls, init, code, (*env)->NewStringUTF(env, message));
}

static jobject success(JNIEnv *env) {
    return exception(env, DLR_OK, "Successful.");
}

/* A malloc'd copy of a Java string, or NULL for null. */
static char *copy_string(JNIEnv *env, jstring s) {
    if (s == NULL)
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
    return copy;
}

static jobject new_object(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static jint int_field(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->GetIntField(env, obj, field(env, obj, name, "I"));
}

static void set_int_field(JNIEnv *env, jobject obj, const char *name, jint value) {
    (*env)->SetIntField(env, obj, field(env, obj, name, "I"), value);
}

static jobject object_field(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj, field(env, obj, name, sig));
}

static void set_object_field(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    (*env)->SetObjectField(env, obj, field(env, obj, name, sig), value);
}

static const char *template_string(Instance *in, const char *key) {
    const char *value = cJSON_GetStringValue(cJSON_GetObjectItemCaseSensitive(in->settings, key));
    return value ? value : "";
}

static void replace_item(cJSON *object, const char *key, cJSON *item) {
    cJSON_DeleteItemFromObjectCaseSensitive(object, key);
    cJSON_AddItemToObject(object, key, item);
}

/* An error when the template name given by the caller is neither empty nor the current template's. */
static jobject template_error(JNIEnv *env, Instance *in, jstring name) {
    char *given = copy_string(env, name);
    int matches = given == NULL || given[0] == 0 || strcmp(given, template_string(in, "Name")) == 0;
    free(given);
    return matches ? NULL : exception(env, DLR_ERR_TEMPLATE_NAME, "Template name does not match.");
}

static jobject replace_template(JNIEnv *env, Instance *in, const char *content) {
    cJSON *settings = content ? cJSON_Parse(content) : NULL;
    if (!cJSON_IsObject(settings)) {
        cJSON_Delete(settings);
        return exception(env, DLR_ERR_JSON, "Invalid JSON template.");
    }
    cJSON_Delete(in->settings);
    in->settings = settings;
    return success(env);
}

JNI(jlong, nativeCreateInstance)(JNIEnv *env, jobject self) {
    Instance *in = calloc(1, sizeof(Instance));
    in->api = TessBaseAPICreate();
    if (TessBaseAPIInit3(in->api, NULL, "eng") != 0) {
        TessBaseAPIDelete(in->api);
        free(in);
        return 0;
    }
    in->settings = cJSON_Parse(DEFAULT_TEMPLATE);
    return (jlong) (intptr_t) in;
}

JNI(void, nativeDestroyInstance)(JNIEnv *env, jobject self, jlong pointer) {
    Instance *in = (Instance *) (intptr_t) pointer;
    TessBaseAPIEnd(in->api);
    TessBaseAPIDelete(in->api);
    cJSON_Delete(in->settings);
    free(in);
}

JNI(jstring, nativeGetVersion)(JNIEnv *env, jclass cls) {
    return (*env)->NewStringUTF(env, TessVersion());
}

/* The appended model of that name, or NULL. Called with models_lock held. */
static Model *find_model(const char *name) {
    Model *model = models;
    while (model && strcmp(model->name, name) != 0)
        model = model->next;
    return model;
}

JNI(void, nativeAppendCharacterModelBuffer)(JNIEnv *env, jclass cls, jstring name, jbyteArray prototxt,
                                            jbyteArray textFile, jbyteArray characterModel) {
    /* The text file lists the model's characters; white space only separates them. */
    jsize length = (*env)->GetArrayLength(env, textFile);
    jbyte *text = (*env)->GetByteArrayElements(env, textFile, NULL);
    char *characters = malloc(length + 1);
    int count = 0;
    for (jsize i = 0; i < length; i++)
        if (!strchr(" \t\r\n", text[i]))
            characters[count++] = text[i];
    characters[count] = 0;
    (*env)->ReleaseByteArrayElements(env, textFile, text, JNI_ABORT);

    char *model_name = copy_string(env, name);
    pthread_mutex_lock(&models_lock);
    Model *model = find_model(model_name);
    if (model) {
        free(model->characters);
        free(model_name);
    } else {
        model = calloc(1, sizeof(Model));
        model->name = model_name;
        model->next = models;
        models = model;
    }
    model->characters = characters;
    pthread_mutex_unlock(&models_lock);
}

/* Restricts recognition to the characters of the model that the settings name. */
static int use_character_model(Instance *in) {
    const char *name = template_string(in, "CharacterModelName");
    pthread_mutex_lock(&models_lock);
    Model *model = find_model(name);
    if (model)
        TessBaseAPISetVariable(in->api, "tessedit_char_whitelist", model->characters);
    pthread_mutex_unlock(&models_lock);
    return model != NULL;
}

static jobject line_result(JNIEnv *env, char *text, int left, int top, int right, int bottom) {
    jobject quad = new_object(env, "com/talreren/core/Quadrilateral");
    jobjectArray points = object_field(env, quad, "points", "[Landroid/graphics/Point;");
    jclass point_class = (*env)->FindClass(env, "android/graphics/Point");
    jmethodID point_init = (*env)->GetMethodID(env, point_class, "<init>", "(II)V");
    int xs[4] = {left, right, right, left}, ys[4] = {top, top, bottom, bottom};
    for (int k = 0; k < 4; k++)
        (*env)->SetObjectArrayElement(env, points, k, (*env)->NewObject(env, point_class, point_init, xs[k], ys[k]));

    jobject line = new_object(env, "com/talreren/dlr/DLRLineResult");
    set_object_field(env, line, "text", "Ljava/lang/String;", (*env)->NewStringUTF(env, text));
    set_object_field(env, line, "location", "Lcom/talreren/core/Quadrilateral;", quad);
    return line;
}

/*
 * One DLRResult with a DLRLineResult for each text line that Tesseract finds in pix, placed at
 * (x, y) of the whole image. Takes pix.
 */
static jobject recognize_part(JNIEnv *env, Instance *in, PIX *pix, int x, int y) {
    TessBaseAPISetImage2(in->api, pix);
    int failed = TessBaseAPIRecognize(in->api, NULL) != 0;
    pixDestroy(&pix);
    if (failed)
        return NULL;
    jclass line_class = (*env)->FindClass(env, "com/talreren/dlr/DLRLineResult");
    int count = 0, capacity = 8;
    jobject *lines = malloc(capacity * sizeof(jobject));
    TessResultIterator *it = TessBaseAPIGetIterator(in->api);
    TessPageIterator *page = TessResultIteratorGetPageIterator(it);
    do {
        char *text = it ? TessResultIteratorGetUTF8Text(it, RIL_TEXTLINE) : NULL;
        if (text == NULL)
            continue;
        size_t length = strlen(text);
        while (length > 0 && strchr(" \t\r\n", text[length - 1]))
            text[--length] = 0;
        int left, top, right, bottom;
        if (length > 0 && TessPageIteratorBoundingBox(page, RIL_TEXTLINE, &left, &top, &right, &bottom)) {
            if (count == capacity)
                lines = realloc(lines, (capacity *= 2) * sizeof(jobject));
            lines[count++] = line_result(env, text, x + left, y + top, x + right, y + bottom);
        }
        TessDeleteText(text);
    } while (it && TessPageIteratorNext(page, RIL_TEXTLINE));
    TessResultIteratorDelete(it);

    jobjectArray array = (*env)->NewObjectArray(env, count, line_class, NULL);
    for (int i = 0; i < count; i++)
        (*env)->SetObjectArrayElement(env, array, i, lines[i]);
    free(lines);
    jobject result = new_object(env, "com/talreren/dlr/DLRResult");
    set_object_field(env, result, "lineResults", "[Lcom/talreren/dlr/DLRLineResult;", array);
    return result;
}

/*
 * Recognizes pix (taken, NULL when it could not be decoded): one DLRResult for the whole image, or
 * one for each reference region of the template, holding the lines inside the region's bounding box.
 */
static jobject recognize(JNIEnv *env, Instance *in, PIX *pix, jstring templateName) {
    jobject error = pix == NULL ? exception(env, DLR_ERR_IMAGE_READ, "The image could not be decoded.")
            : template_error(env, in, templateName);
    if (error == NULL && !use_character_model(in))
        error = exception(env, DLR_ERR_CHARACTER_MODEL, "Character model not found.");
    cJSON *regions = cJSON_GetObjectItemCaseSensitive(in->settings, "ReferenceRegions");
    int region_count = cJSON_IsArray(regions) ? cJSON_GetArraySize(regions) : 0;
    int count = region_count > 0 ? region_count : 1;
    jclass result_class = (*env)->FindClass(env, "com/talreren/dlr/DLRResult");
    jobjectArray results = (*env)->NewObjectArray(env, count, result_class, NULL);
    for (int i = 0; i < count && error == NULL; i++) {
        int left = 0, top = 0;
        BOX *box = NULL;
        if (region_count > 0) {
            /* A region is [x0, y0, x1, y1, x2, y2, x3, y3]. */
            cJSON *region = cJSON_GetArrayItem(regions, i);
            int right = 0, bottom = 0;
            left = top = INT32_MAX;
            for (int k = 0; k < 8; k++) {
                int v = (int) cJSON_GetNumberValue(cJSON_GetArrayItem(region, k));
                int *low = k % 2 ? &top : &left, *high = k % 2 ? &bottom : &right;
                if (v < *low) *low = v;
                if (v > *high) *high = v;
            }
            box = boxCreate(left, top, right - left, bottom - top);
        }
        PIX *part = box ? pixClipRectangle(pix, box, NULL) : pixClone(pix);
        boxDestroy(&box);
        jobject result = part ? recognize_part(env, in, part, left, top) : NULL;
        if (result == NULL)
            error = exception(env, DLR_ERR_RECOGNITION, "Recognition failed.");
        (*env)->SetObjectArrayElement(env, results, i, result);
    }
    pixDestroy(&pix);
    if (error)
        return error;
    jobject inner = new_object(env, "com/talreren/dlr/InnerResult");
    set_object_field(env, inner, "dlrResults", "[Lcom/talreren/dlr/DLRResult;", results);
    return inner;
}

JNI(jobject, nativeRecognizeFile)(JNIEnv *env, jobject self, jlong pointer, jstring filePath, jstring templateName) {
    char *path = copy_string(env, filePath);
    jobject ret = path == NULL || access(path, R_OK) != 0
            ? exception(env, DLR_ERR_FILE_NOT_FOUND, "File not found.")
            : recognize(env, (Instance *) (intptr_t) pointer, pixRead(path), templateName);
    free(path);
    return ret;
}

JNI(jobject, nativeRecognizeFileInMemory)(JNIEnv *env, jobject self, jlong pointer, jbyteArray buffer, jstring templateName) {
    jsize length = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    PIX *pix = pixReadMem((const l_uint8 *) bytes, length);
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return recognize(env, (Instance *) (intptr_t) pointer, pix, templateName);
}

JNI(jobject, nativeRecognizeBuffer)(JNIEnv *env, jobject self, jlong pointer, jobject image, jstring templateName) {
    Instance *in = (Instance *) (intptr_t) pointer;
    jbyteArray buffer = object_field(env, image, "bytes", "[B");
    int width = int_field(env, image, "width"), height = int_field(env, image, "height");
    int stride = int_field(env, image, "stride");
    if (int_field(env, image, "format") != FORMAT_RGBA_8888 || buffer == NULL
            || (*env)->GetArrayLength(env, buffer) < (jlong) stride * height)
        return exception(env, DLR_ERR_PIXEL_FORMAT, "Unsupported pixel format or short buffer.");
    jbyte *bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    PIX *pix = pixCreate(width, height, 32);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            const unsigned char *p = (const unsigned char *) bytes + (size_t) y * stride + x * 4;
            pixGetData(pix)[y * pixGetWpl(pix) + x] = (l_uint32) p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3];
        }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
    return recognize(env, in, pix, templateName);
}

JNI(jobject, nativeRotateImage)(JNIEnv *env, jclass cls, jobject src, jint degrees) {
    int width = int_field(env, src, "width"), height = int_field(env, src, "height");
    int stride = int_field(env, src, "stride");
    if (int_field(env, src, "format") != FORMAT_RGBA_8888) {
        (*env)->Throw(env, exception(env, DLR_ERR_PIXEL_FORMAT, "Unsupported pixel format."));
        return NULL;
    }
    if (degrees != 90 && degrees != 180 && degrees != 270) {
        (*env)->Throw(env, exception(env, DLR_ERR_PARAMETER, "The angle must be 90, 180 or 270 degrees."));
        return NULL;
    }
    /* Turned clockwise: a quarter turn swaps width and height. */
    int out_width = degrees == 180 ? width : height, out_height = degrees == 180 ? height : width;
    int out_stride = out_width * 4;
    jbyteArray in_array = object_field(env, src, "bytes", "[B");
    jbyte *in = (*env)->GetByteArrayElements(env, in_array, NULL);
    jbyte *out = malloc((size_t) out_stride * out_height);
    for (int y = 0; y < height; y++)
        for (int x = 0; x < width; x++) {
            int ox = degrees == 90 ? height - 1 - y : degrees == 180 ? width - 1 - x : y;
            int oy = degrees == 90 ? x : degrees == 180 ? height - 1 - y : width - 1 - x;
            memcpy(out + (size_t) oy * out_stride + ox * 4, in + (size_t) y * stride + x * 4, 4);
        }
    (*env)->ReleaseByteArrayElements(env, in_array, in, JNI_ABORT);

    jobject image = new_object(env, "com/talreren/core/ImageData");
    jbyteArray out_array = (*env)->NewByteArray(env, out_stride * out_height);
    (*env)->SetByteArrayRegion(env, out_array, 0, out_stride * out_height, out);
    free(out);
    set_object_field(env, image, "bytes", "[B", out_array);
    set_int_field(env, image, "width", out_width);
    set_int_field(env, image, "height", out_height);
    set_int_field(env, image, "stride", out_stride);
    set_int_field(env, image, "format", FORMAT_RGBA_8888);
    return image;
}

JNI(jobject, nativeGetRuntimeSettings)(JNIEnv *env, jobject self, jlong pointer) {
    Instance *in = (Instance *) (intptr_t) pointer;
    jobject settings = new_object(env, "com/talreren/dlr/DLRRuntimeSettings");
    set_object_field(env, settings, "characterModelName", "Ljava/lang/String;",
                     (*env)->NewStringUTF(env, template_string(in, "CharacterModelName")));
    return settings;
}

JNI(jobject, nativeUpdateRuntimeSettings)(JNIEnv *env, jobject self, jlong pointer, jobject settings) {
    Instance *in = (Instance *) (intptr_t) pointer;
    char *name = settings ? copy_string(env, object_field(env, settings, "characterModelName", "Ljava/lang/String;")) : NULL;
    if (name == NULL)
        return exception(env, DLR_ERR_PARAMETER, "The settings name no character model.");
    replace_item(in->settings, "CharacterModelName", cJSON_CreateString(name));
    free(name);
    return success(env);
}

JNI(jobject, nativeResetRuntimeSettings)(JNIEnv *env, jobject self, jlong pointer) {
    return replace_template(env, (Instance *) (intptr_t) pointer, DEFAULT_TEMPLATE);
}

JNI(jobject, nativeInitRuntimeSettings)(JNIEnv *env, jobject self, jlong pointer, jstring content) {
    char *json = copy_string(env, content);
    jobject ret = replace_template(env, (Instance *) (intptr_t) pointer, json);
    free(json);
    return ret;
}

JNI(jobject, nativeInitRuntimeSettingsFromFile)(JNIEnv *env, jobject self, jlong pointer, jstring filePath) {
    char *path = copy_string(env, filePath);
    FILE *file = path ? fopen(path, "rb") : NULL;
    free(path);
    if (file == NULL)
        return exception(env, DLR_ERR_FILE_NOT_FOUND, "File not found.");
    fseek(file, 0, SEEK_END);
    long length = ftell(file);
    rewind(file);
    char *json = calloc(length + 1, 1);
    fread(json, 1, length, file);
    fclose(file);
    jobject ret = replace_template(env, (Instance *) (intptr_t) pointer, json);
    free(json);
    return ret;
}

JNI(jobject, nativeOutputRuntimeSettings)(JNIEnv *env, jobject self, jlong pointer, jstring templateName) {
    Instance *in = (Instance *) (intptr_t) pointer;
    jobject error = template_error(env, in, templateName);
    if (error)
        return error;
    char *json = cJSON_Print(in->settings);
    jstring ret = (*env)->NewStringUTF(env, json);
    free(json);
    return ret;
}

JNI(jobject, nativeOutputRuntimeSettingsToFile)(JNIEnv *env, jobject self, jlong pointer, jstring templateName, jstring filePath) {
    jobject json = Java_com_talreren_dlr_LabelRecognizer_nativeOutputRuntimeSettings(env, self, pointer, templateName);
    if (!(*env)->IsInstanceOf(env, json, (*env)->FindClass(env, "java/lang/String")))
        return json;
    char *path = copy_string(env, filePath), *text = copy_string(env, json);
    FILE *file = path ? fopen(path, "w") : NULL;
    if (file) {
        fputs(text, file);
        fclose(file);
    }
    free(path);
    free(text);
    return file ? success(env) : exception(env, DLR_ERR_FILE_WRITE, "The file could not be written.");
}

/* Element index of the template's array modeName (a mode array), or NULL with *error set. */
static cJSON *mode_element(JNIEnv *env, Instance *in, jstring modeName, jint index, jobject *error) {
    char *mode = copy_string(env, modeName);
    cJSON *modes = mode ? cJSON_GetObjectItemCaseSensitive(in->settings, mode) : NULL;
    free(mode);
    cJSON *element = cJSON_IsArray(modes) ? cJSON_GetArrayItem(modes, index) : NULL;
    if (!cJSON_IsArray(modes))
        *error = exception(env, DLR_ERR_PARAMETER, "Unknown mode.");
    else if (index < 0 || !cJSON_IsObject(element))
        *error = exception(env, DLR_ERR_PARAMETER, "Mode index out of range.");
    return *error ? NULL : element;
}

JNI(jobject, nativeSetModeArgument)(JNIEnv *env, jobject self, jlong pointer, jstring modeName, jint index,
                                    jstring argumentName, jstring argumentValue) {
    jobject error = NULL;
    cJSON *element = mode_element(env, (Instance *) (intptr_t) pointer, modeName, index, &error);
    if (element == NULL)
        return error;
    char *name = copy_string(env, argumentName), *value = copy_string(env, argumentValue);
    if (name && value)
        replace_item(element, name, cJSON_CreateString(value));
    free(name);
    free(value);
    return name && value ? success(env) : exception(env, DLR_ERR_PARAMETER, "Argument name or value is null.");
}

JNI(jobject, nativeGetModeArgument)(JNIEnv *env, jobject self, jlong pointer, jstring modeName, jint index,
                                    jstring argumentName) {
    jobject error = NULL;
    cJSON *element = mode_element(env, (Instance *) (intptr_t) pointer, modeName, index, &error);
    if (element == NULL)
        return error;
    char *name = copy_string(env, argumentName);
    cJSON *argument = name ? cJSON_GetObjectItemCaseSensitive(element, name) : NULL;
    free(name);
    if (argument == NULL)
        return exception(env, DLR_ERR_PARAMETER, "Argument not set.");
    if (cJSON_IsString(argument))
        return (*env)->NewStringUTF(env, argument->valuestring);
    char *text = cJSON_PrintUnformatted(argument);
    jstring ret = (*env)->NewStringUTF(env, text);
    free(text);
    return ret;
}

JNI(jobject, nativeUpdateReferenceRegionFromBarcodeResults)(JNIEnv *env, jobject self, jlong pointer,
                                                            jobjectArray results, jstring templateName) {
    Instance *in = (Instance *) (intptr_t) pointer;
    jobject error = template_error(env, in, templateName);
    if (error)
        return error;
    cJSON *regions = cJSON_CreateArray();
    for (jsize i = 0; i < (*env)->GetArrayLength(env, results); i++) {
        jobject barcode = (*env)->GetObjectArrayElement(env, results, i);
        jobject location = barcode ? object_field(env, barcode, "location", "Lcom/talreren/core/Quadrilateral;") : NULL;
        if (location == NULL) {
            cJSON_Delete(regions);
            return exception(env, DLR_ERR_PARAMETER, "A barcode result has no location.");
        }
        jobjectArray points = object_field(env, location, "points", "[Landroid/graphics/Point;");
        cJSON *region = cJSON_CreateArray();
        cJSON_AddItemToArray(regions, region);
        for (int k = 0; k < 4; k++) {
            jobject point = (*env)->GetObjectArrayElement(env, points, k);
            cJSON_AddItemToArray(region, cJSON_CreateNumber(int_field(env, point, "x")));
            cJSON_AddItemToArray(region, cJSON_CreateNumber(int_field(env, point, "y")));
        }
    }
    replace_item(in->settings, "ReferenceRegions", regions);
    return success(env);
}
