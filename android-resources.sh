#!/usr/bin/env bash
# Puts the AARs' classes on the class path and links the app's resources with theirs by aapt:
# R for the app (and the Zoom stand-in's package), a small R per library, the .ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
T=target
APP=com.galridex.learn.reader
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res_args=(-S src/main/res -S stubs/zoom/res)
libs=()

unpack() { # aar, classes folder
    local d=$T/aar/$(basename "$1" .aar)
    mkdir -p "$d"
    unzip -qo "$1" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$d/res" ]; then
        # aapt 1 does not take these forms
        find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
            -e 's#(<attr name="android:[^"]*") format="[^"]*"#\1#g' \
            -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
        find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
        res_args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then libs+=("$d"); fi
}

for aar in $T/aars/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/test-aars/*.aar; do
    [ -f "$T/aars/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
done

aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
    "${res_args[@]}" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages us.zoom.sdk -J $T/generated-sources/r -F $T/resources.ap_

# Each library's R: the names of its R.txt that the linked app has, pointing at the app's R.
APP_R=$T/generated-sources/r/${APP//.//}/R.java
for d in "${libs[@]}"; do
    pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    mkdir -p "$T/generated-sources/r/${pkg//.//}"
    awk -v pkg="$pkg" -v app="$APP" '
        FNR == NR { if ($4 == "class") type = $5; else if ($3 == "final") { sub(/=.*/, "", $5); have[type "." $5] = 1 }; next }
        have[$2 "." $3] { fields[$2] = fields[$2] sprintf("        public static final %s %s = %s.R.%s.%s;\n", $1, $3, app, $2, $3) }
        END { printf "package %s;\n\npublic final class R {\n", pkg
              for (t in fields) printf "    public static final class %s {\n%s    }\n", t, fields[t]
              print "}" }' "$APP_R" "$d/R.txt" > "$T/generated-sources/r/${pkg//.//}/R.java"
done

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP
EOF
