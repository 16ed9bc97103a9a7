#!/usr/bin/env bash
# Links the app's resources with Debian's aapt: unpacks the AARs that Maven copied to
# target/aar (classes into target/classes, res for aapt), writes R for the libraries' packages,
# and makes target/app.apk. Robolectric reads it, and the manifest for the components, through
# com/android/tools/test_config.properties.
set -euo pipefail
cap="$1"
cd "$(dirname "$0")"
t=target
rm -rf "$t/aarx" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aarx" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aar/*.aar; do
  d="$t/aarx/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
  if [ -d "$d/res" ]; then
    # aapt 1 wants <item type="id" name="x"/> where some AARs write <id name="x"/>.
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/app.apk"
# The app keeps its own hand-written R (src/main/java/com/obdano/agent/R.java).
rm "$t/generated-sources/r/com/obdano/agent/R.java"
printf "android_resource_apk=%s\nandroid_merged_manifest=%s\n" "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" \
  > "$t/test-classes/com/android/tools/test_config.properties"
