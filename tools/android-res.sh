#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the AARs that Maven copied into
# target/aar, puts their classes on the class path (target/classes), and runs Debian's aapt
# over the app's and the AARs' resources to write R.java and the resource apk that
# Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/generated-sources/r $T/aar
res=(-S src/main/res)
pkgs=(com.skt.trtc tid.sktelecom.ssolib)
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    (cd "$dir" && jar xf "../$name.aar")
    [ -f "$dir/classes.jar" ] && (cd $T/classes && jar xf "../aar/$name/classes.jar")
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && (cd $T/classes && jar xf "$(readlink -f "$j")"); done
    # Debian's aapt reads only <item type="id" name="x"/>, and no format on android: attrs
    if [ -d "$dir/res" ]; then
      grep -rlE '<id name=|<attr format="[^"]*" name="android:' "$dir/res" 2>/dev/null | xargs -r sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' || true
    fi
    touch "$dir/.done"
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && pkgs+=("$p")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_
mkdir -p $T/classes/com/android/tools
echo "android_resource_apk=$(readlink -f $T/resources.ap_)" > $T/classes/com/android/tools/test_config.properties
