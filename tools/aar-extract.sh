#!/usr/bin/env bash
# Unzips each AAR of <target>/aar-files into <target>/aars/<name>/, puts its classes.jar and libs/*.jar into
# <target>/classes (service files concatenated), lists "<manifest package> <res dir>" in <target>/aar-res.txt
# and makes each res dir readable by aapt v1 (tools/aapt1_fix_res.py).
set -euo pipefail
target=$1 framework=$2
aars=$target/aars classes=$target/classes
rm -rf "$aars" "$target/aar-res.txt"; mkdir -p "$aars" "$classes"
services=$target/services; rm -rf "$services"; mkdir -p "$services"
res_dirs=()
for aar in "$target"/aar-files/*.aar; do
  [[ -e $aar ]] || continue
  dir=$aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [[ -f $jar ]] || continue
    tmp=$(mktemp -d)
    unzip -qo "$jar" -d "$tmp"
    rm -f "$tmp"/META-INF/MANIFEST.MF "$tmp"/module-info.class "$tmp"/META-INF/versions/*/module-info.class
    if [[ -d $tmp/META-INF/services ]]; then
      for s in "$tmp"/META-INF/services/*; do cat "$s" >> "$services/$(basename "$s")"; echo >> "$services/$(basename "$s")"; done
      rm -rf "$tmp/META-INF/services"
    fi
    cp -r "$tmp"/. "$classes"/; rm -rf "$tmp"
  done
  if [[ -d $dir/res ]] && [[ -n $(ls -A "$dir/res") ]]; then
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    echo "$pkg $dir/res" >> "$target/aar-res.txt"
    res_dirs+=("$dir/res")
  fi
done
if [[ -n $(ls -A "$services") ]]; then mkdir -p "$classes/META-INF/services"; cp "$services"/* "$classes/META-INF/services/"; fi
touch "$target/aar-res.txt"
[[ ${#res_dirs[@]} -eq 0 ]] || python3 "$(dirname "$0")/aapt1_fix_res.py" "$framework" "${res_dirs[@]}"
