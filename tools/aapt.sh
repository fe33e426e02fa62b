#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin left in
# target/aar, puts their classes where javac and surefire see them, and runs Debian's aapt to make R
# and the compiled resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
aar=target/aar
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
res_args=()
packages=()
for file in "$aar"/*.aar; do
  dir=${file%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$file" -d "$dir"
  [ -f "$dir/classes.jar" ] && (cd target/classes && unzip -qo "$root/$dir/classes.jar")
  for lib in "$dir"/libs/*.jar; do [ -f "$lib" ] && (cd target/classes && unzip -qo "$root/$lib"); done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # This aapt rejects <id name="x"/> in values files; it takes <item type="id" name="x"/>.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J target/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_args[@]}" --extra-packages "$extra" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F target/iCelsius.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$root/target/iCelsius.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=com.draverio.iCelsius2
PROPS
