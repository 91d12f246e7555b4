#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: their classes go to
# target/classes, their resources into aapt, which makes kz.dalteto.R, the libraries' R classes
# and the resource package that Robolectric reads. The SDK's asset database is made from its schema.
set -e
T=target; RES=""; PK=""
mkdir -p $T/classes $T/generated-sources/r $T/assets/databases
rm -f $T/assets/databases/market.db && sqlite3 $T/assets/databases/market.db < src/main/sql/market.db.sql
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi
for a in $T/aar/*.aar; do
  d=${a%.aar}; mkdir -p $d; unzip -qo $a -d $d
  if [ -f $d/classes.jar ]; then unzip -qo $d/classes.jar -d $T/classes -x 'META-INF/*' || [ $? = 11 ]; fi
  for j in $d/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes -x 'META-INF/*'; done
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then RES="$RES -S $d/res"; PK="$PK:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res $RES -A $T/assets -I /usr/share/android-framework-res/framework-res.apk --extra-packages ${PK#:} -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=kz.dalteto\n' "$PWD/$T/resources.ap_" "$PWD/src/main/AndroidManifest.xml" > $T/classes/com/android/tools/test_config.properties
