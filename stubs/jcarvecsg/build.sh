#!/bin/sh
# Builds the stand-in native library into $1 (where BridJ finds "jcarvecsg"), with $CXX (default
# g++: on arm64, x86-64-env.sh sets the x86-64 cross compiler). Skipped when it is up to date.
set -e
src=$(dirname "$0")/jcarvecsg.cpp
out=$1/libjcarvecsg.so
mkdir -p "$1"
[ "$out" -nt "$src" ] && exit 0
echo "Compiling $src (about a minute)"
${CXX:-g++} -std=c++17 -O1 -shared -fPIC -DCGAL_DISABLE_GMP=1 -DNDEBUG -o "$out" "$src"
