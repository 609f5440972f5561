#!/usr/bin/env bash
# Unpacks the AAR/apklib dependencies that Maven copied into target/aar and runs aapt once:
# R classes for the app and every library, and target/resources.ap_ for Robolectric.
set -euo pipefail
target=${1:-target}
aar=$target/aar
rm -rf "$aar/x" "$aar/tx"
mkdir -p "$aar/x" "$aar/tx" "$aar/test-classes" "$target/classes" "$target/generated-sources/r"
for f in "$aar"/main/*; do mkdir -p "$aar/x/${f##*/}.d"; unzip -qo "$f" -d "$aar/x/${f##*/}.d"; done
for f in "$aar"/test/*.aar; do [ -e "$f" ] || continue; mkdir -p "$aar/tx/${f##*/}.d"; unzip -qo "$f" -d "$aar/tx/${f##*/}.d"; done
for j in "$aar"/x/*/classes.jar "$aar"/x/*/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$target/classes"; done
for j in "$aar"/tx/*/classes.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$aar/test-classes"; done
res=(); pkgs=()
for d in "$aar"/x/*.d; do
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" --extra-packages "$extra"
