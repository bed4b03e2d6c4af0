#!/usr/bin/env bash
# Puts what Gradle's Android plugin would provide in place for plain Maven:
#  - the app's sources less the files kept out of the build (README) in target/app-src, for kotlinc;
#  - every AAR's classes.jar and libs/*.jar unpacked into target/classes (test-only AARs into
#    target/test-classes), so that kotlinc, javac and surefire see them;
#  - one resource apk (target/resources.ap_) from the app's and the AARs' res/, made by Debian's aapt
#    against framework-res.apk, and the libraries' R classes (the app keeps its own R.java);
#  - the manifest where Robolectric's test_config.properties points.
set -euo pipefail
target=$1
top=$(cd "$(dirname "$0")/.." && pwd)
cd "$top"

kept_out=(MemMapHits.kt MemoriesMapViewCallback.kt DebouncedMapListener.kt MarkerIcon.kt
  GridMemoryItemContent.kt ClusterSheetItemContent.kt)
rm -rf "$target/app-src"
cp -r src/main/java "$target/app-src"
for f in "${kept_out[@]}"; do rm "$target/app-src/com/ralnotro/app/ui/$f"; done

mkdir -p "$target/classes" "$target/test-classes"
work=$target/aar-work
rm -rf "$work"; mkdir -p "$work"
res_args=(); packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  out=$target/classes
  [ -e "$target/aars-main/$name.aar" ] || out=$target/test-classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$out" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # aapt v1 reads neither <id name=".."/> nor attributes of the android: namespace declared here.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

gen=$target/r-gen
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_args[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" -F "$target/resources.ap_"
rm "$gen/com/ralnotro/app/R.java"
javac -nowarn -d "$target/classes" $(find "$gen" -name R.java)
cp src/main/AndroidManifest.xml "$target/AndroidManifest.xml"
