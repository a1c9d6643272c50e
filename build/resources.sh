#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of each AAR on the class path, makes R with
# Debian's aapt from src/main/res and the AARs' res/, and hands the result to Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r" "$target/aars/unpacked"

# an AAR whose jar holds nothing but META-INF makes unzip exit 11: nothing to copy, not a fault
unjar() { unzip -qq -o "$1" -d "$2" -x 'META-INF/*' 2> /dev/null || [ $? -eq 11 ]; }

res_args=()
packages=()
for aar in "$target"/aars/main/*.aar; do
    dir="$target/aars/unpacked/$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do [ ! -f "$jar" ] || unjar "$jar" "$target/classes"; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

# test-only AARs (Robolectric's androidx.test) go on the test class path
for aar in "$target"/aars/test/*.aar; do
    [ -f "$target/aars/main/$(basename "$aar")" ] && continue
    dir="$target/aars/unpacked/test-$(basename "$aar" .aar)"
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unjar "$dir/classes.jar" "$target/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

base=$(pwd)
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$base/$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=uk.co.calreno.passwordpig
PROPS
