#!/usr/bin/env bash
# Build step (maven-antrun, generate-sources): puts the AARs' classes on the class paths and links the
# app's resources with Debian's aapt into R.java files and the resource APK that Robolectric loads.
set -euo pipefail
base="$1"; t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/aars" "$t/aar-res" "$t/classes" "$t/test-classes" "$t/generated-sources/aapt"

unpack() { # $1 aar dir, $2 classes destination
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar); d="$t/aars/$name"
    if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ]; then
      rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
      [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
      for j in "$d"/libs/*.jar; do [ -e "$j" ] && unzip -qo "$j" -d "$2" -x 'META-INF/*'; done
      touch "$d/.done"
    fi
  done
}
unpack "$t/aar-files" "$t/classes"
unpack "$t/test-aar-files" "$t/test-classes"

pkgs="jp.dranorel:com.amalgam:com.zallania.alv2lib"
sargs=(-S "$base/src/main/res")
for aar in "$t"/aar-files/*.aar; do
  name=$(basename "$aar" .aar); d="$t/aars/$name"
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  r="$t/aar-res/$name"
  if [ ! -d "$r" ]; then
    cp -r "$d/res" "$r"
    find "$r" -path '*/values*/*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"[[:space:]]*\/>/d' {} +
  fi
  sargs+=(-S "$r")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs="$pkgs:$p"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
stamp="$t/aapt.stamp"
if [ -f "$stamp" ] && [ -z "$(find "$base/src/main/res" "$base/src/main/AndroidManifest.xml" "$base/src/main/assets" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
rm -rf "$t/generated-sources/aapt"; mkdir -p "$t/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${sargs[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/aapt" --extra-packages "$pkgs" -F "$t/resources.ap_"
touch "$stamp"
