#!/usr/bin/env bash
# Build step (generate-sources): unpacks the support-library AARs onto the class path,
# compiles the app's and the AARs' resources with Debian's aapt into target/resources.ap_,
# generates one R class per package, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$1" && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
app_pkg=com.dalrovia.aycontrol

rm -rf "$target/aar-unpacked" "$target/generated-sources/r"
mkdir -p "$target/aar-unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_args=()
libs=()
for aar in "$target"/aars/*.aar; do
  [ -e "$aar" ] || continue
  dir="$target/aar-unpacked/$(basename "$aar" .aar)"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then
    unzip -qq -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*' || [ $? -eq 11 ]
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    libs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Assets: src/main/assets as it is, plus each folder under src/main/demoprofiles zipped into
# demoprofiles/<name>.a3z (the built-in profile bundles).
rm -rf "$target/assets"
mkdir -p "$target/assets/demoprofiles"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"
if [ -d "$base/src/main/demoprofiles" ]; then
  python3 - "$base/src/main/demoprofiles" "$target/assets/demoprofiles" <<'PY'
import os, sys, zipfile
src, dst = sys.argv[1], sys.argv[2]
for name in sorted(os.listdir(src)):
    folder = os.path.join(src, name)
    if not os.path.isdir(folder):
        continue
    with zipfile.ZipFile(os.path.join(dst, name + '.a3z'), 'w', zipfile.ZIP_DEFLATED) as bundle:
        for root, _, files in os.walk(folder):
            for f in sorted(files):
                path = os.path.join(root, f)
                bundle.write(path, os.path.relpath(path, folder))
PY
fi
assets=(-A "$target/assets")
common=(package -f -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}"
        --auto-add-overlay -I "$framework")

aapt "${common[@]}" "${assets[@]}" -F "$target/resources.ap_"

tmp=$(mktemp -d)
gen() { # package, extra flags
  local pkg=$1; shift
  aapt "${common[@]}" --custom-package "$pkg" -J "$tmp" "$@"
  mkdir -p "$target/generated-sources/r/${pkg//.//}"
  mv "$tmp/R.java" "$target/generated-sources/r/${pkg//.//}/R.java"
}
gen "$app_pkg"
for pkg in "${libs[@]}"; do
  gen "$pkg" --non-constant-id
done
rm -rf "$tmp"
python3 "$base/scripts/resource-aliases.py" "$target/generated-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_resources=$base/src/main/res
android_merged_assets=$target/assets
android_resource_apk=$target/resources.ap_
PROPS
