#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) as:
#   bash tools/android-res.sh ${project.basedir} ${project.build.directory}
# 1. unzips the AARs copied to target/aars (and target/test-aars) and puts their classes on the class path;
# 2. runs Debian's aapt on src/main/res + each AAR's res -> R.java for the app and the library packages,
#    and target/resources.ap_;
# 3. writes com/android/tools/test_config.properties for Robolectric, and the store server's key store
#    (made here with keytool: no key file is committed).
set -euo pipefail
base=$(cd "$1" && pwd); target=$2
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
if { ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; } && [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null; then
  echo "android-res.sh: installing Debian's aapt and android-framework-res" >&2
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -qq >&2 && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ]; then
  echo "android-res.sh: needs Debian's aapt and $FRAMEWORK: apt-get install -y aapt android-framework-res" >&2
  exit 1
fi
manifest=$base/src/main/AndroidManifest.xml
pkg_of() { grep -o ' package="[^"]*"' "$1" | head -1 | sed 's/.*="\(.*\)"/\1/'; }
app_pkg=$(pkg_of "$manifest")
gen=$target/generated-test-resources
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$gen/com/android/tools"

res_args=(-S "$base/src/main/res")          # first -S has priority; later ones are overlays
extra=()
unpack() {  # unpack <dir>: target/<dir>/x.aar -> target/<dir>/x/
  local f
  for f in "$target/$1"/*.aar; do
    [ -f "$f" ] || continue
    rm -rf "${f%.aar}"; unzip -qo "$f" -d "${f%.aar}"
  done
}
unpack aars; unpack test-aars

for aar in "$target"/aars/*/; do
  for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    res_args+=(-S "${aar%/}/res")
    extra+=("$(pkg_of "$aar/AndroidManifest.xml")")
  fi
done
for aar in "$target"/test-aars/*/; do
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$target/test-classes"
done
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

extra_args=()
[ ${#extra[@]} -gt 0 ] && extra_args=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")

# libpng "iCCP" warnings from ABS's PNGs are harmless: drop them
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${asset_args[@]}" \
  -I "$FRAMEWORK" \
  -J "$target/generated-sources/r" "${extra_args[@]}" \
  -F "$target/resources.ap_" \
  2> >(grep -v 'libpng warning' >&2)

# the sources hold their own Manifest class (the C2D_MESSAGE permission): drop aapt's copy of it
rm -f "$target/generated-sources/r/${app_pkg//.//}/Manifest.java"

cat > "$gen/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$target/resources.ap_
android_custom_package=$app_pkg
PROPS

# the store server's certificate for 127.0.0.1 (its own key store is also the clients' trust store)
if [ ! -f "$gen/server.p12" ]; then
  keytool -genkeypair -keyalg RSA -keysize 2048 -alias server -dname CN=127.0.0.1 -ext san=ip:127.0.0.1 \
    -validity 3650 -keystore "$gen/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
fi
