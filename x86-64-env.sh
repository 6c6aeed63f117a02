#!/usr/bin/env bash
# Source this on an aarch64 machine (as root) before building or running:  . ./x86-64-env.sh
# It does nothing on other machines.
# BridJ 0.7.0 ships its native part for x86/x86-64 only, so on arm64 the JVM (and the native
# CSG library it loads) run as x86-64 code under qemu user-mode emulation.
# It exports X86_JAVA (an x86-64 java) and CXX (a compiler producing x86-64 code). Idempotent.
if [ "$(uname -m)" = aarch64 ]; then
  X86_ROOT=${X86_ROOT:-/opt/x86-64}
  export DEBIAN_FRONTEND=noninteractive
  [ -e /proc/sys/fs/binfmt_misc/register ] || mount -t binfmt_misc binfmt_misc /proc/sys/fs/binfmt_misc
  if [ ! -e /proc/sys/fs/binfmt_misc/qemu-x86_64 ]; then
    [ -x /usr/lib/systemd/systemd-binfmt ] && [ -e /usr/lib/binfmt.d/qemu-x86_64.conf ] ||
      { apt-get update -qq; apt-get install -y -qq qemu-user-static >/dev/null; }
    /usr/lib/systemd/systemd-binfmt /usr/lib/binfmt.d/qemu-x86_64.conf
  fi
  if [ ! -x "$X86_ROOT/usr/lib/jvm/java-17-openjdk-amd64/bin/javac" ]; then
    dpkg --print-foreign-architectures | grep -qx amd64 || dpkg --add-architecture amd64
    apt-get update -qq
    # Libraries of the x86-64 JDK, AWT and Java3D's native part; multiarch keeps them apart from arm64's.
    apt-get install -y -qq g++-x86-64-linux-gnu libc6:amd64 libstdc++6:amd64 zlib1g:amd64 \
      libfreetype6:amd64 libfontconfig1:amd64 liblcms2-2:amd64 libjpeg62-turbo:amd64 libharfbuzz0b:amd64 \
      libx11-6:amd64 libxext6:amd64 libxi6:amd64 libxrender1:amd64 libxtst6:amd64 \
      libgl1:amd64 libgl1-mesa-dri:amd64 libnsl2:amd64 >/dev/null
    # Never apt-get install an amd64 JDK or libjava3d-jni:amd64 here: both overwrite arm64 files
    # (java-17-openjdk-amd64 is a link to the arm64 JDK on these machines). Unpack them instead.
    tmp=$(mktemp -d)
    (cd "$tmp" && apt-get download -qq openjdk-17-jre-headless:amd64 openjdk-17-jre:amd64 \
      openjdk-17-jdk-headless:amd64 libjava3d-jni:amd64 2>/dev/null)
    for deb in "$tmp"/*.deb; do dpkg -x "$deb" "$X86_ROOT"; done
    rm -rf "$tmp"
    # The x86-64 JVM looks in /usr/lib/x86_64-linux-gnu/jni before /usr/lib/jni (the arm64 copy).
    mkdir -p /usr/lib/x86_64-linux-gnu/jni
    cp "$X86_ROOT"/usr/lib/jni/libj3dcore-ogl.so /usr/lib/x86_64-linux-gnu/jni/
  fi
  # Maven itself runs on the arm64 JVM; the pom forks tests and the program on this one.
  export X86_JAVA=$X86_ROOT/usr/lib/jvm/java-17-openjdk-amd64/bin/java
  export CXX=x86_64-linux-gnu-g++
fi
