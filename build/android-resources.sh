#!/usr/bin/env bash
# Builds the Android side that Maven can't: unpacks the AARs onto the class path, links the
# resources with aapt v1 (library R classes, resources.ap_) and writes Robolectric's test_config.
set -euo pipefail
cd "$(dirname "$0")/.."
cap="$1"
t=target
rm -rf "$t/aar" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"
res=(-S src/main/res -S "$cap/res")
pkgs=com.getcapacitor.android
for aar in "$t"/aars/*.aar; do
  d="$t/aar/$(basename "$aar" .aar)"
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 reads only <item type="id"/> for ids; some AARs carry aapt2's <id name=""/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"[^/]*/>#<item name="\1" type="id"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
cp -r "$cap/assets/." src/main/assets/. "$t/assets/"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -I "$t/aapt/android-all-14.jar" "${res[@]}" -A "$t/assets" \
  -J "$t/generated-sources/r" --extra-packages "$pkgs" -F "$t/aapt/resources.ap_"
# The app's own R.java is written by hand; public.xml pins the table to its ids.
rm -f "$t/generated-sources/r/id/welsanor/edulink/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/aapt/resources.ap_
android_custom_package=id.welsanor.edulink
PROPS
