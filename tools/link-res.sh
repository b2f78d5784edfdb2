#!/bin/bash
# Compiles src/main/res and links it over the AARs' resources (flattened by tools/android-prep.sh):
# $1 = directory for the R.java files, $2 = the resource APK to write.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
out=$1; apk=$2
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
aapt2 compile --dir src/main/res -o "$tmp/app.zip"
mapfile -t aars < target/res-flat/aar-overlays.txt
overlays=(); for z in "${aars[@]}"; do overlays+=(-R "$z"); done
pkgs=$(paste -sd: target/res-flat/r-packages.txt)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
rm -rf "$out" && mkdir -p "$out"
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay --no-version-vectors \
  "${overlays[@]}" -R "$tmp/app.zip" "${assets[@]}" ${pkgs:+--extra-packages "$pkgs"} --java "$out" -o "$apk"
