#!/usr/bin/env bash
# Build step run by Maven: puts the classes of the unpacked AndroidX/Android AARs on the class path
# (target/classes), and has Debian's aapt compile res/ with the AARs' resources into R.java and the
# resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
aars=target/aar
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d "$aars/$name" ] && continue
    unzip -qo "$aar" -d "$aars/$name"
    # aapt 1 knows <item type="id"> only, no format on the framework's own attributes, no forward @id
    find "$aars/$name" -path '*/res/values*' -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's#</id>#</item>#g' -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    find "$aars/$name" -path '*/res/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
done
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
done
res=(-S src/main/res) packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    [ -f "$dir/AndroidManifest.xml" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.taldaro.sounds
PROPS
