#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (and target/aars-test) and runs Debian's aapt:
# R.java for the app and every library package, and the resource package Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=()
PKGS=()
desempaquetar() { # aar, destination of its classes
  local d="$T/aar/$(basename "$1" .aar)"
  mkdir -p "$d"
  unzip -qq -o "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qq -o "$d/classes.jar" -d "$2" -x 'META-INF/*'; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then RES+=(-S "$d/res"); fi
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for a in "$T"/aars/*.aar; do desempaquetar "$a" "$T/classes"; done
for a in "$T"/aars-test/*.aar; do [ -e "$a" ] && desempaquetar "$a" "$T/test-classes"; done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
  -F "$T/altocontrolmovil.ap_"
