#!/usr/bin/env bash
# Build step (generate-sources): unpacks the AARs, puts their classes on the class path (the
# test-only ones on the test class path), runs Debian's aapt for R (app and library packages)
# and the resource package, and writes the file through which Robolectric finds the manifest,
# resources and assets.
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$out/aars" "$out/classes" "$out/test-classes" "$out/generated-sources/r" \
  "$out/test-config/com/android/tools" "$top/src/main/assets"
res=(-S "$top/src/main/res")
pkgs=()
for file in "$out"/aar-test-files/*.aar; do
  name=$(basename "$file" .aar)
  aar="$out/aars/$name"
  [ -d "$aar" ] || unzip -qo "$file" -d "$aar"
  dest="$out/classes"
  [ -f "$out/aar-files/$name.aar" ] || dest="$out/test-classes"
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest"
  done
  [ "$dest" = "$out/classes" ] || continue
  [ -d "$aar/res" ] && res+=(-S "$aar/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$top/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$top/src/main/assets" -0 wav -I /usr/share/android-framework-res/framework-res.apk \
  -J "$out/generated-sources/r" --extra-packages "$extra" -F "$out/resources.ap_"
cat > "$out/test-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.mivorio.canto.de.passaros.sibite.aa
PROPS
