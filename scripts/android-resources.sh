#!/usr/bin/env bash
# Puts the AARs' classes on Maven's class paths and builds the resources with aapt:
# target/resources.ap_ for Robolectric, and the libraries' R classes in target/classes.
# The app's own R stays the checked-in src/main/java/ru/melnovio/app/R.java.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$out/aar-res" "$out/aapt-gen"
mkdir -p "$out/classes" "$out/test-classes" "$out/aar-res" "$out/aapt-gen"

unpack_classes() { # aar, destination
    local tmp
    tmp=$(mktemp -d)
    unzip -qo "$1" 'classes.jar' 'libs/*.jar' -d "$tmp" 2>/dev/null || true
    for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -d "$2"
    done
    rm -rf "$tmp"
}

resource_dirs=(-S src/main/res)
packages=()
for aar in "$out"/aars/main/*.aar; do
    name=$(basename "$aar" .aar)
    unpack_classes "$aar" "$out/classes"
    unzip -qo "$aar" 'res/*' AndroidManifest.xml -d "$out/aar-res/$name" 2>/dev/null || true
    [ -d "$out/aar-res/$name/res" ] || continue
    # aapt v1 knows neither <id name=…/> in values nor android:lStar (API 31, newer than framework-res).
    find "$out/aar-res/$name/res" -path '*/values*' -name '*.xml' -exec sed -i \
        -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d' {} +
    resource_dirs+=(-S "$out/aar-res/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/aar-res/$name/AndroidManifest.xml" | head -n 1)")
done
for aar in "$out"/aars/test/*.aar; do
    [ -f "$out/aars/main/$(basename "$aar")" ] || unpack_classes "$aar" "$out/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${resource_dirs[@]}" \
    -I "$framework" -F "$out/resources.ap_" -J "$out/aapt-gen" --extra-packages "$extra"
rm "$out/aapt-gen/ru/melnovio/app/R.java"
javac --release 17 -nowarn -d "$out/classes" $(find "$out/aapt-gen" -name R.java)
