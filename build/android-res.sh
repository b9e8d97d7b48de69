#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AAR and apklib libraries copied to
# target/deps, runs aapt over the app's and the libraries' resources, and writes the config
# file through which Robolectric finds the manifest and the resource package.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aars" "$T/apklib" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/apklib" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=com.talbetec.android.core:com.handmark.pulltorefresh.library
for aar in "$T"/deps/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    name=$(basename "$aar" .aar)
    dir="$T/aars/$name"
    unzip -qo "$aar" -d "$dir"
    classes="$T/classes"
    [ "$scope" = test ] && classes="$T/test-classes"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then
            unzip -qo "$jar" -d "$classes" -x 'META-INF/*' || [ $? -eq 11 ]  # 11: nothing but META-INF
        fi
    done
    # test-scope AARs (androidx.test) carry no resources for the app
    if [ "$scope" != test ] && [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages="$packages:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"
        fi
    fi
done

for apklib in "$T"/deps/*/*.apklib; do
    unzip -qo "$apklib" -d "$T/apklib"
    res_args+=(-S "$T/apklib/res")
done

aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$T/generated-sources/r" -F "$T/app.ap_"

# aapt also writes com.ellaza.asyncrequest.R only when asked; the first commit keeps its own.
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/app.ap_
android_custom_package=com.dalmevik.android.vampirediaries
PROPS
