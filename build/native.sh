#!/usr/bin/env bash
# Builds the native libraries into target/native (on the tests' java.library.path):
#  libffmpeg.so    stubs/native, the stand-in for the bundled FFmpeg build, linked against Debian's FFmpeg;
#  libffmpegjni.so src/main/jni, the app's JNI code (tv.renlera.medialibrary's natives).
set -euo pipefail
cd "$(dirname "$0")/.."
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
FFMPEG_LIBS="-lavformat -lavcodec -lswscale -lswresample -lavutil"
OUT=target/native
mkdir -p "$OUT"
gcc -shared -fPIC -O2 -o "$OUT/libffmpeg.so" stubs/native/ffmpeg.c -Wl,--no-as-needed $FFMPEG_LIBS
gcc -shared -fPIC -O2 -Wall -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o "$OUT/libffmpegjni.so" src/main/jni/*.c $FFMPEG_LIBS -lpthread
