#!/usr/bin/env bash
# Prepares what the Android Gradle plugin would: the AARs' classes on the class path,
# and the linked resources (app + AARs) with the libraries' R classes.
# Called by Maven at generate-sources with the project's base directory as $1 and its build directory as $2.
set -euo pipefail
base=$1
target=${2:-$base/target}
aars=$target/aars
work=$target/aar
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$work" "$target/classes" "$target/test-classes/com/android/tools" "$gen"

# 1. Each AAR's classes (and libs/*.jar) go into target/classes, its res and manifest into target/aar/<name>.
packages=()
resdirs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" || true
    for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && unzip -q -o "$lib" -d "$target/classes" || true; done
    if [ -d "$dir/res" ]; then
      # aapt v1 does not know aapt2's <id name="x"/> shorthand, nor attributes newer than its framework (API 29).
      { grep -rl '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
      { grep -rl 'android:lStar' "$dir/res" || true; } | while read -r f; do
        case "$f" in */values/values.xml) sed -i '/<attr name="android:lStar"\/>/d' "$f" ;; *) rm -f "$f" ;; esac
      done
    fi
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  if [ -d "$dir/res" ] && [ -n "$pkg" ]; then
    packages+=("$pkg")
    resdirs+=(-S "$dir/res")
  fi
done

# 2. Link the app's and the AARs' resources; R classes for the libraries' packages (the app's own R is committed).
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'ru.telrerex.app' | paste -sd: -)
rm -rf "$gen"
mkdir -p "$gen"
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors "${assets[@]}" \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" \
  --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"
rm -f "$gen/ru/telrerex/app/R.java"
# androidx.core reads ColorStateListItem_android_lStar, whose attribute aapt v1 could not link.
core=$gen/androidx/core/R.java
if [ -f "$core" ] && ! grep -q ColorStateListItem_android_lStar "$core"; then
  idx=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$core" | head -1)
  sed -i "0,/public static final int ColorStateListItem_lStar/s//public static final int ColorStateListItem_android_lStar = $idx;\n        public static final int ColorStateListItem_lStar/" "$core"
fi

# 3. Robolectric reads the merged manifest and the resources apk from here.
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=ru.telrerex.app
PROPS
