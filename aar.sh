#!/bin/sh
# Unpacks the .aar libraries (classpath list in $1), makes R with aapt and the resource apk for Robolectric.
set -e
rm -rf target/aar target/r; mkdir -p target/aar target/classes target/r target/test-classes/com/android/tools
S=; P=
for a in $(echo "$1" | tr ':' ' '); do
  d=target/aar/$(basename "$a" .aar); unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name=|<item type="id" name=|g' -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' -e 's|"@id/|"@+id/|g' {} +
    S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S --extra-packages "${P#:}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.ap_
javac -nowarn -d target/classes $(find target/r -name R.java)
echo "android_resource_apk=$(pwd)/target/app.ap_" > target/test-classes/com/android/tools/test_config.properties
