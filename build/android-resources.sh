#!/bin/bash
# Run by exec-maven-plugin in generate-sources, from the project root.
# Unpacks the support libraries' classes next to ours and compiles the resources with Debian's aapt.
set -e
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
S=()
for a in $T/aar/*.aar; do
  n=$(basename $a .aar); mkdir -p $T/aar-x/$n; unzip -q -o $a -d $T/aar-x/$n
  [ -f $T/aar-x/$n/classes.jar ] && unzip -q -o $T/aar-x/$n/classes.jar -d $T/classes
  [ -d $T/aar-x/$n/res ] && S+=(-S $T/aar-x/$n/res)
done
PK=$(for m in $T/aar-x/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' $m; done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$PK" -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.jalvaro.laguthevirgin
P
