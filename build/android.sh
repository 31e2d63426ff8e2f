#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run at `initialize`:
#  1. unpacks the AARs that maven-dependency-plugin copied to target/aars (classes onto the class path, res for aapt),
#  2. links the resources with Debian's aapt: R for the app and each library package, and target/resources.ap_,
#  3. writes Robolectric's test_config.properties.
# Usage: android.sh FRAMEWORK_RES_APK
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK=$1
T=target

# 1. the AARs
mkdir -p "$T/classes" "$T/aar"
RES_ARGS=()
PACKAGES=()
for aar in "$T"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    # Debian's aapt (v1) knows ids only as <item type="id">
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} + 2>/dev/null || true
  fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$T/classes" > /dev/null 2>&1
    # Kotlin finds top-level functions (e.g. viewModelScope) through the libraries' .kotlin_module files
    [ -f "$jar" ] && { unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$T/classes" > /dev/null 2>&1 || true; }
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    RES_ARGS+=(-S "$dir/res")
    PACKAGES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 2. aapt
rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$EXTRA"

# 3. Robolectric's view of the app
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=tv.renlera.fxconverter
PROPS
bash build/native.sh  # 4. the native libraries (libffmpeg, libffmpegjni) into target/native
