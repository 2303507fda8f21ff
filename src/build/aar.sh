#!/bin/bash
# Runs aapt v1 over app res + every AAR's res -> library R classes + resources.ap_ (the app's R is committed)
set -euo pipefail
BASE=$1; T=$2; AARS=$3
rm -rf "$AARS"/core-splashscreen-*/res/values-v31
python3 "$BASE/src/build/fixres.py" "$AARS"
mkdir -p "$T/generated-sources/r"
RES=(); PKGS=()
for d in "$AARS"/*/; do
  if [ -d "$d/res" ]; then
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${RES[@]}" -A "$BASE/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$EXTRA"
rm -f "$T/generated-sources/r/com/caldatro/android/R.java"
