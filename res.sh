#!/bin/bash
# Links src/main/res with the AARs' resources through Debian's aapt: R.java for every package, and
# the resource table that Robolectric reads (com/android/tools/test_config.properties).
set -e
t=${1:-target}; rm -rf $t/aar; mkdir -p $t/aar $t/classes $t/generated-sources/r
res=(); pk=()
for a in $t/aars/*.aar; do
  n=$(basename $a .aar); mkdir -p $t/aar/$n; unzip -q -o $a -d $t/aar/$n
  [ -f $t/aar/$n/classes.jar ] && unzip -q -o $t/aar/$n/classes.jar -d $t/classes -x 'META-INF/*' >/dev/null
  if [ -d $t/aar/$n/res ] && [ -n "$(ls $t/aar/$n/res)" ]; then res+=(-S $t/aar/$n/res); p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$n/AndroidManifest.xml | head -1); pk+=($p); fi
done
extra=$(IFS=:; echo "${pk[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
mkdir -p $t/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_merged_assets=%s\n' "$(cd $t && pwd)/resources.ap_" "$PWD/src/main/AndroidManifest.xml" "$PWD/src/main/assets" > $t/classes/com/android/tools/test_config.properties
