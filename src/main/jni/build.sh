#!/bin/sh
# Builds the app's native libraries for this machine into the folder $1 (surefire's
# java.library.path), and maps the FFmpeg library names that MainActivity loads onto Debian's
# FFmpeg.
set -e
out=$1
jni=$(dirname "$0")
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
mkdir -p "$out"
flags="-shared -fPIC -O2 -Wall -I$jdk/include -I$jdk/include/linux"
gcc $flags -o "$out/libconfigdat.so" "$jni/configdat.c"
gcc $flags -o "$out/libgplayer.so" "$jni/gplayer.c" \
	$(pkg-config --cflags --libs libavformat libavcodec libswresample libavutil) -lGLESv2 -lpthread
for pair in avutil-54:libavutil swresample-1:libswresample avcodec-56:libavcodec \
	avformat-56:libavformat swscale-3:libswscale; do
	name=${pair%%:*}
	lib=${pair#*:}
	ln -sf "$(pkg-config --variable=libdir "$lib")/$lib.so" "$out/lib$name.so"
done
