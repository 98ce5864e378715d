#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AAR libraries, puts their classes on the class
# path and makes R.java and target/resources.ap_ with Debian's aapt, for javac and Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-aar-classes $T/test-classes/com/android/tools

unpack() { # $1 = folder of aars, $2 = classes folder
    for a in "$1"/*.aar; do
        [ -e "$a" ] || continue
        if [ "$1" = $T/test-aar ] && [ -e $T/aar/$(basename "$a") ]; then continue; fi
        d=$T/aar-x/$(basename "$a" .aar)
        unzip -qo "$a" -d "$d"
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$j" ]; then unzip -qo "$j" -d "$2"; fi
        done
    done
}
unpack $T/aar $T/classes
unpack $T/test-aar $T/test-aar-classes

# aapt v1 cannot compile design's inline <aapt:attr> drawables; nothing here uses them.
rm -f $T/aar-x/design-*/res/drawable-v21/{avd_show_password,avd_hide_password,design_password_eye}.xml

res=(-S src/main/res)
pkgs=()
for d in $T/aar-x/design-* $T/aar-x/appcompat-* $T/aar-x/*; do
    [ -d "$d/res" ] || continue
    case " ${res[*]} " in *" $d/res "*) continue;; esac
    res+=(-S "$d/res")
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J $T/generated-sources/r -F $T/resources.ap_

cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=psoft.com.tableinventory
EOF
