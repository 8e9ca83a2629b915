#!/usr/bin/env bash
# Makes R for the app and for every AAR it uses, and puts the AARs' classes where Maven sees them.
# Called by pom.xml at generate-sources; argument: the framework-res.apk that aapt links against.
set -euo pipefail
framework="$1"
target="$PWD/target"
ex="$target/aar-ex"
rm -rf "$ex" "$target/generated-sources/r"
mkdir -p "$ex" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    mkdir -p "$ex/$name"
    unzip -q -o "$aar" -d "$ex/$name"
    if [ -f "$ex/$name/classes.jar" ]; then
        unzip -q -o "$ex/$name/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$ex/$name/res" ] && [ -n "$(ls -A "$ex/$name/res")" ]; then
        res_args+=(-S "$ex/$name/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$ex/$name/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
    "${res_args[@]}" -I "$framework" --auto-add-overlay --extra-packages "$extra" \
    -F "$target/resources.ap_"
# The project keeps its own v2/Manifest.java (permission names); aapt's copy would clash with it.
rm -f "$target/generated-sources/r/com/ixretro/v2/Manifest.java"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
