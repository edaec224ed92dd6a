#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that maven-dependency-plugin copied into
# target/deps, puts their classes into target/classes, links all resources with Debian's aapt2
# (the app's ids pinned to the values in R.java) and writes Robolectric's test_config.properties.
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar
gen=$target/generated-sources/r
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

libs=() packages=()
for aar in "$target"/deps/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/$name
  if [ ! -f "$dir/.done" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'
    for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/MANIFEST.MF'; done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # API 29's framework lacks android:lStar, which androidx.core declares.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i '/<attr name="android:lStar"/d' {} +
      "$aapt2" compile --dir "$dir/res" -o "$dir/res.zip"
    fi
    touch "$dir/.done"
  fi
  if [ -f "$dir/res.zip" ]; then
    libs+=(-R "$dir/res.zip")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# ids.txt: one line for each field of R.java, so that aapt2 gives each resource that value.
awk '/public static final class/ { type = $5 }
     /public static int/ { name = $4; sub(/;/, "", $6); if (type == "style") gsub(/_/, ".", name);
       printf "top.norrafen.player:%s/%s = 0x%x\n", type, name, $6 }' \
  "$root/src/main/java/top/norrafen/player/R.java" > "$work/ids.txt"

rm -f "$work/app.zip"
"$aapt2" compile --dir "$root/src/main/res" -o "$work/app.zip"
extra=$(printf '%s\n' "${packages[@]}" | grep -v '^androidx.appcompat$' | sort -u | paste -sd: -)
rm -rf "$gen" && mkdir -p "$gen"
"$aapt2" link -o "$work/app.ap_" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  --auto-add-overlay --stable-ids "$work/ids.txt" --java "$gen" \
  --custom-package androidx.appcompat --extra-packages "$extra" "${libs[@]}" -R "$work/app.zip" \
  -A "$root/src/main/assets"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar, whose attr was dropped above:
# point it at the same item's app-level lStar.
grep -rl 'ColorStateListItem_lStar=' "$gen" | xargs sed -i \
  's/^\( *public static final int ColorStateListItem_\)lStar=\([0-9]*\);/&\n\1android_lStar=\2;/'

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$work/app.ap_
android_merged_assets=$root/src/main/assets
android_custom_package=top.norrafen.player
EOF
