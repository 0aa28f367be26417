#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the classes of each AAR that copy-dependencies put in
# target/aars into target/classes (as an APK build merges library classes), makes R and the
# resource APK with Debian's aapt, and points Robolectric at them (test_config.properties).
set -e
aars=target/aars gen=target/generated-sources/r
mkdir -p target/classes "$gen" target/test-classes/com/android/tools
for aar in "$aars"/*.aar; do
  d="${aar%.aar}"; rm -rf "$d"; mkdir -p "$d"
  (cd "$d" && jar xf "../$(basename "$aar")")
  if [ -f "$d/classes.jar" ]; then (cd target/classes && jar xf "../../$d/classes.jar"); fi
done
rm -rf target/classes/META-INF
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res \
  -S "$aars/com.android.support.recyclerview-v7/res" -A src/main/assets \
  --auto-add-overlay --extra-packages android.support.v7.recyclerview \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
root="$(pwd)"
printf '%s\n' "android_resource_apk=$root/target/resources.ap_" \
  "android_merged_manifest=$root/src/main/AndroidManifest.xml" \
  "android_merged_assets=$root/src/main/assets" \
  "android_custom_package=com.mivorio.dev295341.app391346" \
  > target/test-classes/com/android/tools/test_config.properties
