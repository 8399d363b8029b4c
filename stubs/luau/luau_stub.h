/*
 * Stand-in for Luau. Luau is served by no package registry here, so its virtual machine and
 * bytecode are handed on to Lua 5.4, and this folder holds only what Luau adds in front of it:
 * the removal of its type syntax and a small type checker (README).
 */
#ifndef LUAU_STUB_H
#define LUAU_STUB_H

#include <stddef.h>

#include <lua.h>

#define LUAU_STUB_VERSION "luau-stand-in"
#define LUAU_STUB_COMMIT LUA_RELEASE
/* Name of the metatable that marks a full userdata as a Luau buffer. */
#define LUAU_STUB_BUFFER "buffer"

/*
 * Returns a malloc'd copy of the source, as long as it, with the Luau type syntax turned into
 * spaces (line breaks kept, so that lines stay), or NULL when memory runs out.
 */
char *luau_strip_types(const char *source, size_t length);

/* Receives one finding: stage 0 a parse error, stage 1 a type error. */
typedef void (*luau_report_fn)(void *context, int stage, const char *module, const char *message);

/*
 * Checks the root module and every module that it requires by a string literal, transitively,
 * reporting each finding. Returns 0, or -1 when memory runs out.
 */
int luau_typecheck(const char *root, int count, char *const *names, char *const *sources,
                   const size_t *lengths, luau_report_fn report, void *context);

#endif
