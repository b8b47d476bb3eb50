#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, gathers their classes for the class paths and
# runs Debian's aapt over the app's and the libraries' resources: R classes and the resource table.
set -euo pipefail
T=$1
B=$(dirname "$T")
rm -rf "$T/aar-x" "$T/aar-jars" "$T/aar-classes" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/aar-jars" "$T/aar-classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=() pkgs=()
for a in "$T"/aar/*.aar; do
    n=$(basename "$a" .aar)
    d="$T/aar-x/$n"
    unzip -qo "$a" -d "$d"
    if [ -f "$d/classes.jar" ]; then
        cp "$d/classes.jar" "$T/aar-jars/$n.jar"
        unzip -qo "$d/classes.jar" -d "$T/aar-classes"
    fi
    [ -d "$d/res" ] && res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
# The app keeps its own Manifest.java in src/main/java.
rm -f "$T/generated-sources/r/com/priribex/mytelanganastore/Manifest.java"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.priribex.mytelanganastore
PROPS
