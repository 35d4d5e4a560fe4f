#!/usr/bin/env bash
# Run by Maven after it copied the AARs to target/aar: puts each AAR's classes beside the app's,
# and packages the app's, Capacitor's and the AARs' resources and assets with aapt into
# target/app.ap_ (read by Robolectric), writing the libraries' R classes (R.java stays the app's).
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
out=target/generated-sources/aapt
rm -rf target/aar-x target/assets
mkdir -p target/aar-x target/classes target/assets "$out"
res=(-S src/main/res -S "$cap/res")
packages=()
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
        # aapt v1 reads <item type="id"/>, not the <id/> that newer AARs hold
        sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|' "$dir"/res/values/*.xml
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
cp -r "$cap/assets/." target/assets
if [ -d src/main/assets ]; then cp -r src/main/assets/. target/assets; fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml "${res[@]}" -A target/assets -F target/app.ap_ -J "$out" \
    --custom-package com.getcapacitor.android --extra-packages "$extra"
