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
	if (!h) return;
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
		for (int k = 0; k < e->n; k++) {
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
