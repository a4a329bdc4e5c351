#!/usr/bin/env bash
# R classes and the resource apk of the library with aapt v1: own res dirs first, then the AARs' res.
#   aapt-package.sh <lib dir> <framework-res.apk> <android-all jar> <own R packages, colon-separated>
# R of every package (own and AAR) -> javac -> target/classes; target/resources.ap_ from the test manifest.
set -euo pipefail
lib=$1 framework=$2 android_all=$3 own=$4
target=$lib/target aar_list=$lib/../aar-main/target/aar-res.txt
res_args=()
for dir in "$lib"/../[0-9][0-9][0-9]_*/src/main/res "$lib"/../stubs/src/main/res; do [[ -d $dir ]] && res_args+=(-S "$dir"); done
packages=$own
while read -r pkg dir; do res_args+=(-S "$dir"); packages+=":$pkg"; done < "$aar_list"
rm -rf "$target/parts" "$target/r-src" "$target/r-check"; mkdir -p "$target/r-src" "$target/r-check" "$target/classes"
common=(package -f -m --auto-add-overlay --no-version-vectors "${res_args[@]}" --extra-packages "$packages" -I "$framework")
aapt "${common[@]}" -M "$lib/src/main/AndroidManifest.xml" -J "$target/r-src"
aapt "${common[@]}" -M "$lib/src/test/AndroidManifest.xml" -J "$target/r-check" -F "$target/resources.ap_"
diff -rq "$target/r-src" "$target/r-check" >/dev/null || { echo "R differs between manifests" >&2; exit 1; }
python3 "$lib/../tools/r_add_framework_attrs.py" "$android_all" "$target/r-src" $(ls "$lib"/../aar-main/target/aars/*/aapt1-removed-attrs.txt 2>/dev/null || true)
find "$target/r-src" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
find "$target/r-src" -name R.java > "$target/r-files.txt"
javac --release 17 -nowarn -d "$target/classes" @"$target/r-files.txt"
