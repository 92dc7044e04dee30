#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes onto the class path, resources beside
# them), then makes R.java for the app and each support library, and the resource apk Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res_args=() packages=()
for kind in main test; do
    classes="$target/classes"; [ "$kind" = test ] && classes="$target/test-classes"
    [ -d "$target/aars/$kind" ] || continue
    while IFS= read -r aar; do
        dir="$target/aar-unpacked/$(basename "$aar" .aar)-$(echo "$aar" | md5sum | cut -c1-6)"
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -q -o "$aar" -d "$dir"
        fi
        mkdir -p "$classes"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qq -o "$jar" -d "$classes" -x "META-INF/*" 2>/dev/null || [ $? = 11 ]; }
        done
        if [ "$kind" = main ] && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done < <(find "$target/aars/$kind" -name '*.aar' | sort)
done
out="$target/generated-sources/aapt"
mkdir -p "$out"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -J "$out" -F "$target/resources.ap_" \
    --custom-package eu.symevia.sds.client --extra-packages "$extra"
