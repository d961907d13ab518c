#!/bin/bash
# Build step run by Maven at generate-sources: unpacks the classes of the support-library AARs
# into target/classes, androidx.test:monitor's beside its AAR, and has Debian's aapt make R and
# the resource package that Robolectric reads (see src/test/resources/com/android/tools).
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/generated-sources/r"
for aar in "$target"/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case "$aar" in
        */monitor.aar) ;;
        *) (cd "$target/classes" && jar xf "$dir/classes.jar" && rm -rf META-INF) ;;
    esac
done
aapt package -f -m -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" -S "$target/aar/recyclerview-v7/res" --auto-add-overlay \
    --extra-packages android.support.v7.recyclerview \
    -I /usr/share/android-framework-res/framework-res.apk -F "$target/tamilradioshub.ap_"
