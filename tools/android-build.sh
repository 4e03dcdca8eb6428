#!/usr/bin/env bash
# What Maven can't do for an Android app: unpack the AARs that copy-dependencies put in
# target/aars (classes into target/classes, res/ for aapt2), make Java from src/main/aidl with
# Debian's aidl, make the R classes and the resource APK with Debian's aapt2 (aapt 1 cannot keep
# res/values/public.xml's attr ids, whose type must be its first), and build the
# native stand-in stubs/native/fido_hal.c into target/native/libfido_hal.so.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
APP_EXTRA_PACKAGE=com.garletra.fido2.client.fido2_client

rm -rf "$T/aar" "$T/res" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/native"
mkdir -p "$T/aar" "$T/res" "$T/classes" "$T/generated-sources/r" "$T/generated-sources/aidl" "$T/native"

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
        aapt2 compile --dir "$dir/res" -o "$T/res/$(basename "$dir").zip"
        res_dirs+=(-R "$T/res/$(basename "$dir").zip")
    fi
done

# AIDL: the framework's Intent is declared in src/main/aidl/android/content/Intent.aidl
find src/main/aidl -name '*.aidl' ! -path 'src/main/aidl/android/*' -print0 |
    xargs -0 -r -n 1 aidl -Isrc/main/aidl -o"$T/generated-sources/aidl"

extra=$(IFS=:; echo "${packages[*]}")
aapt2 compile --dir src/main/res -o "$T/res/app.zip"
# this aapt2 predates the manifest's <queries>: a warning, not an error
aapt2 link --auto-add-overlay --warn-manifest-validation --manifest src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" --extra-packages "$extra" --java "$T/generated-sources/r" -o "$T/hnasm.apk" \
    "$T/res/app.zip" "${res_dirs[@]}"

JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" \
    stubs/native/fido_hal.c -o "$T/native/libfido_hal.so"
