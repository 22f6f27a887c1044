#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
# unpacks each AAR, puts its classes on the class path, makes R for the app and for every
# library package with Debian's aapt, packages the resources into an apk for Robolectric,
# and makes the trust store for the backend stand-in's certificate.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")" && pwd)
classes=$target/classes
mkdir -p "$classes" "$target/aar" "$target/generated-sources/r" "$classes/com/android/tools"

res=()
packages=()
for file in "$target"/aars/*.aar; do
    aar=$target/aar/$(basename "$file" .aar)/
    [ "$aar" -nt "$file" ] || unzip -qo "$file" -d "$aar"
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
    done
    if [ -d "$aar"res ]; then res+=(-S "$aar"res); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f --auto-add-overlay -m \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$extra" \
    -F "$target/resources.ap_"

cat > "$classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=prirato.zdarma.matcher
PROPS

if [ -f "$base/stubs/backend/cert.pem" ]; then
    rm -f "$target/stubs.jks"
    keytool -importcert -noprompt -alias backend -file "$base/stubs/backend/cert.pem" \
        -keystore "$target/stubs.jks" -storepass changeit >/dev/null 2>&1
fi
