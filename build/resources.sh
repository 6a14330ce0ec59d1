#!/usr/bin/env bash
# Run by the Maven build (generate-sources): puts the AARs' classes on the class paths, packages the
# manifest and resources with Debian's aapt into the resource apk that Robolectric reads, generates
# the R classes that AAR code reads, builds the update apk that the stub server offers and makes the
# stub server's self-signed localhost certificate.
set -euo pipefail
framework=$1 main_aars=$2 test_aars=$3
out=$PWD/target
rm -rf "$out/aars" "$out/generated-sources/r"
mkdir -p "$out/aars" "$out/classes" "$out/test-classes/com/android/tools" "$out/aapt" "$out/generated-sources/r" "$out/stub"
res=() packages=()
for aar in $main_aars; do
  dir=$out/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$out/classes" -x 'META-INF/*'
  if [ -d "$dir/res" ]; then
    # Debian's aapt is aapt 1: it reads no <id name=..> and no API 31 attribute android:lStar.
    find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d' {} +
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  fi
done
for aar in $test_aars; do
  dir=$out/aars/$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "$dir"
  unzip -qo "$dir/classes.jar" -d "$out/test-classes" -x 'META-INF/*'
done

# The API 29 framework that aapt links against lacks these two attributes; the source keeps them.
sed -e 's/ *android:dataExtractionRules="[^"]*"//' -e 's/ *android:foregroundServiceType="[^"]*"//' \
  src/main/AndroidManifest.xml > "$out/aapt/AndroidManifest.xml"
aapt package -f --auto-add-overlay -M "$out/aapt/AndroidManifest.xml" -S src/main/res "${res[@]}" -I "$framework" \
  -F "$out/resources.ap_" -m -J "$out/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java stays the app's one R; public.xml gives it the same ids.
rm "$out/generated-sources/r/com/ellebex/phone/R.java"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$out/aapt/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.ellebex.phone
PROPERTIES

# A newer build of the app for the stub server's /app-release (unsigned: the tests give its signer).
aapt package -f -M "$out/aapt/AndroidManifest.xml" -S src/main/res -I "$framework" \
  --version-code 4 --version-name 1.1.0 --replace-version -F "$out/stub/sms-gateway-1.1.0.apk"
[ -f "$out/stub/localhost.p12" ] || keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 \
  -keystore "$out/stub/localhost.p12" -storepass changeit -keypass changeit 2>/dev/null
