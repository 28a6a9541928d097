#!/usr/bin/env bash
# Unpacks the AAR libraries' classes into the build, then makes R.java (for the app and the packages that import
# its R) and the resource package that Robolectric reads, with Debian's aapt.
set -eu
cd "$(dirname "$0")/.."
T=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/generated-sources/r $T/aar-res
for aar in $T/aar/*.aar; do
  [ -e "$aar" ] || continue
  unzip -p "$aar" classes.jar > $T/aar-res/tmp.jar
  unzip -qo $T/aar-res/tmp.jar -d $T/classes
done
rm -f $T/aar-res/tmp.jar
rm -rf $T/aar-res/ptr && mkdir -p $T/aar-res/ptr && unzip -qo $T/aar/ultra-ptr-*.aar 'res/*' -d $T/aar-res/ptr
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $T/aar-res/ptr/res -I $FW \
  --extra-packages com.evrovan.medicinelib:com.evrovan.speech.framework:in.srain.cube.views.ptr \
  -A src/main/assets -J $T/generated-sources/r -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd $T && pwd)/resources.ap_
android_custom_package=com.evrovan.medicalrecord
P
# The app's own native library (src/main/jni), loaded by the tests from $T/native (surefire's java.library.path).
JH=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
mkdir -p $T/native
gcc -shared -fPIC -I"$JH/include" -I"$JH/include/linux" -o $T/native/libjniapi.so src/main/jni/*.c -lspeex -lmp3lame
