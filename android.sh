#!/bin/sh
# Run by Maven in generate-sources. Unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes on the class path (target/classes), rewrites the aapt2-only forms that Debian's
# aapt v1 rejects, and compiles src/main/res with every AAR's res into target/resources.apk, with R
# classes for the library packages. The hand-kept com.cybefen.qorabektv.R and androidx.recyclerview.R
# stay as they are; Robolectric finds the apk through com/android/tools/test_config.properties.
set -e
t=target; gen=$t/generated-sources/r
rm -rf $t/aar-x $gen; mkdir -p $t/aar-x $t/classes/com/android/tools $gen
S=; P=
for f in $t/aar/*.aar; do
  d=$t/aar-x/$(basename $f .aar)
  unzip -qo $f -d $d
  unzip -qo $d/classes.jar -d $t/classes
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  find $d/res -name '*.xml' -exec sed -i -E 's#<id name=("[^"]*") ?/>#<item type="id" name=\1/>#g;
    s#<attr format="[^"]*" name="android:#<attr name="android:#g; s#"@id/#"@+id/#g' {} +
  S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk -m -J $gen --extra-packages "${P#:}"
rm $gen/com/cybefen/qorabektv/R.java $gen/androidx/recyclerview/R.java
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cybefen.qorabektv\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.apk" > $t/classes/com/android/tools/test_config.properties
