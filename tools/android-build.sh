#!/usr/bin/env bash
# What Maven can't do for an Android app: unpack the AARs that copy-dependencies put in
# target/aars (classes into target/classes, res/ for aapt), make Java from src/main/aidl with
# Debian's aidl, make the R classes and the resource APK with Debian's aapt, and build the
# native stand-in stubs/native/fido_hal.c into target/native/libfido_hal.so.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_EXTRA_PACKAGE=com.garletra.fido2.client.fido2_client

rm -rf "$T/aar" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/native"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/native"

res_dirs=()
packages=("$APP_EXTRA_PACKAGE")
for aar in "$T"/aars/*.aar; do
    dir="$T/aar/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    # exit code 11: the AAR has no res/ (or no classes.jar)
    unzip -qo "$aar" classes.jar 'res/*' AndroidManifest.xml -d "$dir" || [ $? -eq 11 ]
    if [ -f "$dir/classes.jar" ]; then
        unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$T/classes"
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt 1 does not know <id name="x"/>
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_dirs+=(-S "$dir/res")
    fi
done

# AIDL: the framework's Intent is declared in src/main/aidl/android/content/Intent.aidl
find src/main/aidl -name '*.aidl' ! -path 'src/main/aidl/android/*' -print0 |
    xargs -0 -r -n 1 aidl -Isrc/main/aidl -o"$T/generated-sources/aidl"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    --extra-packages "$extra" -I "$FRAMEWORK" \
    -J "$T/generated-sources/r" -F "$T/hnasm.apk"

JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    stubs/native/fido_hal.c -o "$T/native/libfido_hal.so"
