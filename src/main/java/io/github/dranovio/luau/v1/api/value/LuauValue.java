package io.github.dranovio.luau.v1.api.value;

/**
 * One Luau value in the JVM runtime representation.
 *
 * <p>Every value is immutable. Recursive compound values defensively copy their inputs.
 * Nonvector numbers are double-precision IEEE 754 values.
 * String and table keys in this JVM runtime representation are Java UTF-16 strings and must be
 * well-formed. The byte form is not preserved in this type.
 */
public sealed interface LuauValue permits LuauArray, LuauBoolean, LuauBuffer, LuauNil, LuauNumber, LuauString, LuauTable {}
