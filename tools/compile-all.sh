#!/bin/bash
# Compiles every file of src/main/java and stubs/ with the app's resources, and prints
# the errors counted per package and per file, without failing. Runs beside Maven: all it writes is in a temp dir
# and the log.
#   tools/compile-all.sh [-o LOG] [-f PATH_PREFIX]   counts; -f also lists the files under that prefix
set -uo pipefail
cd "$(dirname "$0")/.."
log=target/compile-all.log; filter=
while [ $# -gt 0 ]; do
  case $1 in -o) log=$2; shift ;; -f) filter=$2; shift ;; *) echo "unknown: $1" >&2; exit 2 ;; esac
  shift
done
[ -f target/classpath.txt ] && [ -f target/res-flat/r-packages.txt ] || mvn -q generate-sources >&2
tmp=$(mktemp -d); trap 'rm -rf "$tmp"' EXIT
mkdir -p "$(dirname "$log")"
bash tools/link-res.sh "$tmp/r" "$tmp/res.ap_" > "$tmp/aapt.log" 2>&1 || { cat "$tmp/aapt.log"; exit 1; }
find "$tmp/r" -name R.java > "$tmp/r.txt"
find src/main/java stubs -name '*.java' 2>/dev/null | sort > "$tmp/all.txt"
cp="$(cat target/classpath.txt):target/aar-classes"
compile() { # $1 = list of sources; log to $2
  rm -rf "$tmp/classes"; mkdir -p "$tmp/classes"
  javac -d "$tmp/classes" -cp "$cp" -sourcepath "" -proc:none -nowarn -encoding UTF-8 --release 17 \
    -Xmaxerrs 100000 -XDshould-stop.ifError=FLOW @"$1" @"$tmp/r.txt" > "$2" 2>&1
}
errfiles() { grep -oE '^[^ :]+\.java:[0-9]+: error:' "$1" | cut -d: -f1 | sort | uniq -c; }

compile "$tmp/all.txt" "$log"
errfiles "$log" > "$tmp/counts.txt"
total=$(awk '{s+=$1} END {print s+0}' "$tmp/counts.txt")
echo "errors: $total in $(grep -c . "$tmp/counts.txt") of $(grep -c . "$tmp/all.txt") files (log: $log)"
echo "--- per package"
awk '{n=$2; sub(/\/[^\/]*$/, "", n); sub(/^(src\/main\/java|stubs)\//, "", n); c[n]+=$1; f[n]++}
     END {for (k in c) printf "%6d %4d files  %s\n", c[k], f[k], k}' "$tmp/counts.txt" | sort -k3
if [ -n "$filter" ]; then
  echo "--- per file under $filter"
  grep -F " $filter" "$tmp/counts.txt" | sort -rn
fi
exit 0
