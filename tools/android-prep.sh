#!/bin/bash
# Run by Maven (generate-sources) once the AARs are in target/aar-files (+ aar-test-files): AAR classes ->
# target/aar-classes and target/classes (test AARs: target/test-classes); aapt2 -> R.java + target/resources.ap_;
# test_config.properties for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
ROOT=$PWD
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt2 >/dev/null && [ -f "$FW" ] ||
  { echo "android-prep.sh: apt-get install -y aapt android-framework-res" >&2; exit 1; }
x() { if command -v unzip >/dev/null; then unzip -qo "$1"; else jar xf "$1"; fi; }

unpack() { # $1 = dir of .aar files, $2 = class output dir
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    d=target/aar/$(basename "$aar" .aar)
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d/classes"
      (cd "$d" && x "$ROOT/$aar")
      for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$d/classes" && x "$ROOT/$j"); done
      rm -rf "$d/classes/META-INF"
      # R classes its bytecode names (android/support/compat/R$id)
      { grep -raoh '[a-z][a-z0-9_]*\(/[a-z][a-z0-9_]*\)*/R\$[a-z]*' "$d/classes" || true; } |
        sed 's|/R\$.*||; s|/|.|g' | sort -u > "$d/r-used.txt"
      touch "$d/.done"
    fi
    cp -r "$d/classes/." "$2/"
  done
}
# target/aar-classes is rewritten only when an AAR changed (tools/compile-all.sh may be reading it)
if [ ! -f target/aar-classes/.done ] || [ -n "$(find target/aar-files -name '*.aar' -newer target/aar-classes/.done)" ]; then
  rm -rf target/aar-classes
  unpack target/aar-files target/aar-classes
  # 27 classes are in two AARs; the glob copied com.android.support.* last, so support won
  # android/support/**; now let the androidx AARs win androidx/**.
  for aar in target/aar-files/androidx.*.aar; do
    [ -e "$aar" ] || continue
    d=target/aar/$(basename "$aar" .aar)/classes/androidx
    [ -d "$d" ] && cp -r "$d/." target/aar-classes/androidx/
  done
  touch target/aar-classes/.done
fi
mkdir -p target/classes && cp -r target/aar-classes/. target/classes/
unpack target/aar-test-files target/test-classes

MANIFEST=src/main/AndroidManifest.xml
APP_PKG=$(grep -o 'package="[^"]*"' "$MANIFEST" | head -1 | cut -d'"' -f2)
# aapt2 (aapt rejects enum attrs defined in two AARs): res dirs linked as overlays, the app's last.
mkdir -p target/res-flat
overlays=(); aar_pkgs=(); used=()
for aar in target/aar-files/*.aar; do
  [ -e "$aar" ] || continue
  n=$(basename "$aar" .aar); d=target/aar/$n
  aar_pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  used+=($(cat "$d/r-used.txt"))
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    [ "target/res-flat/$n.zip" -nt "$d/.done" ] || aapt2 compile --dir "$d/res" -o "target/res-flat/$n.zip"
    overlays+=(-R "target/res-flat/$n.zip")
  fi
done
printf '%s\n' "${overlays[@]}" | grep -v '^-R$' > target/res-flat/aar-overlays.txt
# an R for each AAR package its bytecode uses, and each package our sources name (android.support.v4.R.id.x)
{ printf '%s\n' "${used[@]}" | grep -Fx -f <(printf '%s\n' "${aar_pkgs[@]}") || true
  grep -rhoE '\b[a-z][a-z0-9_]*(\.[a-z][a-z0-9_]*)+\.R\.[a-z]+\.' src/main/java stubs 2>/dev/null | sed 's/\.R\..*//' || true
} | grep -vx -e android -e "$APP_PKG" | sort -u > target/res-flat/r-packages.txt

bash tools/link-res.sh target/r-new target/resources.ap_
mkdir -p target/generated-sources/r
# rewrite an R.java only if it changed
(cd target/r-new && find . -name R.java) | while read -r f; do
  cmp -s "target/r-new/$f" "target/generated-sources/r/$f" ||
    { mkdir -p "$(dirname "target/generated-sources/r/$f")"; cp "target/r-new/$f" "target/generated-sources/r/$f"; }
done

mkdir -p target/test-classes/com/android/tools
printf '%s\n' "android_merged_manifest=$ROOT/$MANIFEST" "android_resource_apk=$ROOT/target/resources.ap_" \
  "android_custom_package=$APP_PKG" > target/test-classes/com/android/tools/test_config.properties
