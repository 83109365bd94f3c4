#!/usr/bin/env bash
# Puts the AndroidX AAR classes on the classpath and builds the R classes and the resource table
# with Debian's aapt (run by Maven in generate-sources).
set -euo pipefail
target=target
framework=/usr/share/android-framework-res/framework-res.apk
packages=()
res_dirs=()
for scope in main test; do
  if [ "$scope" = main ]; then classes=$target/classes; else classes=$target/test-classes; fi
  mkdir -p "$classes"
  for aar in "$target"/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aar-unpacked/$scope/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    [ "$scope" = main ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      rm -rf "$dir"/res/*-v3[0-9]
      find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
      res_dirs+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  done
done
mkdir -p $target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
main_res=()
[ -d src/main/res ] && main_res=(-S src/main/res)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${main_res[@]}" "${res_dirs[@]}" \
  -I "$framework" -J $target/generated-sources/r --extra-packages "$extra" -F $target/resources.ap_
