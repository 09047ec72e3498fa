#!/bin/sh
# Run by Maven in generate-sources: unpacks the AARs copied into target/aar, puts their classes on
# the class path, makes R (for com.sydedex and every library) and the resource apk with Debian's
# aapt, and tells Robolectric where they are.
set -e
cd target
rm -rf aars && mkdir -p aars classes generated-sources/r test-classes/com/android/tools
res="" pkgs=""
for aar in aar/*.aar; do
  d=aars/$(basename "$aar" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "../../$aar")
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ ! -f "$j" ] || (cd classes && jar xf "../$j"); done
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
  fi
  [ ! -s "$d/R.txt" ] || pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J generated-sources/r -F resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.sydedex\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/resources.ap_" \
  > test-classes/com/android/tools/test_config.properties
