#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar
# (their classes into target/classes, the test-only ones into target/test-classes) and runs
# Debian's aapt over src/main/res and the AARs' res to make R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/r $t/aar/x
res=(-S src/main/res)
paquetes=()
for tipo in main test; do
    destino=$t/classes; [ $tipo = test ] && destino=$t/test-classes
    for aar in $t/aar/$tipo/*.aar; do
        [ -e "$aar" ] || continue
        d=$t/aar/x/$(basename "$aar" .aar)
        if [ ! -d "$d" ]; then
            mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        fi
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d $destino
        done
        if [ $tipo = main ] && [ -s "$d/R.txt" ]; then
            [ -d "$d/res" ] && res+=(-S "$d/res")
            paquetes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
        fi
    done
done
extra=$(IFS=:; echo "${paquetes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --custom-package com.example.glopstock --extra-packages "$extra" \
    -J $t/generated-sources/r -F $t/resources.ap_
