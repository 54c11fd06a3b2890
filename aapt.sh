#!/bin/sh
# Run by the build (generate-sources): unpacks the AARs that Maven copied into target/aar-main and
# target/aar-test, puts their classes into target/classes or target/test-classes, makes R and the
# resource table with Debian's aapt, and writes Robolectric's test_config.properties.
set -e
cd "$(dirname "$0")"
top=$(pwd); t=$top/target; res=""; pkgs=""
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt
for aar in $t/aar-main/*.aar $t/aar-test/*.aar; do
  name=$(basename "$aar" .aar); x=$t/aar/$name; out=$t/classes
  case $aar in */aar-test/*) [ -e "$t/aar-main/$name.aar" ] && continue; out=$t/test-classes;; esac
  rm -rf "$x"; unzip -qo "$aar" -d "$x"
  for jar in "$x"/classes.jar "$x"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$out" -x 'META-INF/*'; done
  # preference lends PreferenceDataStore alone: its resources stay out.
  case $name in preference-*) continue;; esac
  if [ "$out" = "$t/classes" ] && [ -n "$(ls "$x/res" 2>/dev/null)" ]; then
    res="$res -S $x/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  --extra-packages "${pkgs#:}" -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=club.belsafen.app\n' \
  "$top/src/main/AndroidManifest.xml" "$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
