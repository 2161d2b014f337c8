#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path (target/classes),
# makes R for the app's packages and the libraries' with Debian's aapt, compiles the AIDL with Debian's aidl,
# and tells Robolectric where the resources and the manifest are.
set -euo pipefail
t=target
rm -rf $t/aar $t/generated-sources/r $t/generated-sources/aidl
mkdir -p $t/aar $t/classes $t/test-classes $t/generated-sources/r $t/generated-sources/aidl
packages=$APP_PACKAGES
resources=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && { unzip -qo "$jar" -d $t/classes -x 'META-INF/*' || [ $? -eq 11 ]; }
    done
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="$packages:$package"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
    -S src/main/res "${resources[@]}" "${assets[@]}" -I "$FRAMEWORK_RES" -F $t/resources.ap_ \
    --extra-packages "$packages"
if [ -d src/main/aidl ]; then
    find src/main/aidl -name '*.aidl' -exec aidl -Isrc/main/aidl -o$t/generated-sources/aidl {} \;
fi
mkdir -p $t/test-classes/com/android/tools
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=trackoff.privacy.application
END
