#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars/{main,test} on the class path, and compiles the
# project's, Capacitor's and the AARs' resources with Debian's aapt into R.java and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/../.."
target=$PWD/target
capacitor=$PWD/node_modules/@capacitor/android/capacitor/src/main
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/assets" "$target/generated-sources/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/assets" "$target/generated-sources/r"
resources=(-S "$PWD/src/main/res" -S "$capacitor/res")
packages=(com.getcapacitor.android)

for scope in main test; do
    classes=$target/classes
    [ "$scope" = test ] && classes=$target/test-classes
    for aar in "$target/aars/$scope"/*.aar; do
        name=$(basename "$aar" .aar)
        [ "$scope" = test ] && [ -f "$target/aars/main/$name.aar" ] && continue
        dir=$target/aar/$name
        mkdir -p "$dir"
        (cd "$dir" && jar xf "$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
        done
        if [ "$scope" = main ] && [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
            # Debian's aapt takes <item type="id" .../> where newer AARs write <id .../>
            find "$dir/res" -name '*.xml' -path '*values*' \
                -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            resources+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done
rm -rf "$target/classes/META-INF" "$target/test-classes/META-INF"

cp "$capacitor/assets/native-bridge.js" "$target/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$target/assets/"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" "${resources[@]}" \
    -A "$target/assets" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.elvovia.sdk
PROPERTIES
