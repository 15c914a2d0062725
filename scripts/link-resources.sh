#!/usr/bin/env bash
# Puts each AAR's classes on the class path (target/classes) and links the app's, Capacitor's and
# the AARs' resources with Debian's aapt into target/resources.ap_, with an R class for each.
set -euo pipefail
cd "$(dirname "$0")/.."
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/aar
mkdir -p target/classes target/generated-sources/r
res=(-S src/main/res -S "$capacitor/res")
packages=()
for aar in "$out"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt knows no <id name="x"/> shorthand.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\) *\/>/<item type="id" name=\1\/>/g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -A "$capacitor/assets" "${res[@]}" \
  -F target/resources.ap_ -J target/generated-sources/r \
  --custom-package com.getcapacitor.android --extra-packages "$extra"
