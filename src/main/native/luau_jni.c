/*
 * The natives of io.github.dranovio.luau.internal.jni.NativeBindings, over Lua 5.4 and the Luau
 * stand-in in stubs/luau.
 */
#include <jni.h>

#include <limits.h>
#include <stdatomic.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#include <lauxlib.h>
#include <lua.h>
#include <lualib.h>

#include "luau_stub.h"

#define ABI_VERSION 10
#define PKG "io/github/dranovio/luau/internal/jni/"
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_io_github_dranovio_luau_internal_jni_NativeBindings_##name

enum { COMPLETED, RUNTIME_ERROR, TIME_LIMIT, CHECK_LIMIT, MEMORY_LIMIT, HOST_FAILED, VALUE_CODEC,
       HOST_CALL_LIMIT, HOST_OUTPUT_LIMIT, PAUSED, TERMINATED };
enum { OP_EXECUTE, OP_INITIALIZE, OP_INVOKE };
/* NativeValue.kind, as NativeValueCodec numbers it. */
enum { NIL, BOOLEAN, NUMBER, STRING, BUFFER, ARRAY, TABLE };
enum { BREAKPOINT_PAUSE, REQUESTED_PAUSE, STEP_PAUSE };
enum { RESUME, STEP_INTO, STEP_OVER, STEP_OUT };
enum { MAX_DEPTH = 32, MAX_NODES = 10000, MAX_STRING_BYTES = 512 * 1024,
       MAX_BUFFER_BYTES = 1024 * 1024, MAX_TOTAL_BYTES = 1024 * 1024 };

static struct {
    jclass exception, diagnostic, result, value, pause, frame, bytes;
    jmethodID diagnostic_new, result_new, value_new, pause_new, frame_new, exports, invoke;
    jfieldID kind, boolean_value, number_value, value_bytes, elements, keys;
    jfieldID host_status, host_values, host_message, host_output;
} J;

typedef struct {
    char *module;
    int line;
} Breakpoint;

/* One Lua state: an instance, or the state of one execute call. */
typedef struct {
    lua_State *L;
    size_t used, peak, limit;
    int refused, in_run;
    void *refused_block;
    size_t refused_old, refused_new;
    char **names;
    int name_count;
    int modules_ref, co_ref, exports_ref;
    jobject registry;
    /* The run in progress: its operation, budget, counters and end. */
    JNIEnv *env;
    jobject context;
    jobjectArray args;
    char *export_name;
    int op, status, step, step_depth;
    char message[512];
    lua_State *co;
    long long time_limit, max_checks, max_host_calls, output_limit;
    long long checks, host_calls, output, elapsed, since;
    jobject pause;
    atomic_int pause_requested, terminate_requested;
    Breakpoint *breakpoints;
    int breakpoint_count;
} Vm;

static Vm *vm_of(lua_State *L) {
    void *vm;
    lua_getallocf(L, &vm);
    return vm;
}

static long long now_nanos(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return (long long)t.tv_sec * 1000000000LL + t.tv_nsec;
}

/* Sets the status that ends the run; the first one stays. */
static void end_run(Vm *vm, int status, const char *message, size_t length) {
    if (vm->status) return;
    vm->status = status;
    if (length >= sizeof vm->message) length = sizeof vm->message - 1;
    memcpy(vm->message, message, length);
    vm->message[length] = '\0';
}

static void end_with(Vm *vm, int status, const char *message) {
    end_run(vm, status, message, strlen(message));
}

/* Counts the bytes in use against the limit. Lua retries a refused block once, after an emergency
 * collection that only frees; a refusal of that retry, or any other request where the retry should
 * come, makes the refusal final and ends the run. */
static void *allocate(void *ud, void *block, size_t old_size, size_t new_size) {
    Vm *vm = ud;
    size_t old = block != NULL ? old_size : 0;
    if (new_size == 0) {
        free(block);
        vm->used -= old;
        return NULL;
    }
    int retry = vm->refused && block == vm->refused_block && old_size == vm->refused_old
                && new_size == vm->refused_new;
    if (vm->refused && !retry && vm->in_run) end_with(vm, MEMORY_LIMIT, "Memory limit exceeded");
    vm->refused = 0;
    if (new_size > old && vm->used - old + new_size > vm->limit) {
        if (retry && vm->in_run) end_with(vm, MEMORY_LIMIT, "Memory limit exceeded");
        vm->refused = !retry;
        vm->refused_block = block;
        vm->refused_old = old_size;
        vm->refused_new = new_size;
        return NULL;
    }
    void *grown = realloc(block, new_size);
    if (grown == NULL) return NULL;
    vm->used = vm->used - old + new_size;
    if (vm->used > vm->peak) vm->peak = vm->used;
    return grown;
}

static jbyteArray to_bytes(JNIEnv *env, const char *text, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize)length);
    if (array != NULL) (*env)->SetByteArrayRegion(env, array, 0, (jsize)length, (const jbyte *)text);
    return array;
}

/* A NUL-terminated copy of a Java byte array, or NULL. */
static char *to_cstring(JNIEnv *env, jbyteArray array, size_t *length) {
    jsize n = (*env)->GetArrayLength(env, array);
    char *text = malloc((size_t)n + 1);
    if (text == NULL) return NULL;
    (*env)->GetByteArrayRegion(env, array, 0, n, (jbyte *)text);
    text[n] = '\0';
    if (length != NULL) *length = (size_t)n;
    return text;
}

/* NUL-terminated copies of names[i] and texts[i], with the texts' lengths; 0 when one fails. */
static int to_cstrings(JNIEnv *env, jobjectArray names, jobjectArray texts, char **name_texts, char **text_texts,
                       size_t *lengths) {
    jsize count = (*env)->GetArrayLength(env, names);
    for (jsize i = 0; i < count; i++) {
        jobject name = (*env)->GetObjectArrayElement(env, names, i);
        jobject text = (*env)->GetObjectArrayElement(env, texts, i);
        name_texts[i] = to_cstring(env, name, NULL);
        text_texts[i] = to_cstring(env, text, &lengths[i]);
        (*env)->DeleteLocalRef(env, name);
        (*env)->DeleteLocalRef(env, text);
        if (name_texts[i] == NULL || text_texts[i] == NULL) return 0;
    }
    return 1;
}

static void throw_native(JNIEnv *env, const char *message) {
    if (!(*env)->ExceptionCheck(env)) (*env)->ThrowNew(env, J.exception, message);
}

static int utf8_valid(const unsigned char *s, size_t n) {
    for (size_t i = 0; i < n;) {
        unsigned c = s[i], point, minimum;
        size_t width;
        if (c < 0x80) {
            i++;
            continue;
        }
        if ((c & 0xE0) == 0xC0) {
            width = 2, point = c & 0x1F, minimum = 0x80;
        } else if ((c & 0xF0) == 0xE0) {
            width = 3, point = c & 0x0F, minimum = 0x800;
        } else if ((c & 0xF8) == 0xF0) {
            width = 4, point = c & 0x07, minimum = 0x10000;
        } else {
            return 0;
        }
        if (i + width > n) return 0;
        for (size_t k = 1; k < width; k++) {
            if ((s[i + k] & 0xC0) != 0x80) return 0;
            point = point << 6 | (s[i + k] & 0x3F);
        }
        if (point < minimum || point > 0x10FFFF || (point >= 0xD800 && point <= 0xDFFF)) return 0;
        i += width;
    }
    return 1;
}

/* ---- Values ---------------------------------------------------------------------------------- */

typedef struct {
    int nodes;
    long strings, buffers, total;
} Budget;

static int charge(Budget *budget, long *category, size_t count, long maximum) {
    if ((long)count > maximum - *category || (long)count > MAX_TOTAL_BYTES - budget->total) return 0;
    *category += (long)count;
    budget->total += (long)count;
    return 1;
}

static jobject new_value(JNIEnv *env, int kind, jboolean flag, double number, jbyteArray bytes,
                         jobjectArray elements, jobjectArray keys) {
    return (*env)->NewObject(env, J.value, J.value_new, kind, flag, number, bytes, elements, keys);
}

/* A string or a buffer as a NativeValue, or NULL past the limits. */
static jobject bytes_value(JNIEnv *env, lua_State *L, int index, Budget *budget, int kind) {
    size_t length = lua_rawlen(L, index);
    const char *text = kind == STRING ? lua_tostring(L, index) : lua_touserdata(L, index);
    int fits = kind == STRING ? utf8_valid((const unsigned char *)text, length)
                                    && charge(budget, &budget->strings, length, MAX_STRING_BYTES)
                              : charge(budget, &budget->buffers, length, MAX_BUFFER_BYTES);
    if (!fits) return NULL;
    jbyteArray bytes = to_bytes(env, text, length);
    return bytes == NULL ? NULL : new_value(env, kind, JNI_FALSE, 0, bytes, NULL, NULL);
}

/* The Lua value at index as a NativeValue, or NULL when it cannot cross. */
static jobject to_java(JNIEnv *env, lua_State *L, int index, Budget *budget, int depth) {
    if (depth > MAX_DEPTH || ++budget->nodes > MAX_NODES || !lua_checkstack(L, 4)) return NULL;
    index = lua_absindex(L, index);
    switch (lua_type(L, index)) {
    case LUA_TNIL:
        return new_value(env, NIL, JNI_FALSE, 0, NULL, NULL, NULL);
    case LUA_TBOOLEAN:
        return new_value(env, BOOLEAN, (jboolean)lua_toboolean(L, index), 0, NULL, NULL, NULL);
    case LUA_TNUMBER:
        return new_value(env, NUMBER, JNI_FALSE, lua_tonumber(L, index), NULL, NULL, NULL);
    case LUA_TSTRING:
        return bytes_value(env, L, index, budget, STRING);
    case LUA_TUSERDATA:
        return luaL_testudata(L, index, LUAU_STUB_BUFFER) ? bytes_value(env, L, index, budget, BUFFER) : NULL;
    case LUA_TTABLE:
        break;
    default:
        return NULL;
    }
    lua_Integer count = 0, largest = 0;
    int strings = 1, integers = 1;
    for (lua_pushnil(L); lua_next(L, index); lua_pop(L, 1)) {
        lua_Integer key = lua_isinteger(L, -2) ? lua_tointeger(L, -2) : 0;
        count++;
        if (lua_type(L, -2) == LUA_TSTRING) {
            integers = 0;
        } else if (key >= 1 && key <= INT_MAX) {
            strings = 0;
            if (key > largest) largest = key;
        } else {
            strings = integers = 0;
        }
    }
    int array = count > 0 && integers && largest == count;
    if (!array && !strings) return NULL;
    jobjectArray elements = (*env)->NewObjectArray(env, (jsize)count, J.value, NULL);
    jobjectArray keys = array ? NULL : (*env)->NewObjectArray(env, (jsize)count, J.bytes, NULL);
    if (elements == NULL || (!array && keys == NULL)) return NULL;
    if (array) {
        for (lua_Integer i = 1; i <= count; i++) {
            lua_rawgeti(L, index, i);
            jobject element = to_java(env, L, -1, budget, depth + 1);
            lua_pop(L, 1);
            if (element == NULL) return NULL;
            (*env)->SetObjectArrayElement(env, elements, (jsize)(i - 1), element);
            (*env)->DeleteLocalRef(env, element);
        }
        return new_value(env, ARRAY, JNI_FALSE, 0, NULL, elements, NULL);
    }
    jsize slot = 0;
    for (lua_pushnil(L); lua_next(L, index); lua_pop(L, 1), slot++) {
        size_t length;
        const char *key = lua_tolstring(L, -2, &length);
        jobject element;
        jbyteArray key_bytes;
        if (!utf8_valid((const unsigned char *)key, length)
            || !charge(budget, &budget->strings, length, MAX_STRING_BYTES)
            || (key_bytes = to_bytes(env, key, length)) == NULL
            || (element = to_java(env, L, -1, budget, depth + 1)) == NULL) {
            lua_pop(L, 2);
            return NULL;
        }
        (*env)->SetObjectArrayElement(env, keys, slot, key_bytes);
        (*env)->SetObjectArrayElement(env, elements, slot, element);
        (*env)->DeleteLocalRef(env, key_bytes);
        (*env)->DeleteLocalRef(env, element);
    }
    return new_value(env, TABLE, JNI_FALSE, 0, NULL, elements, keys);
}

/* The count values from index first as a NativeValue[], or NULL when one cannot cross. */
static jobjectArray to_java_values(JNIEnv *env, lua_State *L, int first, int count) {
    Budget budget = {0};
    jobjectArray values = (*env)->NewObjectArray(env, count, J.value, NULL);
    for (int i = 0; values != NULL && i < count; i++) {
        jobject value = to_java(env, L, first + i, &budget, 0);
        if (value == NULL) values = NULL;
        else (*env)->SetObjectArrayElement(env, values, i, value);
    }
    if (values == NULL) (*env)->ExceptionClear(env);
    return values;
}

static void push_bytes(JNIEnv *env, lua_State *L, jbyteArray array) {
    jsize length = (*env)->GetArrayLength(env, array);
    jbyte *bytes = (*env)->GetByteArrayElements(env, array, NULL);
    lua_pushlstring(L, (const char *)bytes, (size_t)length);
    (*env)->ReleaseByteArrayElements(env, array, bytes, JNI_ABORT);
}

/* Pushes a NativeValue; the Java side has checked it against the codec limits already. */
static void push_value(JNIEnv *env, lua_State *L, jobject value) {
    luaL_checkstack(L, 4, NULL);
    jint kind = (*env)->GetIntField(env, value, J.kind);
    jobject bytes = (*env)->GetObjectField(env, value, J.value_bytes);
    jobjectArray elements = (*env)->GetObjectField(env, value, J.elements);
    jobjectArray keys = (*env)->GetObjectField(env, value, J.keys);
    jsize count = elements != NULL ? (*env)->GetArrayLength(env, elements) : 0;
    switch (kind) {
    case BOOLEAN:
        lua_pushboolean(L, (*env)->GetBooleanField(env, value, J.boolean_value));
        break;
    case NUMBER:
        lua_pushnumber(L, (*env)->GetDoubleField(env, value, J.number_value));
        break;
    case STRING:
        push_bytes(env, L, bytes);
        break;
    case BUFFER: {
        jsize length = (*env)->GetArrayLength(env, bytes);
        (*env)->GetByteArrayRegion(env, bytes, 0, length, lua_newuserdatauv(L, (size_t)length, 0));
        luaL_setmetatable(L, LUAU_STUB_BUFFER);
        break;
    }
    case ARRAY:
    case TABLE:
        lua_createtable(L, kind == ARRAY ? count : 0, kind == TABLE ? count : 0);
        for (jsize i = 0; i < count; i++) {
            jobject element = (*env)->GetObjectArrayElement(env, elements, i);
            if (kind == TABLE) {
                jobject key = (*env)->GetObjectArrayElement(env, keys, i);
                push_bytes(env, L, key);
                (*env)->DeleteLocalRef(env, key);
            }
            push_value(env, L, element);
            if (kind == ARRAY) lua_rawseti(L, -2, i + 1);
            else lua_rawset(L, -3);
            (*env)->DeleteLocalRef(env, element);
        }
        break;
    default:
        lua_pushnil(L);
    }
    (*env)->DeleteLocalRef(env, bytes);
    (*env)->DeleteLocalRef(env, elements);
    (*env)->DeleteLocalRef(env, keys);
}

/* ---- Host modules and require ---------------------------------------------------------------- */

/* A host module's export: upvalues are the module and export names. */
static int host_call(lua_State *L) {
    Vm *vm = vm_of(L);
    JNIEnv *env = vm->env;
    if (vm->status || !vm->in_run) return lua_yield(L, 0);
    if (vm->host_calls >= vm->max_host_calls) {
        end_with(vm, HOST_CALL_LIMIT, "Host call limit exceeded");
        return lua_yield(L, 0);
    }
    vm->host_calls++;
    if ((*env)->PushLocalFrame(env, 32) < 0) {
        (*env)->ExceptionClear(env);
        end_with(vm, HOST_FAILED, "Host function failed internally");
        return lua_yield(L, 0);
    }
    size_t length;
    jobject result = NULL;
    jobjectArray args = to_java_values(env, L, 1, lua_gettop(L));
    if (args == NULL) {
        end_with(vm, VALUE_CODEC, "Host value boundary limit exceeded");
    } else {
        const char *module = lua_tolstring(L, lua_upvalueindex(1), &length);
        jbyteArray module_bytes = to_bytes(env, module, length);
        const char *name = lua_tolstring(L, lua_upvalueindex(2), &length);
        jbyteArray name_bytes = to_bytes(env, name, length);
        result = (*env)->CallObjectMethod(env, vm->registry, J.invoke, module_bytes, name_bytes, args,
                                          vm->context);
        if ((*env)->ExceptionCheck(env) || result == NULL) {
            (*env)->ExceptionClear(env);
            result = NULL;
            end_with(vm, HOST_FAILED, "Host function failed internally");
        }
    }
    if (result == NULL) {
        (*env)->PopLocalFrame(env, NULL);
        return lua_yield(L, 0);
    }
    jint status = (*env)->GetIntField(env, result, J.host_status);
    jlong output = (*env)->GetLongField(env, result, J.host_output);
    vm->output = output > LLONG_MAX - vm->output ? LLONG_MAX : vm->output + output;
    jbyteArray message = (*env)->GetObjectField(env, result, J.host_message);
    int pushed = 0;
    if (vm->output > vm->output_limit) {
        end_with(vm, HOST_OUTPUT_LIMIT, "Host output limit exceeded");
    } else if (status == 0) {
        jobjectArray values = (*env)->GetObjectField(env, result, J.host_values);
        pushed = (*env)->GetArrayLength(env, values);
        luaL_checkstack(L, pushed, NULL);
        for (int i = 0; i < pushed; i++) push_value(env, L, (*env)->GetObjectArrayElement(env, values, i));
    } else if (status == 1) {
        push_bytes(env, L, message);
    } else {
        char *text = to_cstring(env, message, &length);
        end_run(vm, status == 2 ? HOST_FAILED : VALUE_CODEC, text != NULL ? text : "", text != NULL ? length : 0);
        free(text);
    }
    (*env)->PopLocalFrame(env, NULL);
    if (vm->status) return lua_yield(L, 0);
    return status == 1 ? lua_error(L) : pushed;
}

/* Keeps a source module's first result; stack: name, result. */
static int require_done(lua_State *L, int status, lua_KContext context) {
    (void)status;
    (void)context;
    lua_settop(L, 2);
    if (lua_isnil(L, 2)) {
        lua_pushboolean(L, 1);
        lua_replace(L, 2);
    }
    lua_pushvalue(L, 1);
    lua_pushvalue(L, 2);
    lua_rawset(L, lua_upvalueindex(2));
    return 1;
}

/* require(name): upvalues are the table of module chunks and the table of loaded modules. */
static int require_module(lua_State *L) {
    size_t length;
    const char *name = luaL_checklstring(L, 1, &length);
    lua_settop(L, 1);
    lua_pushvalue(L, 1);
    if (lua_rawget(L, lua_upvalueindex(2)) != LUA_TNIL) return 1;
    lua_pop(L, 1);
    lua_pushvalue(L, 1);
    if (lua_rawget(L, lua_upvalueindex(1)) == LUA_TFUNCTION) {
        lua_callk(L, 0, 1, 0, require_done);
        return require_done(L, LUA_OK, 0);
    }
    lua_settop(L, 1);
    Vm *vm = vm_of(L);
    JNIEnv *env = vm->env;
    jobjectArray exports = NULL;
    jbyteArray name_bytes = to_bytes(env, name, length);
    if (vm->in_run && name_bytes != NULL) {
        exports = (*env)->CallObjectMethod(env, vm->registry, J.exports, name_bytes);
    }
    (*env)->ExceptionClear(env);
    if (exports == NULL) return luaL_error(L, "module not found: %s", name);
    jsize count = (*env)->GetArrayLength(env, exports);
    lua_createtable(L, 0, count);
    for (jsize i = 0; i < count; i++) {
        jobject export_name = (*env)->GetObjectArrayElement(env, exports, i);
        push_bytes(env, L, export_name);
        lua_pushvalue(L, 1);
        lua_pushvalue(L, -2);
        lua_pushcclosure(L, host_call, 2);
        lua_rawset(L, -3);
        (*env)->DeleteLocalRef(env, export_name);
    }
    lua_pushvalue(L, 1);
    lua_pushvalue(L, -2);
    lua_rawset(L, lua_upvalueindex(2));
    return 1;
}

/* ---- States ---------------------------------------------------------------------------------- */

typedef struct {
    Vm *vm;
    char **codes;
    size_t *lengths;
} Load;

/* Opens the libraries and loads every module's bytecode (protected). */
static int load_state(lua_State *L) {
    Load *load = lua_touserdata(L, 1);
    Vm *vm = load->vm;
    static const luaL_Reg libraries[] = {{LUA_GNAME, luaopen_base}, {LUA_STRLIBNAME, luaopen_string},
        {LUA_TABLIBNAME, luaopen_table}, {LUA_MATHLIBNAME, luaopen_math},
        {LUA_COLIBNAME, luaopen_coroutine}, {LUA_UTF8LIBNAME, luaopen_utf8}};
    for (size_t i = 0; i < sizeof libraries / sizeof *libraries; i++) {
        luaL_requiref(L, libraries[i].name, libraries[i].func, 1);
        lua_pop(L, 1);
    }
    static const char *const removed[] = {"dofile", "loadfile", "load"};
    for (int i = 0; i < 3; i++) {
        lua_pushnil(L);
        lua_setglobal(L, removed[i]);
    }
    luaL_newmetatable(L, LUAU_STUB_BUFFER);
    lua_pop(L, 1);
    lua_createtable(L, 0, vm->name_count);
    for (int i = 0; i < vm->name_count; i++) {
        lua_pushfstring(L, "=%s", vm->names[i]);
        if (luaL_loadbufferx(L, load->codes[i], load->lengths[i], lua_tostring(L, -1), "b") != LUA_OK) {
            return lua_error(L);
        }
        lua_setfield(L, -3, vm->names[i]);
        lua_pop(L, 1);
    }
    lua_pushvalue(L, -1);
    vm->modules_ref = luaL_ref(L, LUA_REGISTRYINDEX);
    lua_newtable(L);
    lua_pushcclosure(L, require_module, 2);
    lua_setglobal(L, "require");
    /* Slots that runs fill in later without allocating. */
    lua_pushboolean(L, 0);
    vm->co_ref = luaL_ref(L, LUA_REGISTRYINDEX);
    lua_pushboolean(L, 0);
    vm->exports_ref = luaL_ref(L, LUA_REGISTRYINDEX);
    return 0;
}

static void vm_free(JNIEnv *env, Vm *vm) {
    if (vm->L != NULL) {
        vm->status = TERMINATED;
        vm->in_run = 0;
        lua_close(vm->L);
    }
    if (vm->registry != NULL) (*env)->DeleteGlobalRef(env, vm->registry);
    for (int i = 0; i < vm->name_count; i++) free(vm->names[i]);
    for (int i = 0; i < vm->breakpoint_count; i++) free(vm->breakpoints[i].module);
    free(vm->names);
    free(vm->breakpoints);
    free(vm->export_name);
    free(vm);
}

/* Makes a state holding every module, or throws NativeLuauException and returns NULL. */
static Vm *vm_new(JNIEnv *env, jobjectArray names, jobjectArray codes, jobject registry, jlong memory) {
    jsize count = (*env)->GetArrayLength(env, names);
    Vm *vm = calloc(1, sizeof(Vm));
    Load load = {vm, calloc((size_t)count + 1, sizeof(char *)), calloc((size_t)count + 1, sizeof(size_t))};
    int ok = vm != NULL && load.codes != NULL && load.lengths != NULL
             && (vm->names = calloc((size_t)count + 1, sizeof(char *))) != NULL;
    if (ok) {
        vm->name_count = count;
        ok = to_cstrings(env, names, codes, vm->names, load.codes, load.lengths);
    }
    if (ok) {
        vm->limit = memory > 0 ? (size_t)memory : 0;
        vm->registry = (*env)->NewGlobalRef(env, registry);
        vm->env = env;
        vm->L = lua_newstate(allocate, vm);
        ok = vm->L != NULL;
    }
    if (ok) {
        lua_pushcfunction(vm->L, load_state);
        lua_pushlightuserdata(vm->L, &load);
        if (lua_pcall(vm->L, 1, 0, 0) != LUA_OK) {
            throw_native(env, lua_type(vm->L, -1) == LUA_TSTRING ? lua_tostring(vm->L, -1)
                                                                 : "Failed to load the modules");
            ok = 0;
        }
    } else {
        throw_native(env, "Failed to create the Lua state");
    }
    for (jsize i = 0; load.codes != NULL && i < count; i++) free(load.codes[i]);
    free(load.codes);
    free(load.lengths);
    if (!ok && vm != NULL) {
        vm_free(env, vm);
        vm = NULL;
    }
    return vm;
}

/* ---- Runs ------------------------------------------------------------------------------------ */

static int stack_depth(lua_State *L) {
    lua_Debug ar;
    int depth = 0;
    while (lua_getstack(L, depth, &ar)) depth++;
    return depth;
}

static const char *module_of(const lua_Debug *ar) {
    return ar->source[0] == '=' || ar->source[0] == '@' ? ar->source + 1 : ar->source;
}

/* Takes the pause info and ends this part of the run with status 9. */
static void pause_run(Vm *vm, lua_State *L, int reason) {
    JNIEnv *env = vm->env;
    lua_Debug ar;
    int depth = stack_depth(L), count = 0;
    jobject frames[256];
    for (int level = 0; level < depth && count < 256; level++) {
        if (!lua_getstack(L, level, &ar) || !lua_getinfo(L, "Sln", &ar) || ar.currentline <= 0) continue;
        const char *name = ar.name != NULL ? ar.name
                           : level == depth - 1 && vm->op == OP_INVOKE ? vm->export_name : "";
        const char *module = module_of(&ar);
        frames[count++] = (*env)->NewObject(env, J.frame, J.frame_new, to_bytes(env, module, strlen(module)),
                                            to_bytes(env, name, strlen(name)), ar.currentline);
    }
    if (count == 0) return;
    jobjectArray array = (*env)->NewObjectArray(env, count, J.frame, NULL);
    for (int i = 0; i < count; i++) (*env)->SetObjectArrayElement(env, array, i, frames[i]);
    lua_getstack(L, 0, &ar);
    lua_getinfo(L, "Sl", &ar);
    const char *module = module_of(&ar);
    vm->pause = (*env)->NewObject(env, J.pause, J.pause_new, reason, to_bytes(env, module, strlen(module)),
                                  ar.currentline, array);
    vm->step = RESUME;
    vm->step_depth = depth;
    end_with(vm, PAUSED, "");
}

static int at_breakpoint(Vm *vm, lua_State *L, lua_Debug *ar) {
    if (vm->breakpoint_count == 0 || !lua_getinfo(L, "S", ar)) return 0;
    for (int i = 0; i < vm->breakpoint_count; i++) {
        if (vm->breakpoints[i].line == ar->currentline && strcmp(vm->breakpoints[i].module, module_of(ar)) == 0) {
            return 1;
        }
    }
    return 0;
}

static void hook(lua_State *L, lua_Debug *ar) {
    Vm *vm = vm_of(L);
    if (ar->event == LUA_HOOKCOUNT) {
        vm->checks++;
        if (atomic_exchange(&vm->terminate_requested, 0)) {
            end_with(vm, TERMINATED, "Execution terminated");
        } else if (vm->elapsed + now_nanos() - vm->since > vm->time_limit) {
            end_with(vm, TIME_LIMIT, "Execution time limit exceeded");
        } else if (vm->checks > vm->max_checks) {
            end_with(vm, CHECK_LIMIT, "Interrupt check limit exceeded");
        } else if (L == vm->co && !vm->status && atomic_exchange(&vm->pause_requested, 0)) {
            pause_run(vm, L, REQUESTED_PAUSE);
        }
    } else if (ar->event == LUA_HOOKLINE && L == vm->co && !vm->status) {
        int step = vm->step;
        if (step == STEP_INTO || (step && stack_depth(L) < vm->step_depth + (step == STEP_OVER))) {
            pause_run(vm, L, STEP_PAUSE);
        } else if (at_breakpoint(vm, L, ar)) {
            pause_run(vm, L, BREAKPOINT_PAUSE);
        }
    }
    if (vm->status) lua_yield(L, 0);
}

static jobject make_result(Vm *vm, jobjectArray values) {
    JNIEnv *env = vm->env;
    jbyteArray message = vm->status == COMPLETED || vm->status == PAUSED
                             ? NULL : to_bytes(env, vm->message, strlen(vm->message));
    return (*env)->NewObject(env, J.result, J.result_new, vm->status, values, message,
                             (jlong)vm->elapsed, (jlong)vm->checks, (jlong)vm->used, (jlong)vm->peak,
                             (jlong)vm->host_calls, (jlong)vm->output,
                             vm->status == PAUSED ? vm->pause : NULL);
}

static void error_message(Vm *vm, lua_State *L) {
    if (lua_type(L, -1) == LUA_TSTRING) {
        size_t length;
        const char *text = lua_tolstring(L, -1, &length);
        end_run(vm, RUNTIME_ERROR, text, length);
    } else {
        char text[64];
        snprintf(text, sizeof text, "(error object is a %s value)", luaL_typename(L, -1));
        end_with(vm, RUNTIME_ERROR, text);
    }
}

/* Turns how the coroutine stopped into the run's result; a run that did not pause ends here. */
static jobject finish(Vm *vm, int code, int results) {
    lua_State *co = vm->co;
    jobjectArray values = NULL;
    if (vm->status == PAUSED) return make_result(vm, NULL);
    if (vm->refused) end_with(vm, MEMORY_LIMIT, "Memory limit exceeded");
    if (vm->status == COMPLETED && code == LUA_OK) {
        int first = lua_gettop(co) - results + 1;
        if (vm->op != OP_INITIALIZE) {
            values = to_java_values(vm->env, co, first, results);
            if (values == NULL) end_with(vm, VALUE_CODEC, "A value cannot cross the native boundary");
        } else if (results > 0 && lua_istable(co, first)) {
            lua_pushvalue(co, first);
            lua_xmove(co, vm->L, 1);
            lua_rawseti(vm->L, LUA_REGISTRYINDEX, vm->exports_ref);
        } else {
            end_with(vm, RUNTIME_ERROR, "The root module did not return an export table");
        }
    } else if (vm->status == COMPLETED && code == LUA_YIELD) {
        end_with(vm, RUNTIME_ERROR, "attempt to yield from outside a coroutine");
    } else if (vm->status == COMPLETED && code == LUA_ERRMEM) {
        end_with(vm, MEMORY_LIMIT, "Memory limit exceeded");
    } else if (vm->status == COMPLETED && code != -1) {
        error_message(vm, co);
    }
    lua_pushboolean(vm->L, 0);
    lua_rawseti(vm->L, LUA_REGISTRYINDEX, vm->co_ref);
    vm->co = NULL;
    vm->in_run = 0;
    return make_result(vm, values);
}

/* Runs the coroutine until it ends or pauses. */
static jobject resume_run(Vm *vm, int arguments) {
    int results = 0;
    vm->status = COMPLETED;
    vm->in_run = 1;
    lua_sethook(vm->co, hook, LUA_MASKCOUNT | (vm->breakpoint_count || vm->step ? LUA_MASKLINE : 0), 1000);
    vm->since = now_nanos();
    int code = lua_resume(vm->co, vm->L, arguments, &results);
    vm->elapsed += now_nanos() - vm->since;
    return finish(vm, code, results);
}

/* Makes the run's coroutine and puts the function and its arguments on it (protected). */
static int prepare(lua_State *L) {
    Vm *vm = lua_touserdata(L, 1);
    JNIEnv *env = vm->env;
    jsize count = vm->args != NULL ? (*env)->GetArrayLength(env, vm->args) : 0;
    lua_State *co = lua_newthread(L);
    lua_rawseti(L, LUA_REGISTRYINDEX, vm->co_ref);
    if (vm->op == OP_INVOKE) {
        lua_rawgeti(L, LUA_REGISTRYINDEX, vm->exports_ref);
        lua_pushstring(L, vm->export_name);
        if (!lua_istable(L, -2) || lua_rawget(L, -2) != LUA_TFUNCTION) {
            return luaL_error(L, "Export is not a function: %s", vm->export_name);
        }
    } else {
        lua_rawgeti(L, LUA_REGISTRYINDEX, vm->modules_ref);
        lua_getfield(L, -1, vm->names[0]);
    }
    luaL_checkstack(L, count + 1, NULL);
    for (jsize i = 0; i < count; i++) {
        jobject value = (*env)->GetObjectArrayElement(env, vm->args, i);
        push_value(env, L, value);
        (*env)->DeleteLocalRef(env, value);
    }
    if (!lua_checkstack(co, count + 1)) return luaL_error(L, "stack overflow");
    lua_xmove(L, co, count + 1);
    vm->co = co;
    return 0;
}

static jobject start_run(JNIEnv *env, Vm *vm, jobject context, int op, jobjectArray args,
                         jlong time_limit, jlong max_checks, jlong max_host_calls, jlong output_limit) {
    vm->env = env;
    vm->context = context;
    vm->op = op;
    vm->args = args;
    vm->time_limit = time_limit;
    vm->max_checks = max_checks;
    vm->max_host_calls = max_host_calls;
    vm->output_limit = output_limit;
    vm->checks = vm->host_calls = vm->output = vm->elapsed = 0;
    vm->peak = vm->used;
    vm->status = COMPLETED;
    vm->step = RESUME;
    vm->refused = 0;
    vm->in_run = 1;
    vm->co = NULL;
    vm->pause = NULL;
    int top = lua_gettop(vm->L);
    lua_pushcfunction(vm->L, prepare);
    lua_pushlightuserdata(vm->L, vm);
    if (lua_pcall(vm->L, 1, 0, 0) != LUA_OK) {
        if (vm->status == COMPLETED) error_message(vm, vm->L);
        lua_settop(vm->L, top);
        return finish(vm, -1, 0);
    }
    jsize count = args != NULL ? (*env)->GetArrayLength(env, args) : 0;
    return resume_run(vm, count);
}

/* ---- Natives --------------------------------------------------------------------------------- */

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    return local != NULL ? (*env)->NewGlobalRef(env, local) : NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    (void)reserved;
    JNIEnv *env;
    if ((*jvm)->GetEnv(jvm, (void **)&env, JNI_VERSION_1_8) != JNI_OK) return JNI_ERR;
    J.exception = global_class(env, PKG "NativeLuauException");
    J.diagnostic = global_class(env, PKG "NativeCompilationDiagnostic");
    J.result = global_class(env, PKG "NativeExecutionResult");
    J.value = global_class(env, PKG "NativeValue");
    J.pause = global_class(env, PKG "NativePauseInfo");
    J.frame = global_class(env, PKG "NativeStackFrame");
    J.bytes = global_class(env, "[B");
    jclass registry = (*env)->FindClass(env, PKG "NativeHostRegistry");
    jclass host_result = (*env)->FindClass(env, PKG "NativeHostCallResult");
    if (!J.exception || !J.diagnostic || !J.result || !J.value || !J.pause || !J.frame || !J.bytes
        || !registry || !host_result) return JNI_ERR;
    J.diagnostic_new = (*env)->GetMethodID(env, J.diagnostic, "<init>", "(I[B[B)V");
    J.result_new = (*env)->GetMethodID(env, J.result, "<init>",
                                       "(I[L" PKG "NativeValue;[BJJJJJJL" PKG "NativePauseInfo;)V");
    J.value_new = (*env)->GetMethodID(env, J.value, "<init>", "(IZD[B[L" PKG "NativeValue;[[B)V");
    J.pause_new = (*env)->GetMethodID(env, J.pause, "<init>", "(I[BI[L" PKG "NativeStackFrame;)V");
    J.frame_new = (*env)->GetMethodID(env, J.frame, "<init>", "([B[BI)V");
    J.exports = (*env)->GetMethodID(env, registry, "exports", "([B)[[B");
    J.invoke = (*env)->GetMethodID(env, registry, "invoke",
                                   "([B[B[L" PKG "NativeValue;Lio/github/dranovio/luau/v1/api/host/HostCallContext;)L"
                                   PKG "NativeHostCallResult;");
    J.kind = (*env)->GetFieldID(env, J.value, "kind", "I");
    J.boolean_value = (*env)->GetFieldID(env, J.value, "booleanValue", "Z");
    J.number_value = (*env)->GetFieldID(env, J.value, "numberValue", "D");
    J.value_bytes = (*env)->GetFieldID(env, J.value, "bytes", "[B");
    J.elements = (*env)->GetFieldID(env, J.value, "elements", "[L" PKG "NativeValue;");
    J.keys = (*env)->GetFieldID(env, J.value, "keysUtf8", "[[B");
    J.host_status = (*env)->GetFieldID(env, host_result, "status", "I");
    J.host_values = (*env)->GetFieldID(env, host_result, "values", "[L" PKG "NativeValue;");
    J.host_message = (*env)->GetFieldID(env, host_result, "messageUtf8", "[B");
    J.host_output = (*env)->GetFieldID(env, host_result, "outputBytes", "J");
    return (*env)->ExceptionCheck(env) ? JNI_ERR : JNI_VERSION_1_8;
}

NATIVE(jint, abiVersion)(JNIEnv *env, jclass type) {
    (void)env;
    (void)type;
    return ABI_VERSION;
}

NATIVE(jstring, luauVersion)(JNIEnv *env, jclass type) {
    (void)type;
    return (*env)->NewStringUTF(env, LUAU_STUB_VERSION);
}

NATIVE(jstring, luauCommit)(JNIEnv *env, jclass type) {
    (void)type;
    return (*env)->NewStringUTF(env, LUAU_STUB_COMMIT);
}

NATIVE(jstring, runtimeVersion)(JNIEnv *env, jclass type) {
    (void)type;
    return (*env)->NewStringUTF(env, RUNTIME_VERSION);
}

typedef struct {
    char *data;
    size_t size;
} Dump;

static int dump_writer(lua_State *L, const void *part, size_t size, void *target) {
    (void)L;
    Dump *dump = target;
    char *grown = realloc(dump->data, dump->size + size);
    if (grown == NULL) return 1;
    memcpy(grown + dump->size, part, size);
    dump->data = grown;
    dump->size += size;
    return 0;
}

NATIVE(jbyteArray, compile)(JNIEnv *env, jclass type, jbyteArray source, jbyteArray module) {
    (void)type;
    size_t length;
    char *text = to_cstring(env, source, &length);
    char *name = to_cstring(env, module, NULL);
    char *stripped = text != NULL ? luau_strip_types(text, length) : NULL;
    lua_State *L = luaL_newstate();
    jbyteArray result = NULL;
    Dump dump = {NULL, 0};
    if (name == NULL || stripped == NULL || L == NULL) {
        throw_native(env, "Out of memory while compiling");
    } else {
        lua_pushfstring(L, "=%s", name);
        if (luaL_loadbufferx(L, stripped, length, lua_tostring(L, -1), "t") != LUA_OK) {
            throw_native(env, lua_tostring(L, -1));
        } else if (lua_dump(L, dump_writer, &dump, 0) != 0) {
            throw_native(env, "Out of memory while compiling");
        } else {
            result = to_bytes(env, dump.data, dump.size);
        }
    }
    if (L != NULL) lua_close(L);
    free(dump.data);
    free(text);
    free(name);
    free(stripped);
    return result;
}

typedef struct {
    JNIEnv *env;
    jobject *items;
    int count, failed;
} Diagnostics;

static void report(void *context, int stage, const char *module, const char *message) {
    Diagnostics *found = context;
    JNIEnv *env = found->env;
    jobject *items = realloc(found->items, sizeof(jobject) * (size_t)(found->count + 1));
    if (items == NULL) {
        found->failed = 1;
        return;
    }
    found->items = items;
    items[found->count++] = (*env)->NewObject(env, J.diagnostic, J.diagnostic_new, stage,
                                              to_bytes(env, module, strlen(module)),
                                              to_bytes(env, message, strlen(message)));
}

NATIVE(jobjectArray, typecheckModules)(JNIEnv *env, jclass type, jbyteArray root, jobjectArray names,
                                       jobjectArray sources) {
    (void)type;
    jsize count = (*env)->GetArrayLength(env, names);
    char *root_name = to_cstring(env, root, NULL);
    char **name_texts = calloc((size_t)count + 1, sizeof(char *));
    char **source_texts = calloc((size_t)count + 1, sizeof(char *));
    size_t *lengths = calloc((size_t)count + 1, sizeof(size_t));
    Diagnostics found = {env, NULL, 0, root_name == NULL || !name_texts || !source_texts || !lengths
                         || !to_cstrings(env, names, sources, name_texts, source_texts, lengths)};
    if (!found.failed && luau_typecheck(root_name, count, name_texts, source_texts, lengths, report, &found)) {
        found.failed = 1;
    }
    jobjectArray result = NULL;
    if (found.failed || (*env)->ExceptionCheck(env)) {
        throw_native(env, "Out of memory while type checking");
    } else if ((result = (*env)->NewObjectArray(env, found.count, J.diagnostic, NULL)) != NULL) {
        for (int i = 0; i < found.count; i++) (*env)->SetObjectArrayElement(env, result, i, found.items[i]);
    }
    for (jsize i = 0; i < count; i++) {
        free(name_texts != NULL ? name_texts[i] : NULL);
        free(source_texts != NULL ? source_texts[i] : NULL);
    }
    free(name_texts);
    free(source_texts);
    free(lengths);
    free(root_name);
    free(found.items);
    return result;
}

/* The root module's name goes first in vm->names, so that prepare finds it there. */
static Vm *vm_for(JNIEnv *env, jbyteArray root, jobjectArray names, jobjectArray codes, jobject registry,
                  jlong memory) {
    Vm *vm = vm_new(env, names, codes, registry, memory);
    char *root_name = vm != NULL ? to_cstring(env, root, NULL) : NULL;
    for (int i = 0; root_name != NULL && i < vm->name_count; i++) {
        if (strcmp(vm->names[i], root_name) == 0) {
            char *first = vm->names[0];
            vm->names[0] = vm->names[i];
            vm->names[i] = first;
        }
    }
    free(root_name);
    return vm;
}

NATIVE(jobject, execute)(JNIEnv *env, jclass type, jbyteArray root, jobjectArray names, jobjectArray codes,
                         jobject registry, jobject context, jlong time_limit, jlong max_checks,
                         jlong max_host_calls, jlong output_limit, jlong memory_limit) {
    (void)type;
    Vm *vm = vm_for(env, root, names, codes, registry, memory_limit);
    if (vm == NULL) return NULL;
    jobject result = start_run(env, vm, context, OP_EXECUTE, NULL, time_limit, max_checks, max_host_calls,
                               output_limit);
    vm_free(env, vm);
    return result;
}

NATIVE(jlong, createInstance)(JNIEnv *env, jclass type, jbyteArray root, jobjectArray names, jobjectArray codes,
                              jobject registry, jlong memory_limit) {
    (void)type;
    return (jlong)(intptr_t)vm_for(env, root, names, codes, registry, memory_limit);
}

NATIVE(jobject, executeInstance)(JNIEnv *env, jclass type, jlong handle, jobject context, jlong time_limit,
                                 jlong max_checks, jlong max_host_calls, jlong output_limit) {
    (void)type;
    return start_run(env, (Vm *)(intptr_t)handle, context, OP_EXECUTE, NULL, time_limit, max_checks,
                     max_host_calls, output_limit);
}

NATIVE(jobject, initializeInstance)(JNIEnv *env, jclass type, jlong handle, jobject context, jlong time_limit,
                                    jlong max_checks, jlong max_host_calls, jlong output_limit) {
    (void)type;
    return start_run(env, (Vm *)(intptr_t)handle, context, OP_INITIALIZE, NULL, time_limit, max_checks,
                     max_host_calls, output_limit);
}

NATIVE(jobject, invokeExport)(JNIEnv *env, jclass type, jlong handle, jbyteArray name, jobjectArray args,
                              jobject context, jlong time_limit, jlong max_checks, jlong max_host_calls,
                              jlong output_limit) {
    (void)type;
    Vm *vm = (Vm *)(intptr_t)handle;
    free(vm->export_name);
    if ((vm->export_name = to_cstring(env, name, NULL)) == NULL) {
        throw_native(env, "Out of memory");
        return NULL;
    }
    return start_run(env, vm, context, OP_INVOKE, args, time_limit, max_checks, max_host_calls, output_limit);
}

NATIVE(jint, setBreakpoint)(JNIEnv *env, jclass type, jlong handle, jbyteArray module, jint line,
                            jboolean enabled) {
    (void)type;
    Vm *vm = (Vm *)(intptr_t)handle;
    char *name = to_cstring(env, module, NULL);
    int known = 0, found = -1;
    for (int i = 0; name != NULL && i < vm->name_count; i++) known |= strcmp(vm->names[i], name) == 0;
    for (int i = 0; known && i < vm->breakpoint_count; i++) {
        if (vm->breakpoints[i].line == line && strcmp(vm->breakpoints[i].module, name) == 0) found = i;
    }
    if (!known) {
        free(name);
        return -1;
    }
    if (enabled && found < 0) {
        Breakpoint *grown = realloc(vm->breakpoints, sizeof(Breakpoint) * (size_t)(vm->breakpoint_count + 1));
        if (grown == NULL) {
            free(name);
            throw_native(env, "Out of memory");
            return -1;
        }
        vm->breakpoints = grown;
        grown[vm->breakpoint_count++] = (Breakpoint){name, line};
        return line;
    }
    if (!enabled && found >= 0) {
        free(vm->breakpoints[found].module);
        vm->breakpoints[found] = vm->breakpoints[--vm->breakpoint_count];
    }
    free(name);
    return line;
}

NATIVE(void, requestPauseInstance)(JNIEnv *env, jclass type, jlong handle) {
    (void)env;
    (void)type;
    atomic_store(&((Vm *)(intptr_t)handle)->pause_requested, 1);
}

NATIVE(void, requestTerminateInstance)(JNIEnv *env, jclass type, jlong handle) {
    (void)env;
    (void)type;
    atomic_store(&((Vm *)(intptr_t)handle)->terminate_requested, 1);
}

NATIVE(jobject, resumeInstance)(JNIEnv *env, jclass type, jlong handle, jobject context, jint action) {
    (void)type;
    Vm *vm = (Vm *)(intptr_t)handle;
    if (vm->co == NULL) {
        throw_native(env, "Script instance is not paused");
        return NULL;
    }
    vm->env = env;
    vm->context = context;
    vm->pause = NULL;
    vm->step = action;
    return resume_run(vm, 0);
}

NATIVE(jobject, terminatePausedInstance)(JNIEnv *env, jclass type, jlong handle) {
    (void)type;
    Vm *vm = (Vm *)(intptr_t)handle;
    vm->env = env;
    vm->status = COMPLETED;
    end_with(vm, TERMINATED, "Execution terminated");
    return finish(vm, -1, 0);
}

NATIVE(void, closeInstance)(JNIEnv *env, jclass type, jlong handle) {
    (void)type;
    vm_free(env, (Vm *)(intptr_t)handle);
}
