/*
 * Stand-in for the native IxteDex library (libixtedex110): the solver engine and the modeler
 * runtime behind the natives of ixtedex.EntryPoint and ixtedex.modeler.EntryPoint. It is not the
 * real engine. Its models hold expressions and objectives but no constraint; a solve gives every
 * expression without a value one from its domain, and modules run the small line format that
 * README.md describes.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define PTR(p) ((jlong)(intptr_t)(p))
#define OBJ(type, v) ((type *)(intptr_t)(v))
#define SOLVER(ret, name) JNIEXPORT ret JNICALL Java_ixtedex_EntryPoint_##name
#define MODELER(ret, name) JNIEXPORT ret JNICALL Java_ixtedex_modeler_EntryPoint_##name

enum { ERR_API, ERR_FILE };

/* ------------------------------------------------------------------ text and errors */

typedef struct { char *p; size_t n; } buf_t;

static void bprintf(buf_t *b, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	int len = vsnprintf(NULL, 0, fmt, ap);
	va_end(ap);
	b->p = realloc(b->p, b->n + len + 1);
	va_start(ap, fmt);
	vsnprintf(b->p + b->n, len + 1, fmt, ap);
	va_end(ap);
	b->n += len;
}

/* The shortest text that reads back as the same double. */
static void bnum(buf_t *b, double d) {
	char tmp[32];
	for (int prec = 1; prec <= 17; prec++) {
		snprintf(tmp, sizeof tmp, "%.*g", prec, d);
		if (strtod(tmp, NULL) == d) break;
	}
	bprintf(b, "%s", tmp);
}

/* A NUL-terminated copy of a Java byte array, or NULL for null. */
static char *cstr(JNIEnv *env, jbyteArray a) {
	if (!a) return NULL;
	jsize n = (*env)->GetArrayLength(env, a);
	char *s = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) s);
	s[n] = 0;
	return s;
}

static jbyteArray jbytes(JNIEnv *env, const char *s, size_t n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) s);
	return a;
}

/* A native hook: a global reference on a Java object and the methods the library calls on it. */
typedef struct { jobject obj; jmethodID call, flush; } hook_t;

/* Set by setExceptionCallback: obj is the class of ixtedex.LSException, call its constructor. */
static hook_t *exception_hook;

static void throw_ls(JNIEnv *env, int code, const char *context, const char *method,
		const char *message, int line) {
	jclass cls;
	jmethodID ctor;
	if (exception_hook) {
		cls = exception_hook->obj;
		ctor = exception_hook->call;
	} else {
		cls = (*env)->FindClass(env, "ixtedex/LSException");
		if (!cls) return;
		ctor = (*env)->GetMethodID(env, cls, "<init>",
				"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
	}
	jobject e = (*env)->NewObject(env, cls, ctor, code, (*env)->NewStringUTF(env, context),
			(*env)->NewStringUTF(env, method), (*env)->NewStringUTF(env, message), line);
	if (e) (*env)->Throw(env, e);
}

/* Raises an LSException; the caller returns at once. */
static void raise(JNIEnv *env, int code, const char *method, const char *fmt, ...) {
	char msg[1024];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	throw_ls(env, code, "IxteDex", method, msg, -1);
}

static jlong new_hook(JNIEnv *env, jobject obj, const char *name, const char *sig, int flush) {
	hook_t *h = calloc(1, sizeof *h);
	jclass cls = (*env)->GetObjectClass(env, obj);
	h->obj = (*env)->NewGlobalRef(env, obj);
	h->call = (*env)->GetMethodID(env, cls, name, sig);
	if (flush) h->flush = (*env)->GetMethodID(env, cls, "flush", "()V");
	return PTR(h);
}

/* Writes text through a stream writer hook; no hook, no output. */
static void hook_write(JNIEnv *env, hook_t *h, const char *s) {
	if (!h || (*env)->ExceptionCheck(env)) return;
	jbyteArray a = jbytes(env, s, strlen(s));
	(*env)->CallVoidMethod(env, h->obj, h->call, a);
	(*env)->DeleteLocalRef(env, a);
	if (h->flush && !(*env)->ExceptionCheck(env)) (*env)->CallVoidMethod(env, h->obj, h->flush);
}

SOLVER(jlong, createNativeStreamWriterHook)(JNIEnv *env, jclass c, jobject writer) {
	return new_hook(env, writer, "write", "([B)V", 0);
}

SOLVER(jlong, createNativeCallbackHook)(JNIEnv *env, jclass c, jobject callback) {
	return new_hook(env, callback, "call", "()V", 0);
}

SOLVER(void, deleteNativeHook)(JNIEnv *env, jclass c, jlong hook) {
	hook_t *h = OBJ(hook_t, hook);
	(*env)->DeleteGlobalRef(env, h->obj);
	free(h);
}

/* ------------------------------------------------------------------ the solver */

enum { K_BOOL, K_INT, K_FLOAT, K_LIST, K_ARRAY };
static const char *kind_names[] = { "bool", "int", "float", "list", "array" };
enum { MODELING, RUNNING, STOPPED };
enum { INFEASIBLE, FEASIBLE, OPTIMAL };
static const char *status_names[] = { "Infeasible", "Feasible", "Optimal" };

/* An expression: bool, int in [lo, hi], float in [lo, hi], list of n, or array of n elements. */
typedef struct { int kind; double lo, hi; int n; int *elems; } expr_def;
/* The value of an expression in the solution: i for bool and int, d for float, items for a list. */
typedef struct { int has; jlong i; double d; int n; jlong *items; } value_t;
typedef struct { int type; hook_t *hook; } callback_t;

struct solver;
typedef struct { struct solver *solver; } solution_t;

typedef struct solver {
	int state, stopped;
	int nexprs, nobjs, nphases, ncallbacks;
	expr_def *exprs;
	value_t *values;
	int *objs, *maximize;
	callback_t *callbacks;
	hook_t *log;
	solution_t solution;
} solver_t;

static solver_t *solver_new(void) {
	solver_t *s = calloc(1, sizeof *s);
	s->solution.solver = s;
	return s;
}

static void clear_values(solver_t *s) {
	for (int i = 0; i < s->nexprs; i++) {
		free(s->values[i].items);
		memset(&s->values[i], 0, sizeof s->values[i]);
	}
}

static void clear_model(solver_t *s) {
	clear_values(s);
	for (int i = 0; i < s->nexprs; i++) free(s->exprs[i].elems);
	free(s->exprs);
	free(s->values);
	free(s->objs);
	free(s->maximize);
	s->exprs = NULL;
	s->values = NULL;
	s->objs = s->maximize = NULL;
	s->nexprs = s->nobjs = 0;
}

static void solver_free(solver_t *s) {
	clear_model(s);
	free(s->callbacks);
	free(s);
}

/* Writes the value of a defined expression: a number, or {a, b} for lists and arrays. */
static void format_value(buf_t *b, solver_t *s, int i) {
	expr_def *e = &s->exprs[i];
	value_t *v = &s->values[i];
	if (e->kind == K_FLOAT) {
		bnum(b, v->d);
	} else if (e->kind == K_LIST || e->kind == K_ARRAY) {
		bprintf(b, "{");
		int n = e->kind == K_LIST ? v->n : e->n;
		for (int k = 0; k < n; k++) {
			if (k) bprintf(b, ", ");
			if (e->kind == K_LIST) bprintf(b, "%lld", (long long) v->items[k]);
			else format_value(b, s, e->elems[k]);
		}
		bprintf(b, "}");
	} else {
		bprintf(b, "%lld", (long long) v->i);
	}
}

/* The model in the module file format, its expressions named e0, e1, ... */
static buf_t format_model(solver_t *s) {
	buf_t b = { calloc(1, 1), 0 };
	for (int i = 0; i < s->nexprs; i++) {
		expr_def *e = &s->exprs[i];
		bprintf(&b, "%s e%d", kind_names[e->kind], i);
		if (e->kind == K_INT || e->kind == K_FLOAT) {
			bprintf(&b, " ");
			bnum(&b, e->lo);
			bprintf(&b, " ");
			bnum(&b, e->hi);
		} else if (e->kind == K_LIST) {
			bprintf(&b, " %d", e->n);
		} else if (e->kind == K_ARRAY) {
			for (int k = 0; k < e->n; k++) bprintf(&b, " e%d", e->elems[k]);
		}
		if (e->kind != K_ARRAY && s->values[i].has) {
			bprintf(&b, " = ");
			format_value(&b, s, i);
		}
		bprintf(&b, "\n");
	}
	for (int k = 0; k < s->nobjs; k++)
		bprintf(&b, "%s e%d\n", s->maximize[k] ? "maximize" : "minimize", s->objs[k]);
	return b;
}

SOLVER(jlong, createSolver)(JNIEnv *env, jclass c) {
	return PTR(solver_new());
}

SOLVER(void, deleteSolver)(JNIEnv *env, jclass c, jlong solver) {
	solver_free(OBJ(solver_t, solver));
}

SOLVER(jint, state)(JNIEnv *env, jclass c, jlong solver) {
	return OBJ(solver_t, solver)->state;
}

SOLVER(void, setLogWriter)(JNIEnv *env, jclass c, jlong solver, jlong hook) {
	OBJ(solver_t, solver)->log = OBJ(hook_t, hook);
}

SOLVER(jbyteArray, toString)(JNIEnv *env, jclass c, jlong solver) {
	buf_t b = format_model(OBJ(solver_t, solver));
	jbyteArray a = jbytes(env, b.p, b.n);
	free(b.p);
	return a;
}

/* ------------------------------------------------------------------ modeler values */

/* Type words; counted kinds have both low bits set and their value word points to an obj_t. */
enum { T_NIL = 0, T_INT = 1, T_DOUBLE = 2, T_MODULE = 3, T_MAP = 7, T_FUNCTION = 11,
	T_EXPR = 15, T_STRING = 19, T_ITERATOR = 23 };
#define COUNTED(type) (((type) & 3) == 3)
static const char *type_names[] = { "nil", "int", "double", "module", "map", "function",
	"expression", "string", "iterator" };

typedef struct { jlong value, type; } val_t;
typedef struct { int refs; int type; } obj_t;

typedef struct { obj_t h; int n; val_t *keys, *vals; } map_t;
typedef struct { obj_t h; size_t len; char *s; } string_t;
typedef struct { obj_t h; char *name; hook_t *hook; } function_t;
typedef struct { obj_t h; int index; } expr_t;
typedef struct { obj_t h; map_t *map; int pos; } iterator_t;
typedef struct { solver_t *solver; hook_t *out, *err; } modeler_t;
typedef struct { obj_t h; map_t *symbols; modeler_t *modeler; char *name; char **lines; int nlines; } module_t;

static void *new_obj(size_t size, int type) {
	obj_t *o = calloc(1, size);
	o->type = type;
	return o;
}

static void inc_ref(val_t v) {
	if (COUNTED(v.type)) OBJ(obj_t, v.value)->refs++;
}

static void map_clear(map_t *m);

/* Drops a reference; at zero the object is freed and lets go of what it holds. */
static void dec_ref(val_t v) {
	if (!COUNTED(v.type)) return;
	obj_t *o = OBJ(obj_t, v.value);
	if (--o->refs > 0) return;
	if (o->type == T_MAP) {
		map_clear((map_t *) o);
	} else if (o->type == T_STRING) {
		free(((string_t *) o)->s);
	} else if (o->type == T_FUNCTION) {
		free(((function_t *) o)->name);
	} else if (o->type == T_ITERATOR) {
		dec_ref((val_t) { PTR(((iterator_t *) o)->map), T_MAP });
	} else if (o->type == T_MODULE) {
		module_t *mod = (module_t *) o;
		dec_ref((val_t) { PTR(mod->symbols), T_MAP });
		for (int i = 0; i < mod->nlines; i++) free(mod->lines[i]);
		free(mod->lines);
		free(mod->name);
	}
	free(o);
}

/* The LSPType ordinal of a type word. */
static int type_code(jlong type) {
	return COUNTED(type) ? 3 + (int) (type >> 2) : (int) type;
}

static string_t *new_string(const char *s, size_t len) {
	string_t *str = new_obj(sizeof *str, T_STRING);
	str->s = malloc(len + 1);
	memcpy(str->s, s, len);
	str->s[len] = 0;
	str->len = len;
	return str;
}

/* Fields of ixtedex.modeler.LSPData, looked up once. */
static jclass data_class;
static jfieldID data_value, data_type;
static jmethodID data_ctor;

static void data_init(JNIEnv *env) {
	if (data_class) return;
	jclass c = (*env)->FindClass(env, "ixtedex/modeler/LSPData");
	data_value = (*env)->GetFieldID(env, c, "value", "J");
	data_type = (*env)->GetFieldID(env, c, "type", "J");
	data_ctor = (*env)->GetMethodID(env, c, "<init>", "(JJ)V");
	data_class = (*env)->NewGlobalRef(env, c);
}

static val_t get_data(JNIEnv *env, jobject data) {
	data_init(env);
	return (val_t) { (*env)->GetLongField(env, data, data_value),
		(*env)->GetLongField(env, data, data_type) };
}

static jobject new_data(JNIEnv *env, val_t v) {
	data_init(env);
	return (*env)->NewObject(env, data_class, data_ctor, v.value, v.type);
}

/* ------------------------------------------------------------------ maps */

static double as_double(val_t v) {
	union { jlong l; double d; } u = { v.value };
	return u.d;
}

/* Ints and doubles compare by value, strings by content, the rest by identity. */
static int same_key(val_t a, val_t b) {
	if (a.type != b.type) return 0;
	if (a.type == T_DOUBLE) return as_double(a) == as_double(b);
	if (a.type == T_STRING) {
		string_t *x = OBJ(string_t, a.value), *y = OBJ(string_t, b.value);
		return x->len == y->len && !memcmp(x->s, y->s, x->len);
	}
	return a.value == b.value;
}

static int map_find(map_t *m, val_t key) {
	for (int i = 0; i < m->n; i++)
		if (same_key(m->keys[i], key)) return i;
	return -1;
}

/* Setting nil removes the key. The map holds a reference on each key and value it keeps. */
static void map_set(map_t *m, val_t key, val_t value) {
	int i = map_find(m, key);
	if (value.type == T_NIL) {
		if (i < 0) return;
		val_t k = m->keys[i], v = m->vals[i];
		m->n--;
		memmove(m->keys + i, m->keys + i + 1, (m->n - i) * sizeof *m->keys);
		memmove(m->vals + i, m->vals + i + 1, (m->n - i) * sizeof *m->vals);
		dec_ref(k);
		dec_ref(v);
		return;
	}
	inc_ref(value);
	if (i >= 0) {
		val_t old = m->vals[i];
		m->vals[i] = value;
		dec_ref(old);
		return;
	}
	inc_ref(key);
	m->keys = realloc(m->keys, (m->n + 1) * sizeof *m->keys);
	m->vals = realloc(m->vals, (m->n + 1) * sizeof *m->vals);
	m->keys[m->n] = key;
	m->vals[m->n++] = value;
}

static void map_clear(map_t *m) {
	int n = m->n;
	val_t *keys = m->keys, *vals = m->vals;
	m->n = 0;
	m->keys = m->vals = NULL;
	for (int i = 0; i < n; i++) {
		dec_ref(keys[i]);
		dec_ref(vals[i]);
	}
	free(keys);
	free(vals);
}

/* The index of a string key, or -1. */
static int map_find_name(map_t *m, const char *name) {
	string_t key = { { 0, T_STRING }, strlen(name), (char *) name };
	return map_find(m, (val_t) { PTR(&key), T_STRING });
}

static void map_set_name(map_t *m, const char *name, val_t value) {
	int i = map_find_name(m, name);
	val_t key = i >= 0 ? m->keys[i] : (val_t) { PTR(new_string(name, strlen(name))), T_STRING };
	inc_ref(key);
	map_set(m, key, value);
	dec_ref(key);
}

MODELER(jobject, createMap)(JNIEnv *env, jclass c, jlong modeler) {
	return new_data(env, (val_t) { PTR(new_obj(sizeof(map_t), T_MAP)), T_MAP });
}

MODELER(jboolean, mapIsDefined)(JNIEnv *env, jclass c, jlong map, jobject key) {
	return map_find(OBJ(map_t, map), get_data(env, key)) >= 0;
}

MODELER(jobject, mapGet)(JNIEnv *env, jclass c, jlong map, jobject key) {
	map_t *m = OBJ(map_t, map);
	val_t k = get_data(env, key);
	int i = map_find(m, k);
	if (i < 0) {
		if (k.type == T_STRING) raise(env, ERR_API, "mapGet", "Key '%s' is not defined in the map", OBJ(string_t, k.value)->s);
		else raise(env, ERR_API, "mapGet", "Key is not defined in the map");
		return NULL;
	}
	return new_data(env, m->vals[i]);
}

MODELER(void, mapSet)(JNIEnv *env, jclass c, jlong map, jobject key, jobject value) {
	map_set(OBJ(map_t, map), get_data(env, key), get_data(env, value));
}

/* Puts the value under 1 + the largest int key, or 0 when there is none. */
MODELER(void, mapAdd)(JNIEnv *env, jclass c, jlong map, jobject value) {
	map_t *m = OBJ(map_t, map);
	jlong next = 0;
	int found = 0;
	for (int i = 0; i < m->n; i++)
		if (m->keys[i].type == T_INT && (!found || m->keys[i].value >= next)) {
			next = m->keys[i].value + 1;
			found = 1;
		}
	map_set(m, (val_t) { next, T_INT }, get_data(env, value));
}

MODELER(void, mapClear)(JNIEnv *env, jclass c, jlong map) {
	map_clear(OBJ(map_t, map));
}

MODELER(jlong, mapCount)(JNIEnv *env, jclass c, jlong map) {
	return OBJ(map_t, map)->n;
}

MODELER(jobject, createIterator)(JNIEnv *env, jclass c, jlong map) {
	iterator_t *it = new_obj(sizeof *it, T_ITERATOR);
	it->map = OBJ(map_t, map);
	it->map->h.refs++;
	return new_data(env, (val_t) { PTR(it), T_ITERATOR });
}

MODELER(jboolean, iteratorNext)(JNIEnv *env, jclass c, jlong iterator, jobject key, jobject value) {
	iterator_t *it = OBJ(iterator_t, iterator);
	if (it->pos >= it->map->n) return JNI_FALSE;
	val_t k = it->map->keys[it->pos], v = it->map->vals[it->pos++];
	data_init(env);
	(*env)->SetLongField(env, key, data_value, k.value);
	(*env)->SetLongField(env, key, data_type, k.type);
	(*env)->SetLongField(env, value, data_value, v.value);
	(*env)->SetLongField(env, value, data_type, v.type);
	return JNI_TRUE;
}

/* ------------------------------------------------------------------ strings, functions, types */

MODELER(jobject, createString)(JNIEnv *env, jclass c, jlong modeler, jbyteArray data) {
	char *s = cstr(env, data);
	string_t *str = new_string(s ? s : "", data ? (*env)->GetArrayLength(env, data) : 0);
	free(s);
	return new_data(env, (val_t) { PTR(str), T_STRING });
}

MODELER(jbyteArray, getString)(JNIEnv *env, jclass c, jlong string) {
	string_t *str = OBJ(string_t, string);
	return jbytes(env, str->s, str->len);
}

MODELER(jobject, createFunction)(JNIEnv *env, jclass c, jlong modeler, jbyteArray name, jlong hook) {
	function_t *f = new_obj(sizeof *f, T_FUNCTION);
	f->name = cstr(env, name);
	f->hook = OBJ(hook_t, hook);
	return new_data(env, (val_t) { PTR(f), T_FUNCTION });
}

/* Hands the buffer and count to the Java hook; an exception it throws goes on to the caller. */
MODELER(jobject, functionCall)(JNIEnv *env, jclass c, jlong function, jobject buffer, jint nbValues) {
	hook_t *h = OBJ(function_t, function)->hook;
	return (*env)->CallObjectMethod(env, h->obj, h->call, buffer, nbValues);
}

MODELER(jbyteArray, functionName)(JNIEnv *env, jclass c, jlong function) {
	char *name = OBJ(function_t, function)->name;
	return name ? jbytes(env, name, strlen(name)) : NULL;
}

MODELER(void, incRef)(JNIEnv *env, jclass c, jlong value) {
	OBJ(obj_t, value)->refs++;
}

MODELER(void, decRef)(JNIEnv *env, jclass c, jlong value) {
	dec_ref((val_t) { value, OBJ(obj_t, value)->type });
}

MODELER(jint, type)(JNIEnv *env, jclass c, jlong type) {
	return type_code(type);
}

MODELER(jboolean, checkType)(JNIEnv *env, jclass c, jlong type, jint expected) {
	if (type_code(type) == expected) return JNI_TRUE;
	raise(env, ERR_API, "checkType", "Expected a value of type %s but got a value of type %s",
			type_names[expected], type_names[type_code(type)]);
	return JNI_FALSE;
}

/* ------------------------------------------------------------------ hooks and exceptions */

MODELER(jlong, createFunctionHook)(JNIEnv *env, jclass c, jobject hook) {
	return new_hook(env, hook, "call", "(Ljava/nio/ByteBuffer;I)Lixtedex/modeler/LSPData;", 0);
}

MODELER(jlong, createNativeStreamWriterHook)(JNIEnv *env, jclass c, jobject writer) {
	return new_hook(env, writer, "write", "([B)V", 1);
}

MODELER(void, deleteNativeHook)(JNIEnv *env, jclass c, jlong hook) {
	Java_ixtedex_EntryPoint_deleteNativeHook(env, c, hook);
}

MODELER(jlong, createNativeExceptionHook)(JNIEnv *env, jclass c) {
	hook_t *h = calloc(1, sizeof *h);
	jclass cls = (*env)->FindClass(env, "ixtedex/LSException");
	h->obj = (*env)->NewGlobalRef(env, cls);
	h->call = (*env)->GetMethodID(env, cls, "<init>",
			"(ILjava/lang/String;Ljava/lang/String;Ljava/lang/String;I)V");
	return PTR(h);
}

MODELER(void, setExceptionCallback)(JNIEnv *env, jclass c, jlong hook) {
	exception_hook = OBJ(hook_t, hook);
}

MODELER(void, throwLSException)(JNIEnv *env, jclass c, jint code, jbyteArray context,
		jbyteArray method, jbyteArray message, jint line) {
	char *ctx = cstr(env, context), *meth = cstr(env, method), *msg = cstr(env, message);
	throw_ls(env, code, ctx ? ctx : "", meth ? meth : "", msg ? msg : "", line);
	free(ctx);
	free(meth);
	free(msg);
}

/* ------------------------------------------------------------------ the modeler */

MODELER(jlong, createModeler)(JNIEnv *env, jclass c) {
	modeler_t *m = calloc(1, sizeof *m);
	m->solver = solver_new();
	return PTR(m);
}

/* A modeler owns its solver and frees both. */
MODELER(void, deleteModeler)(JNIEnv *env, jclass c, jlong modeler) {
	solver_free(OBJ(modeler_t, modeler)->solver);
	free(OBJ(modeler_t, modeler));
}

MODELER(jlong, solver)(JNIEnv *env, jclass c, jlong modeler) {
	return PTR(OBJ(modeler_t, modeler)->solver);
}

MODELER(void, setStdStream)(JNIEnv *env, jclass c, jlong modeler, jint stream, jlong hook) {
	modeler_t *m = OBJ(modeler_t, modeler);
	if (stream == 1) m->out = OBJ(hook_t, hook);
	else m->err = OBJ(hook_t, hook);
}

MODELER(jobject, createIxteDexObject)(JNIEnv *env, jclass c, jlong solver) {
	jclass cls = (*env)->FindClass(env, "ixtedex/IxteDex");
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "(J)V"), solver);
}

MODELER(void, detachIxteDexObject)(JNIEnv *env, jclass c, jobject solver) {
	jclass cls = (*env)->GetObjectClass(env, solver);
	(*env)->CallVoidMethod(env, solver, (*env)->GetMethodID(env, cls, "detach", "()V"));
}

/* ------------------------------------------------------------------ solving */

static void solver_log(JNIEnv *env, solver_t *s, const char *fmt, ...) {
	char msg[256];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(msg, sizeof msg, fmt, ap);
	va_end(ap);
	hook_write(env, s->log, msg);
}

static int undefined(solver_t *s, int i) {
	expr_def *e = &s->exprs[i];
	if (e->kind != K_ARRAY) return !s->values[i].has;
	for (int k = 0; k < e->n; k++)
		if (undefined(s, e->elems[k])) return 1;
	return 0;
}

/* A value outside its domain; an undefined value is not violated. */
static int violated(solver_t *s, int i) {
	expr_def *e = &s->exprs[i];
	value_t *v = &s->values[i];
	if (e->kind == K_ARRAY) {
		for (int k = 0; k < e->n; k++)
			if (violated(s, e->elems[k])) return 1;
		return 0;
	}
	if (!v->has) return 0;
	if (e->kind == K_FLOAT) return v->d < e->lo || v->d > e->hi;
	if (e->kind == K_LIST) {
		for (int k = 0; k < v->n; k++)
			if (v->items[k] < 0 || v->items[k] >= e->n) return 1;
		return 0;
	}
	return v->i < e->lo || v->i > e->hi;
}

static double bound(solver_t *s, int k) {
	expr_def *e = &s->exprs[s->objs[k]];
	return s->maximize[k] ? e->hi : e->lo;
}

static int status(solver_t *s) {
	for (int i = 0; i < s->nexprs; i++)
		if (undefined(s, i) || violated(s, i)) return INFEASIBLE;
	for (int k = 0; k < s->nobjs; k++) {
		int i = s->objs[k];
		double value = s->exprs[i].kind == K_FLOAT ? s->values[i].d : s->values[i].i;
		if (value != bound(s, k)) return FEASIBLE;
	}
	return OPTIMAL;
}

static void solve(JNIEnv *env, solver_t *s) {
	if (s->state == RUNNING) {
		raise(env, ERR_API, "solve", "Cannot solve while the solver is running");
		return;
	}
	s->state = RUNNING;
	s->stopped = 0;
	solver_log(env, s, "Model: %d expressions, %d objectives\n", s->nexprs, s->nobjs);
	for (int i = 0; i < s->nexprs; i++) {
		expr_def *e = &s->exprs[i];
		value_t *v = &s->values[i];
		if (e->kind == K_ARRAY || v->has) continue;
		double x = e->lo;
		for (int k = 0; k < s->nobjs; k++)
			if (s->objs[k] == i) x = bound(s, k);
		v->has = 1;
		if (e->kind == K_FLOAT) v->d = x;
		else if (e->kind != K_LIST) v->i = (jlong) x;
	}
	int nphases = s->nphases > 0 ? s->nphases : 1;
	for (int p = 0; p < nphases && !s->stopped; p++) {
		for (int type = 0; type < 2; type++) {
			for (int k = 0; k < s->ncallbacks; k++) {
				if (s->callbacks[k].type != type) continue;
				(*env)->CallVoidMethod(env, s->callbacks[k].hook->obj, s->callbacks[k].hook->call);
				if ((*env)->ExceptionCheck(env)) {
					s->state = STOPPED;
					return;
				}
			}
		}
	}
	s->state = STOPPED;
	solver_log(env, s, "Status: %s\n", status_names[status(s)]);
}

SOLVER(void, solve)(JNIEnv *env, jclass c, jlong solver) {
	solve(env, OBJ(solver_t, solver));
}

SOLVER(void, stop)(JNIEnv *env, jclass c, jlong solver) {
	OBJ(solver_t, solver)->stopped = 1;
}

/* The stand-in's models hold no constraint, so none is inconsistent. */
SOLVER(void, computeIIS)(JNIEnv *env, jclass c, jlong solver) {
	if (OBJ(solver_t, solver)->state == RUNNING)
		raise(env, ERR_API, "computeInconsistency", "Cannot compute an inconsistency while the solver is running");
}

SOLVER(jlong, addPhase)(JNIEnv *env, jclass c, jlong solver) {
	return OBJ(solver_t, solver)->nphases++;
}

SOLVER(jlong, phase)(JNIEnv *env, jclass c, jlong solver, jint index) {
	if (index < 0 || index >= OBJ(solver_t, solver)->nphases)
		raise(env, ERR_API, "getPhase", "Phase %d does not exist", index);
	return index;
}

SOLVER(jint, nbPhases)(JNIEnv *env, jclass c, jlong solver) {
	return OBJ(solver_t, solver)->nphases;
}

SOLVER(void, addCallback)(JNIEnv *env, jclass c, jlong solver, jint type, jlong hook) {
	solver_t *s = OBJ(solver_t, solver);
	s->callbacks = realloc(s->callbacks, (s->ncallbacks + 1) * sizeof *s->callbacks);
	s->callbacks[s->ncallbacks++] = (callback_t) { type, OBJ(hook_t, hook) };
}

SOLVER(void, removeCallback)(JNIEnv *env, jclass c, jlong solver, jint type, jlong hook) {
	solver_t *s = OBJ(solver_t, solver);
	for (int k = 0; k < s->ncallbacks; k++) {
		if (s->callbacks[k].type == type && s->callbacks[k].hook == OBJ(hook_t, hook)) {
			memmove(s->callbacks + k, s->callbacks + k + 1, (--s->ncallbacks - k) * sizeof *s->callbacks);
			k--;
		}
	}
}

/* ------------------------------------------------------------------ solutions */

static const int type_masks[] = { 1 | 2, 2, 4, 16, 8 };	/* LSValueType of each kind */
#define INTS (1 << K_BOOL | 1 << K_INT)
#define FLOATS (1 << K_FLOAT)
#define BUFFERS (1 << K_LIST | 1 << K_ARRAY)
#define ALL_KINDS 31

/* The value of expression id if it is in the model and of one of the kinds, else NULL once an
 * Api error is raised. */
static value_t *solution_value(JNIEnv *env, jlong solution, jint id, int kinds, const char *method) {
	solver_t *s = OBJ(solution_t, solution)->solver;
	if (id < 0 || id >= s->nexprs) {
		raise(env, ERR_API, method, "Expression %d is not in the model", id);
		return NULL;
	}
	if (!(kinds & 1 << s->exprs[id].kind)) {
		raise(env, ERR_API, method, "Expression %d is a %s", id, kind_names[s->exprs[id].kind]);
		return NULL;
	}
	return &s->values[id];
}

SOLVER(void, checkExprType)(JNIEnv *env, jclass c, jlong solver, jint id, jint mask) {
	solver_t *s = OBJ(solver_t, solver);
	if (solution_value(env, PTR(&s->solution), id, ALL_KINDS, "checkExprType")
			&& !(type_masks[s->exprs[id].kind] & mask))
		raise(env, ERR_API, "checkExprType", "Expression %d is a %s", id, kind_names[s->exprs[id].kind]);
}

SOLVER(void, solutionSetIntValue)(JNIEnv *env, jclass c, jlong solution, jint id, jlong value) {
	value_t *v = solution_value(env, solution, id, INTS, "setIntValue");
	if (v) *v = (value_t) { 1, value };
}

SOLVER(void, solutionSetDoubleValue)(JNIEnv *env, jclass c, jlong solution, jint id, jdouble value) {
	value_t *v = solution_value(env, solution, id, FLOATS, "setDoubleValue");
	if (v) *v = (value_t) { 1, 0, value };
}

SOLVER(jlong, solutionIntValue)(JNIEnv *env, jclass c, jlong solution, jint id) {
	value_t *v = solution_value(env, solution, id, INTS, "getIntValue");
	return v ? v->i : 0;
}

SOLVER(jdouble, solutionDoubleValue)(JNIEnv *env, jclass c, jlong solution, jint id) {
	value_t *v = solution_value(env, solution, id, FLOATS, "getDoubleValue");
	return v ? v->d : 0;
}

/* Appends the value words of an expression: a list's items, an array's elements' words. */
static void value_words(solver_t *s, int i, buf_t *b) {
	expr_def *e = &s->exprs[i];
	value_t *v = &s->values[i];
	if (e->kind == K_ARRAY) {
		for (int k = 0; k < e->n; k++) value_words(s, e->elems[k], b);
		return;
	}
	int n = e->kind == K_LIST ? v->n : 1;
	b->p = realloc(b->p, b->n + n * sizeof(jlong));
	for (int k = 0; k < n; k++) {
		jlong w = e->kind == K_LIST ? v->items[k] : v->i;
		if (e->kind == K_FLOAT) memcpy(&w, &v->d, sizeof w);
		memcpy(b->p + b->n, &w, sizeof w);
		b->n += sizeof w;
	}
}

SOLVER(jobject, solutionBufferValue)(JNIEnv *env, jclass c, jlong solution, jint id) {
	if (!solution_value(env, solution, id, BUFFERS, "solutionBufferValue")) return NULL;
	buf_t b = { NULL, 0 };
	value_words(OBJ(solution_t, solution)->solver, id, &b);
	jbyteArray bytes = jbytes(env, b.p, b.n);
	free(b.p);
	jclass cls = (*env)->FindClass(env, "java/nio/ByteBuffer");
	return (*env)->CallStaticObjectMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, "wrap", "([B)Ljava/nio/ByteBuffer;"), bytes);
}

SOLVER(jboolean, solutionIsViolated)(JNIEnv *env, jclass c, jlong solution, jint id) {
	return solution_value(env, solution, id, ALL_KINDS, "isViolated")
			&& violated(OBJ(solution_t, solution)->solver, id);
}

SOLVER(jboolean, solutionIsUndefined)(JNIEnv *env, jclass c, jlong solution, jint id) {
	return solution_value(env, solution, id, ALL_KINDS, "isUndefined")
			&& undefined(OBJ(solution_t, solution)->solver, id);
}

SOLVER(jint, solutionStatus)(JNIEnv *env, jclass c, jlong solution) {
	return status(OBJ(solution_t, solution)->solver);
}

/* Objective bound i: LO to minimize, HI to maximize; 0 once an Api error is raised. */
static double objective_bound(JNIEnv *env, jlong solution, jint index) {
	solver_t *s = OBJ(solution_t, solution)->solver;
	if (index >= 0 && index < s->nobjs) return bound(s, index);
	raise(env, ERR_API, "getObjectiveBound", "Objective %d does not exist", index);
	return 0;
}

SOLVER(jlong, solutionIntObjectiveBound)(JNIEnv *env, jclass c, jlong solution, jint index) {
	return (jlong) objective_bound(env, solution, index);
}

SOLVER(jdouble, solutionDoubleObjectiveBound)(JNIEnv *env, jclass c, jlong solution, jint index) {
	return objective_bound(env, solution, index);
}

SOLVER(void, solutionClear)(JNIEnv *env, jclass c, jlong solution) {
	clear_values(OBJ(solution_t, solution)->solver);
}

SOLVER(jlong, bestSolution)(JNIEnv *env, jclass c, jlong solver) {
	return PTR(&OBJ(solver_t, solver)->solution);
}

/* ------------------------------------------------------------------ module files */

/* Reads a file into lines, or gives -1 when it can't be read. */
static int read_lines(const char *path, char ***lines) {
	FILE *f = path ? fopen(path, "r") : NULL;
	if (!f) return -1;
	int n = 0;
	char *line = NULL;
	size_t cap = 0;
	ssize_t len;
	*lines = NULL;
	while ((len = getline(&line, &cap, f)) >= 0) {
		while (len > 0 && (line[len - 1] == '\n' || line[len - 1] == '\r')) line[--len] = 0;
		*lines = realloc(*lines, (n + 1) * sizeof **lines);
		(*lines)[n++] = strdup(line);
	}
	free(line);
	fclose(f);
	return n;
}

static int fail(char *err, const char *fmt, ...) {
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(err, 256, fmt, ap);
	va_end(ap);
	return -1;
}

/* A number, or the name of an int or double symbol. */
static int number(map_t *syms, const char *tok, double *out) {
	char *end;
	*out = strtod(tok, &end);
	if (end != tok && !*end) return 1;
	int i = map_find_name(syms, tok);
	if (i < 0) return 0;
	if (syms->vals[i].type == T_INT) *out = (double) syms->vals[i].value;
	else if (syms->vals[i].type == T_DOUBLE) *out = as_double(syms->vals[i]);
	else return 0;
	return 1;
}

/* The index of the expression of the model that a symbol names, or -1. */
static int expression(solver_t *s, map_t *syms, const char *tok) {
	int i = map_find_name(syms, tok);
	if (i < 0 || syms->vals[i].type != T_EXPR) return -1;
	int index = OBJ(expr_t, syms->vals[i].value)->index;
	return index < s->nexprs ? index : -1;
}

/* Reads "{a, b, ...}" into the items of a list value. */
static int parse_list(const char *p, value_t *v) {
	p += strspn(p, " \t");
	if (*p++ != '{') return 0;
	v->has = 1;
	for (;;) {
		p += strspn(p, " \t,");
		if (*p == '}') return 1;
		char *end;
		jlong x = strtoll(p, &end, 10);
		if (end == p) return 0;
		v->items = realloc(v->items, (v->n + 1) * sizeof *v->items);
		v->items[v->n++] = x;
		p = end;
	}
}

/* Runs one statement of a module file. A declaration adds an expression to the model, binds its
 * name in syms and gives its index in *declared and its name in *name. Gives -1, with what went
 * wrong in err, for a statement it can't run. */
static int run_line(solver_t *s, map_t *syms, char *line, char *err, int *declared, char **name) {
	*declared = -1;
	line += strspn(line, " \t");
	if (!*line || *line == '#') return 0;
	char *value = strchr(line, '=');
	if (value) *value++ = 0;
	char *tok[64];
	int n = 0;
	for (char *t = strtok(line, " \t"); t && n < 64; t = strtok(NULL, " \t")) tok[n++] = t;
	if (n == 0) return fail(err, "missing statement");
	if (!strcmp(tok[0], "minimize") || !strcmp(tok[0], "maximize")) {
		if (n != 2 || value) return fail(err, "expected: %s NAME", tok[0]);
		int e = expression(s, syms, tok[1]);
		if (e < 0) return fail(err, "'%s' is not an expression", tok[1]);
		if (s->exprs[e].kind > K_FLOAT) return fail(err, "an objective must be a bool, an int or a float");
		s->objs = realloc(s->objs, (s->nobjs + 1) * sizeof *s->objs);
		s->maximize = realloc(s->maximize, (s->nobjs + 1) * sizeof *s->maximize);
		s->objs[s->nobjs] = e;
		s->maximize[s->nobjs++] = tok[0][1] == 'a';
		return 0;
	}
	int kind = K_BOOL;
	while (kind <= K_ARRAY && strcmp(tok[0], kind_names[kind])) kind++;
	if (kind > K_ARRAY) return fail(err, "unknown statement '%s'", tok[0]);
	int nargs = kind == K_BOOL ? 0 : kind == K_LIST ? 1 : kind == K_ARRAY ? n - 2 : 2;
	if (n < 2 || n != 2 + nargs) return fail(err, "wrong number of arguments for %s", tok[0]);
	if (value && kind == K_ARRAY) return fail(err, "an array takes no value");
	expr_def e = { kind, 0, 1, 0, NULL };
	double num[2] = { 0, 1 }, x;
	for (int k = 2; k < n && kind != K_ARRAY; k++)
		if (!number(syms, tok[k], &num[k - 2])) return fail(err, "'%s' is neither a number nor an int or double symbol", tok[k]);
	if (kind == K_LIST) {
		e.n = (int) num[0];
	} else if (kind != K_ARRAY) {
		e.lo = num[0];
		e.hi = num[1];
	} else {
		e.n = nargs;
		e.elems = malloc(nargs * sizeof *e.elems);
		for (int k = 0; k < nargs; k++) {
			if ((e.elems[k] = expression(s, syms, tok[k + 2])) < 0) {
				free(e.elems);
				return fail(err, "'%s' is not an expression", tok[k + 2]);
			}
		}
	}
	value_t v = { 0 };
	if (value && kind == K_LIST) {
		if (!parse_list(value, &v)) {
			free(v.items);
			return fail(err, "a list value is written {a, b, ...}");
		}
	} else if (value) {
		char *t = strtok(value, " \t");
		if (!t || strtok(NULL, " \t") || !number(syms, t, &x)) return fail(err, "the value must be one number");
		v.has = 1;
		if (kind == K_FLOAT) v.d = x;
		else v.i = (jlong) x;
	}
	s->exprs = realloc(s->exprs, (s->nexprs + 1) * sizeof *s->exprs);
	s->values = realloc(s->values, (s->nexprs + 1) * sizeof *s->values);
	s->exprs[s->nexprs] = e;
	s->values[s->nexprs] = v;
	*declared = s->nexprs++;
	*name = tok[1];
	expr_t *expr = new_obj(sizeof *expr, T_EXPR);
	expr->index = *declared;
	map_set_name(syms, tok[1], (val_t) { PTR(expr), T_EXPR });
	return 0;
}

typedef struct { char *name; int index; } decl_t;

/* Runs the lines in order. A line that can't run is written with its line number to the err
 * hook and skipped or, without one, raises a File error. Gives the number of declarations, whose
 * names and indexes go to decls when it isn't NULL. */
static int run_lines(JNIEnv *env, solver_t *s, map_t *syms, char **lines, int nlines,
		const char *file, hook_t *err, decl_t **decls) {
	int ndecls = 0;
	for (int i = 0; i < nlines && !(*env)->ExceptionCheck(env); i++) {
		char *line = strdup(lines[i]), *name, msg[256], text[512];
		int declared;
		if (run_line(s, syms, line, msg, &declared, &name) < 0) {
			snprintf(text, sizeof text - 1, "%s:%d: %s", file, i + 1, msg);
			if (!err) raise(env, ERR_FILE, "loadEnvironment", "%s", text);
			hook_write(env, err, strcat(text, "\n"));
		} else if (declared >= 0) {
			if (decls) {
				*decls = realloc(*decls, (ndecls + 1) * sizeof **decls);
				(*decls)[ndecls] = (decl_t) { strdup(name), declared };
			}
			ndecls++;
		}
		free(line);
	}
	return ndecls;
}

/* ------------------------------------------------------------------ environments and modules */

SOLVER(void, saveEnvironment)(JNIEnv *env, jclass c, jlong solver, jbyteArray filename) {
	char *path = cstr(env, filename);
	FILE *f = path ? fopen(path, "w") : NULL;
	buf_t b = format_model(OBJ(solver_t, solver));
	int written = f && fwrite(b.p, 1, b.n, f) == b.n;
	if (f && fclose(f)) written = 0;
	if (!written)
		raise(env, ERR_FILE, "saveEnvironment", "Cannot write the file '%s'", path ? path : "");
	free(b.p);
	free(path);
}

/* Replaces the model and the solution with those of a file that saveEnvironment wrote. */
SOLVER(void, loadEnvironment)(JNIEnv *env, jclass c, jlong solver, jbyteArray filename) {
	solver_t *s = OBJ(solver_t, solver);
	char *path = cstr(env, filename), **lines;
	int n = read_lines(path, &lines);
	if (n < 0) {
		raise(env, ERR_FILE, "loadEnvironment", "Cannot read the file '%s'", path ? path : "");
	} else {
		map_t *syms = new_obj(sizeof *syms, T_MAP);
		syms->h.refs = 1;
		clear_model(s);
		run_lines(env, s, syms, lines, n, path, NULL, NULL);
		dec_ref((val_t) { PTR(syms), T_MAP });
		for (int i = 0; i < n; i++) free(lines[i]);
		free(lines);
	}
	free(path);
}

static module_t *new_module(modeler_t *m, char *name) {
	module_t *mod = new_obj(sizeof *mod, T_MODULE);
	mod->symbols = new_obj(sizeof(map_t), T_MAP);
	mod->symbols->h.refs = 1;
	mod->modeler = m;
	mod->name = name ? name : strdup("");
	return mod;
}

MODELER(jobject, createModule)(JNIEnv *env, jclass c, jlong modeler, jbyteArray name) {
	return new_data(env, (val_t) { PTR(new_module(OBJ(modeler_t, modeler), cstr(env, name))), T_MODULE });
}

MODELER(jobject, loadModule)(JNIEnv *env, jclass c, jlong modeler, jbyteArray filename) {
	char *path = cstr(env, filename), **lines;
	int n = read_lines(path, &lines);
	if (n < 0) {
		raise(env, ERR_FILE, "loadModule", "Cannot read the module file '%s'", path ? path : "");
		free(path);
		return NULL;
	}
	module_t *mod = new_module(OBJ(modeler_t, modeler), path);
	mod->lines = lines;
	mod->nlines = n;
	return new_data(env, (val_t) { PTR(mod), T_MODULE });
}

MODELER(jobject, moduleGet)(JNIEnv *env, jclass c, jlong module, jbyteArray id) {
	map_t *syms = OBJ(module_t, module)->symbols;
	char *name = cstr(env, id);
	int i = map_find_name(syms, name);
	free(name);
	return new_data(env, i >= 0 ? syms->vals[i] : (val_t) { 0, T_NIL });
}

MODELER(void, moduleSet)(JNIEnv *env, jclass c, jlong module, jbyteArray id, jobject value) {
	char *name = cstr(env, id);
	map_set_name(OBJ(module_t, module)->symbols, name, get_data(env, value));
	free(name);
}

/* "name=value" sets an int if the value is an integer, a double if a number, else a string. */
MODELER(void, moduleParseArgument)(JNIEnv *env, jclass c, jlong module, jbyteArray argument) {
	char *arg = cstr(env, argument), *text = strchr(arg, '='), *end;
	if (!text) {
		raise(env, ERR_API, "parseArguments", "Argument '%s' is not written name=value", arg);
		free(arg);
		return;
	}
	*text++ = 0;
	val_t v = { strtoll(text, &end, 10), T_INT };
	if (end == text || *end) {
		double d = strtod(text, &end);
		if (end != text && !*end) {
			v.type = T_DOUBLE;
			memcpy(&v.value, &d, sizeof d);
		} else v = (val_t) { PTR(new_string(text, strlen(text))), T_STRING };
	}
	inc_ref(v);
	map_set_name(OBJ(module_t, module)->symbols, arg, v);
	dec_ref(v);
	free(arg);
}

/* Runs the module's lines, solves the modeler's solver, then writes "name = value" for each
 * declared expression to the modeler's stdout. */
MODELER(void, moduleRun)(JNIEnv *env, jclass c, jlong module) {
	module_t *mod = OBJ(module_t, module);
	solver_t *s = mod->modeler->solver;
	decl_t *decls = NULL;
	int n = run_lines(env, s, mod->symbols, mod->lines, mod->nlines, mod->name, mod->modeler->err, &decls);
	if (!(*env)->ExceptionCheck(env)) solve(env, s);
	for (int i = 0; i < n; i++) {
		if (!(*env)->ExceptionCheck(env)) {
			buf_t b = { NULL, 0 };
			bprintf(&b, "%s = ", decls[i].name);
			format_value(&b, s, decls[i].index);
			bprintf(&b, "\n");
			hook_write(env, mod->modeler->out, b.p);
			free(b.p);
		}
		free(decls[i].name);
	}
	free(decls);
}

MODELER(jobject, createExpr)(JNIEnv *env, jclass c, jlong modeler, jint index) {
	expr_t *expr = new_obj(sizeof *expr, T_EXPR);
	expr->index = index;
	return new_data(env, (val_t) { PTR(expr), T_EXPR });
}

MODELER(jint, exprIndex)(JNIEnv *env, jclass c, jlong expr) {
	return OBJ(expr_t, expr)->index;
}

MODELER(jobject, createExpressionObject)(JNIEnv *env, jclass c, jobject model, jint index) {
	jclass cls = (*env)->FindClass(env, "ixtedex/LSExpression");
	return (*env)->NewObject(env, cls,
			(*env)->GetMethodID(env, cls, "<init>", "(Lixtedex/LSModel;I)V"), model, index);
}
