#!/usr/bin/env bash
# Run by the Maven build (antrun, generate-sources) in target/: puts each AAR's classes on the class
# path of its scope, and has Debian's aapt make R and the resource package from src/main/res with the
# main AARs' resources, writing R for the app and for each of those AARs. Robolectric finds the
# package through test_config.properties.
set -e
rm -rf aar generated-sources/r
mkdir -p generated-sources/r classes test-classes/com/android/tools
res=
packages=
for aar in aars/*/*.aar; do
  scope=$(basename $(dirname $aar))
  dir=aar/$scope/$(basename $aar .aar)
  out=classes
  [ $scope = test ] && out=test-classes
  mkdir -p $dir
  unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d $out -x 'META-INF/*'
  done
  [ $scope = test ] && continue
  [ -d $dir/res ] && res="$res -S $dir/res"
  packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F bell.ap_ \
  --extra-packages ${packages#:}
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=cn.fenverio.bell\n' \
  "$(cd .. && pwd)/src/main/AndroidManifest.xml" "$(pwd)/bell.ap_" \
  > test-classes/com/android/tools/test_config.properties
