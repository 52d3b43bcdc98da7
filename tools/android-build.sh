#!/bin/bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar: classes of main ones into
# target/classes, of test-only ones into target/test-aar-classes; then links the app's resources
# with every main AAR's into R.java and target/resources.ap_ with Debian's aapt.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar/unpacked $T/test-aar-classes
mkdir -p $T/classes $T/test-aar-classes $T/generated-sources/r
RES=(-S src/main/res)
PACKAGES=()
for aar in $T/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar/unpacked/$name
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    if [ -f "$T/aar/main/$name.aar" ]; then
        out=$T/classes
        if [ -d "$dir/res" ]; then
            # aapt 1 knows neither <id name=".."/> nor the attributes of API 30 and later.
            rm -rf "$dir"/res/*-v3[0-9]*
            find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=\("[^"]*"\)\/>/<item type="id" name=\1\/>/g' {} +
            RES+=(-S "$dir/res")
            PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    else
        out=$T/test-aar-classes
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$out"
done
extra=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $T/generated-sources/r -F $T/resources.ap_
