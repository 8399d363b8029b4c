#!/usr/bin/env bash
# Builds libluau_jni.so from src/main/native and the Luau stand-in in stubs/luau against Lua 5.4,
# and writes the native manifest that NativeLibraryLoader checks.
# Usage: build.sh <classes directory> <project version> <java home>
set -euo pipefail
root="$(cd "$(dirname "$0")/../../.." && pwd)"
classes="$1" version="$2" java_home="$3"
case "$(uname -m)" in
  x86_64 | amd64) id=linux-x86_64 ;;
  aarch64 | arm64) id=linux-aarch64 ;;
  *) echo "Unsupported architecture: $(uname -m)" >&2; exit 1 ;;
esac
natives="$classes/META-INF/luau/natives"
mkdir -p "$natives/$id"
library="$natives/$id/libluau_jni.so"
gcc -std=c11 -D_POSIX_C_SOURCE=200809L -O2 -Wall -Wextra -fPIC -shared \
  -DRUNTIME_VERSION="\"$version\"" \
  -I"$java_home/include" -I"$java_home/include/linux" -I/usr/include/lua5.4 -I"$root/stubs/luau" \
  "$root"/src/main/native/*.c "$root"/stubs/luau/*.c -llua5.4 -o "$library"
cat > "$natives/manifest.properties" <<MANIFEST
platforms=$id
$id.filename=libluau_jni.so
$id.size=$(stat -c %s "$library")
$id.sha256=$(sha256sum "$library" | cut -d ' ' -f 1)
runtimeVersion=$version
MANIFEST
