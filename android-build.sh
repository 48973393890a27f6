#!/usr/bin/env bash
# Run by Maven before compiling (pom.xml, maven-antrun-plugin): unpacks the support library's AARs,
# puts their classes on the class path, and compiles the app's and the AARs' resources with
# Debian's aapt into R (target/generated-sources/r) and the resource table Robolectric reads.
set -e
T=$1; B=$2; RES=""
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aapt"
for a in "$T"/test-aars/*.aar; do
  n=$(basename "$a" .aar); d="$T/aar/$n"
  unzip -qo "$a" -d "$d"
  # Compile-scope AARs go to the app's classes; those that only the tests bring go to a folder
  # of their own on the test class path, where surefire does not scan them for tests.
  if [ -f "$T/aars/$n.aar" ]; then
    out="$T/classes"
    if [ -d "$d/res" ]; then RES="$RES -S $d/res"; fi
  else
    out="$T/test-aar-classes"
  fi
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'; fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$B/src/main/res" $RES \
  --extra-packages android.support.v7.preference:android.support.v7.appcompat:android.support.v7.recyclerview:android.support.coordinatorlayout:android.support.compat \
  -J "$T/generated-sources/r" -F "$T/aapt/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$B/src/main/AndroidManifest.xml" "$T/aapt/resources.ap_" \
  > "$T/test-classes/com/android/tools/test_config.properties"
