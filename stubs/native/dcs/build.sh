#!/bin/sh
# Builds the stand-in libdcs.so (see dcs.c) into <out dir> (default target/native) for the host.
# The JVM finds it with -Djava.library.path=<out dir>.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=${1:-target/native}
jhome=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
mkdir -p "$out"
cc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$out/libdcs.so" "$here/dcs.c"
