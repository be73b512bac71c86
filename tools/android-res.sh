#!/bin/bash
# Links the app's res/ and every .aar's res/ with Debian's aapt (v1) against Debian's framework-res.apk,
# puts the .aar classes where javac/kotlinc/surefire see them (target/classes), and writes Robolectric's
# test_config.properties.  The app's R.java is committed (ids pinned by res/values/public.xml).
# Also makes the self-signed certificate of the server that stubs/ puts in for the app's one.
set -euo pipefail
base=$1 build=$2 gen=$2/generated-sources/aapt
rm -rf "$build/aar" "$gen"
mkdir -p "$build/aar" "$gen" "$build/classes" "$build/test-classes/com/android/tools"
res=(-S "$base/src/main/res") pkgs=()
for f in $(tr : " " < "$build/aars.txt"); do   # from dependency:build-classpath
  d=$build/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$build/classes"; done
  [ -d "$d/res" ] && res+=(-S "$d/res")
  [ -s "$d/R.txt" ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml"))  # an R for each aar with resources
done
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$build/resources.ap_" -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm "$gen/com/sylato/tv/R.java"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.sylato.tv\n' \
  "$base/src/main/AndroidManifest.xml" "$build/resources.ap_" > "$build/test-classes/com/android/tools/test_config.properties"
tls=$build/tls   # the key of stubs/' https server, for every host name in stubs/hosts, and a truststore with it
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  san=$(awk '!/^#/ {print "dns:" $2}' "$base/stubs/hosts" | paste -sd,)
  k=(-storetype PKCS12 -storepass changeit -alias server)
  keytool -genkeypair -keystore "$tls/server.p12" "${k[@]}" -keyalg RSA -validity 3650 -dname CN=stubs -ext SAN="$san" 2>/dev/null
  keytool -exportcert -keystore "$tls/server.p12" "${k[@]}" -file "$tls/server.crt" 2>/dev/null
  keytool -importcert -noprompt -keystore "$tls/truststore.p12" "${k[@]}" -file "$tls/server.crt" 2>/dev/null
fi
