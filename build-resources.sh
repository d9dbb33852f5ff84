#!/usr/bin/env bash
# Build step run by Maven at generate-sources: unpacks the AndroidX AARs, links the resources with
# Debian's aapt into R.java and target/resources.ap_, writes Robolectric's test_config.properties
# and makes the stand-in shop server's TLS key pair (argument 1) when it is missing.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" "$T/aar-unpacked"

res_args=()
packages=()
unpack() {  # $1: aar, $2: where its classes go
    local dir="$T/aar-unpacked/$(basename "$1" .aar)"
    rm -rf "$dir" && unzip -qo "$1" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt 1 does not read aapt2's short <id name="..."/> form.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do [ -e "$aar" ] && unpack "$aar" "$T/test-classes"; done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I "$FRAMEWORK" --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.aldatix.minnanofudeoh
EOF

if [ -n "${1:-}" ] && [ ! -f "$1" ]; then
    mkdir -p "$(dirname "$1")"
    keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example \
        -ext SAN=dns:shop.example,dns:license.example -storetype PKCS12 -storepass changeit -keystore "$1"
fi
