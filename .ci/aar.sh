#!/bin/bash
# Unpacks AAR dependencies' classes into target/classes and compiles the resources with aapt into R.
set -e
T=target; rm -rf $T/aar-x; mkdir -p $T/classes $T/generated-sources/r
S=(-S src/main/res); P=()
for a in $T/aar/*.aar; do
  d=$T/aar-x/$(basename $a .aar); mkdir -p $d; unzip -qo $a -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  [ -d $d/res ] && [ -n "$(ls -A $d/res)" ] && S+=(-S $d/res) && P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1))
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets "${S[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages $(IFS=:; echo "${P[*]}") -J $T/generated-sources/r -F $T/resources.ap_
# The app keeps its own Manifest class (permission names under the application id); aapt's would clash.
rm -f $T/generated-sources/r/com/belritro/privilegeplus/Manifest.java
