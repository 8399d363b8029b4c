/*
 * Stand-in for Luau (see luau_stub.h): type syntax removal and a small type checker in front of
 * Lua 5.4.
 */
#include "luau_stub.h"

#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <lauxlib.h>

enum { T_EOF, T_NAME, T_NUMBER, T_STRING, T_SYMBOL };

typedef struct {
    int type;
    size_t start, end;
} Token;

/* What one pass over a module found for the type checker. */
typedef struct {
    char **items;
    int count;
} List;

typedef struct {
    const char *src;
    char *out;
    Token *tokens;
    size_t count;
    List *requires; /* NULL when only stripping */
    List *errors;
} Pass;

static int list_add(List *list, const char *text, size_t length) {
    char **items = realloc(list->items, sizeof(char *) * (size_t)(list->count + 1));
    if (items == NULL) return -1;
    list->items = items;
    if ((items[list->count] = malloc(length + 1)) == NULL) return -1;
    memcpy(items[list->count], text, length);
    items[list->count++][length] = '\0';
    return 0;
}

static void list_free(List *list) {
    for (int i = 0; i < list->count; i++) free(list->items[i]);
    free(list->items);
}

/* Length of a long bracket opening "[==[" at s, or 0. */
static size_t long_open(const char *s, size_t i, size_t n, size_t *level) {
    size_t j = i + 1;
    while (j < n && s[j] == '=') j++;
    if (s[i] != '[' || j >= n || s[j] != '[') return 0;
    *level = j - i - 1;
    return j - i + 1;
}

static size_t long_close(const char *s, size_t i, size_t n, size_t level) {
    for (; i < n; i++) {
        if (s[i] != ']') continue;
        size_t j = i + 1;
        while (j < n && s[j] == '=') j++;
        if (j < n && s[j] == ']' && j - i - 1 == level) return j + 1;
    }
    return n;
}

static int lex(Pass *p, size_t n) {
    const char *s = p->src;
    size_t i = 0, capacity = 64, level;
    p->tokens = malloc(sizeof(Token) * capacity);
    if (p->tokens == NULL) return -1;
    for (;;) {
        while (i < n && isspace((unsigned char)s[i])) i++;
        if (i + 1 < n && s[i] == '-' && s[i + 1] == '-') {
            size_t open = i + 2 < n ? long_open(s, i + 2, n, &level) : 0;
            if (open) {
                i = long_close(s, i + 2 + open, n, level);
            } else {
                while (i < n && s[i] != '\n') i++;
            }
            continue;
        }
        if (p->count + 1 >= capacity) {
            Token *grown = realloc(p->tokens, sizeof(Token) * (capacity *= 2));
            if (grown == NULL) return -1;
            p->tokens = grown;
        }
        Token *t = &p->tokens[p->count++];
        t->start = i;
        if (i >= n) {
            t->type = T_EOF;
            t->end = n;
            return 0;
        }
        unsigned char c = (unsigned char)s[i];
        size_t open;
        if (isalpha(c) || c == '_') {
            t->type = T_NAME;
            while (i < n && (isalnum((unsigned char)s[i]) || s[i] == '_')) i++;
        } else if (isdigit(c) || (c == '.' && i + 1 < n && isdigit((unsigned char)s[i + 1]))) {
            t->type = T_NUMBER;
            for (i++; i < n; i++) {
                char d = s[i], prev = s[i - 1];
                if (!(isalnum((unsigned char)d) || d == '.'
                      || ((d == '+' || d == '-') && strchr("eEpP", prev) != NULL))) break;
            }
        } else if (c == '"' || c == '\'') {
            t->type = T_STRING;
            for (i++; i < n && s[i] != (char)c && s[i] != '\n'; i++) {
                if (s[i] == '\\' && i + 1 < n) i++;
            }
            if (i < n && s[i] == (char)c) i++;
        } else if ((open = long_open(s, i, n, &level)) != 0) {
            t->type = T_STRING;
            i = long_close(s, i + open, n, level);
        } else {
            static const char *const longer[] = {"...", "..", "::", "==", "~=", "<=", ">=", "//",
                                                 "<<", ">>"};
            t->type = T_SYMBOL;
            size_t width = 1;
            for (size_t k = 0; k < sizeof longer / sizeof *longer; k++) {
                size_t w = strlen(longer[k]);
                if (i + w <= n && memcmp(s + i, longer[k], w) == 0) {
                    width = w;
                    break;
                }
            }
            i += width;
        }
        t->end = i;
    }
}

static int is(const Pass *p, size_t i, const char *text) {
    if (i >= p->count) return 0;
    const Token *t = &p->tokens[i];
    size_t w = strlen(text);
    return t->type != T_EOF && t->end - t->start == w && memcmp(p->src + t->start, text, w) == 0;
}

static int type_of(const Pass *p, size_t i) {
    return i < p->count ? p->tokens[i].type : T_EOF;
}

static int is_keyword(const Pass *p, size_t i) {
    static const char *const keywords[] = {"and", "break", "do", "else", "elseif", "end", "false",
        "for", "function", "goto", "if", "in", "local", "nil", "not", "or", "repeat", "return",
        "then", "true", "until", "while"};
    for (size_t k = 0; k < sizeof keywords / sizeof *keywords; k++) {
        if (is(p, i, keywords[k])) return 1;
    }
    return 0;
}

static int is_name(const Pass *p, size_t i) {
    return type_of(p, i) == T_NAME && !is_keyword(p, i);
}

/* Turns the text of tokens [from, to) into spaces, line breaks kept. */
static void blank(Pass *p, size_t from, size_t to) {
    for (size_t c = p->tokens[from].start; c < p->tokens[to - 1].end; c++) {
        if (p->out[c] != '\n' && p->out[c] != '\r') p->out[c] = ' ';
    }
}

/* From an opening bracket at i, the index after its match, or 0. */
static size_t skip_balanced(const Pass *p, size_t i) {
    int depth = 0;
    for (; i < p->count && type_of(p, i) != T_EOF; i++) {
        if (is(p, i, "(") || is(p, i, "[") || is(p, i, "{")) depth++;
        if ((is(p, i, ")") || is(p, i, "]") || is(p, i, "}")) && --depth == 0) return i + 1;
    }
    return 0;
}

/* From "<" at i, the index after the matching ">", or 0. */
static size_t skip_angle(const Pass *p, size_t i) {
    int depth = 0;
    for (; i < p->count && type_of(p, i) != T_EOF; i++) {
        if (is(p, i, "<")) depth++;
        if (is(p, i, ">")) depth--;
        if (is(p, i, ">>")) depth -= 2;
        if (depth <= 0) return depth == 0 ? i + 1 : 0;
    }
    return 0;
}

static size_t skip_type(const Pass *p, size_t i);

static int is_arrow(const Pass *p, size_t i) {
    return is(p, i, "-") && is(p, i + 1, ">") && p->tokens[i].end == p->tokens[i + 1].start;
}

static size_t skip_simple_type(const Pass *p, size_t i) {
    size_t j;
    if (is(p, i, "...")) return skip_type(p, i + 1);
    if (is(p, i, "typeof") && is(p, i + 1, "(")) return skip_balanced(p, i + 1);
    if (is(p, i, "{")) return skip_balanced(p, i);
    if (type_of(p, i) == T_STRING) return i + 1;
    if (is(p, i, "<") || is(p, i, "(")) {
        j = is(p, i, "<") ? skip_angle(p, i) : i;
        if (!j || !is(p, j, "(") || !(j = skip_balanced(p, j))) return 0;
        return is_arrow(p, j) ? skip_type(p, j + 2) : j;
    }
    if (is_name(p, i) || is(p, i, "nil") || is(p, i, "true") || is(p, i, "false")) {
        for (j = i + 1; is(p, j, ".") && is_name(p, j + 1); j += 2) {
        }
        if (is(p, j, "<")) return skip_angle(p, j);
        return is(p, j, "...") ? j + 1 : j; /* a generic pack: U... */
    }
    return 0;
}

/* The index after the type that starts at i, or 0 when none starts there. */
static size_t skip_type(const Pass *p, size_t i) {
    size_t j = skip_simple_type(p, i), k;
    while (j) {
        if (is(p, j, "?")) {
            j++;
        } else if ((is(p, j, "|") || is(p, j, "&")) && (k = skip_simple_type(p, j + 1))) {
            j = k;
        } else {
            break;
        }
    }
    return j;
}

/* ": type" at i is blanked; returns the index after it, or i. */
static size_t strip_annotation(Pass *p, size_t i) {
    size_t k;
    if (!is(p, i, ":") || !(k = skip_type(p, i + 1))) return i;
    blank(p, i, k);
    return k;
}

static const char *literal_type(const Pass *p, size_t i) {
    if (type_of(p, i) == T_NUMBER) return "number";
    if (type_of(p, i) == T_STRING) return "string";
    if (is(p, i, "true") || is(p, i, "false")) return "boolean";
    return is(p, i, "nil") ? "nil" : NULL;
}

/*
 * Reports an annotated local of type number, string or boolean that is initialised with a literal
 * of another type. Only a leading run of plain literals is looked at.
 */
static int check_locals(Pass *p, const char **annotations, int names, size_t i) {
    if (p->errors == NULL || !is(p, i, "=")) return 0;
    for (int index = 0; index < names; index++) {
        size_t at = i + 1 + 2 * (size_t)index, next = at + 1;
        const char *literal = literal_type(p, at);
        if (literal == NULL || is(p, next, "and") || is(p, next, "or")
            || (type_of(p, next) == T_SYMBOL && !is(p, next, ",") && !is(p, next, ";"))) return 0;
        if (annotations[index] != NULL && strcmp(annotations[index], literal) != 0) {
            char message[96];
            int length = snprintf(message, sizeof message, "Type '%s' could not be converted into '%s'",
                                  literal, annotations[index]);
            if (list_add(p->errors, message, (size_t)length)) return -1;
        }
        if (!is(p, next, ",")) return 0;
    }
    return 0;
}

/* A list of names, each with an optional annotation (and a Lua attribute when allowed). */
static size_t name_list(Pass *p, size_t i, int attributes, int *failed) {
    const char *annotations[256];
    int names = 0;
    while (is_name(p, i) && names < 256) {
        i++;
        if (attributes && is(p, i, "<") && is_name(p, i + 1) && is(p, i + 2, ">")) i += 3;
        annotations[names] = NULL;
        if (is(p, i, ":") && skip_type(p, i + 1) == i + 2) {
            static const char *const simple[] = {"number", "string", "boolean"};
            for (int k = 0; k < 3; k++) {
                if (is(p, i + 1, simple[k])) annotations[names] = simple[k];
            }
        }
        names++;
        i = strip_annotation(p, i);
        if (!is(p, i, ",")) break;
        i++;
    }
    if (attributes && check_locals(p, annotations, names, i)) *failed = 1;
    return i;
}

/* "function [name(.name)*(:name)] [<generics>] (params) [: type]" from the keyword at i. */
static size_t function_head(Pass *p, size_t i) {
    size_t j = i + 1, k;
    if (is_name(p, j)) {
        for (j++; (is(p, j, ".") || is(p, j, ":")) && is_name(p, j + 1); j += 2) {
        }
    }
    if (is(p, j, "<") && (k = skip_angle(p, j))) {
        blank(p, j, k);
        j = k;
    }
    if (!is(p, j, "(")) return i + 1;
    for (j++; is_name(p, j) || is(p, j, "...");) {
        j = strip_annotation(p, j + 1);
        if (!is(p, j, ",")) break;
        j++;
    }
    return is(p, j, ")") ? strip_annotation(p, j + 1) : j;
}

/* Whether "type" at i stands where a statement starts rather than inside an expression. */
static int at_statement(const Pass *p, size_t i) {
    static const char *const expecting[] = {"return", "local", "in", "not", "and", "or", "if",
        "elseif", "while", "until", "for", "function"};
    if (i == 0) return 1;
    if (type_of(p, i - 1) == T_SYMBOL) {
        return is(p, i - 1, ")") || is(p, i - 1, "]") || is(p, i - 1, "}") || is(p, i - 1, ";");
    }
    for (size_t k = 0; k < sizeof expecting / sizeof *expecting; k++) {
        if (is(p, i - 1, expecting[k])) return 0;
    }
    return 1;
}

/* "type Name [<generics>] = type" at i: the index after it, or 0. */
static size_t type_alias(const Pass *p, size_t i) {
    size_t j = i + 2;
    if (!is(p, i, "type") || !is_name(p, i + 1)) return 0;
    if (is(p, j, "<") && !(j = skip_angle(p, j))) return 0;
    return is(p, j, "=") ? skip_type(p, j + 1) : 0;
}

static void string_content(const Pass *p, size_t i, const char **text, size_t *length) {
    const char *s = p->src + p->tokens[i].start;
    size_t w = p->tokens[i].end - p->tokens[i].start, skip = 1;
    if (s[0] == '[') {
        while (s[skip] == '=') skip++;
        skip++;
    }
    *text = s + skip;
    *length = w >= 2 * skip ? w - 2 * skip : 0;
}

static int walk(Pass *p) {
    int failed = 0;
    for (size_t i = 0; i < p->count && !failed; i++) {
        size_t k;
        if (is(p, i, "local") && !is(p, i + 1, "function")) {
            i = name_list(p, i + 1, 1, &failed) - 1;
        } else if (is(p, i, "for")) {
            i = name_list(p, i + 1, 0, &failed) - 1;
        } else if (is(p, i, "function")) {
            i = function_head(p, i) - 1;
        } else if (is(p, i, "::") && (k = skip_type(p, i + 1))) {
            blank(p, i, k);
            i = k - 1;
        } else if (is(p, i, "export") && (k = type_alias(p, i + 1))) {
            blank(p, i, k);
            i = k - 1;
        } else if (at_statement(p, i) && (k = type_alias(p, i))) {
            blank(p, i, k);
            i = k - 1;
        } else if (p->requires != NULL && is(p, i, "require")
                   && !(i > 0 && (is(p, i - 1, ".") || is(p, i - 1, ":")))) {
            size_t at = is(p, i + 1, "(") && is(p, i + 3, ")") ? i + 2 : i + 1;
            const char *text;
            size_t length;
            if (type_of(p, at) == T_STRING) {
                string_content(p, at, &text, &length);
                if (list_add(p->requires, text, length)) failed = 1;
            }
        }
    }
    return failed ? -1 : 0;
}

static char *run_pass(const char *source, size_t length, List *requires, List *errors) {
    Pass p = {source, malloc(length + 1), NULL, 0, requires, errors};
    if (p.out != NULL) {
        memcpy(p.out, source, length);
        p.out[length] = '\0';
        if (lex(&p, length) || walk(&p)) {
            free(p.out);
            p.out = NULL;
        }
    }
    free(p.tokens);
    return p.out;
}

char *luau_strip_types(const char *source, size_t length) {
    return run_pass(source, length, NULL, NULL);
}

static int find(int count, char *const *names, const char *name) {
    for (int i = 0; i < count; i++) {
        if (strcmp(names[i], name) == 0) return i;
    }
    return -1;
}

int luau_typecheck(const char *root, int count, char *const *names, char *const *sources,
                   const size_t *lengths, luau_report_fn report, void *context) {
    lua_State *L = luaL_newstate();
    int *queue = malloc(sizeof(int) * (size_t)(count + 1));
    char *seen = calloc((size_t)count + 1, 1);
    int head = 0, tail = 0, result = 0;
    if (L == NULL || queue == NULL || seen == NULL) result = -1;
    int first = find(count, names, root);
    if (!result && first >= 0) {
        seen[first] = 1;
        queue[tail++] = first;
    }
    while (!result && head < tail) {
        int index = queue[head++];
        List requires = {0}, errors = {0};
        char *stripped = run_pass(sources[index], lengths[index], &requires, &errors);
        if (stripped == NULL) {
            result = -1;
        } else {
            lua_pushfstring(L, "=%s", names[index]);
            if (luaL_loadbufferx(L, stripped, lengths[index], lua_tostring(L, -1), "t") != LUA_OK) {
                report(context, 0, names[index], lua_tostring(L, -1));
            } else {
                for (int r = 0; r < requires.count; r++) {
                    int target = find(count, names, requires.items[r]);
                    if (target < 0) {
                        char message[300];
                        snprintf(message, sizeof message, "Unknown require: %s", requires.items[r]);
                        report(context, 1, names[index], message);
                    } else if (!seen[target]) {
                        seen[target] = 1;
                        queue[tail++] = target;
                    }
                }
                for (int e = 0; e < errors.count; e++) report(context, 1, names[index], errors.items[e]);
            }
            lua_settop(L, 0);
        }
        free(stripped);
        list_free(&requires);
        list_free(&errors);
    }
    if (L != NULL) lua_close(L);
    free(queue);
    free(seen);
    return result;
}
