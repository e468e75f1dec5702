#!/bin/sh
# Run by Maven in generate-sources (see pom.xml): puts the classes of every AAR that
# maven-dependency-plugin copied to target/aars into target/classes, then has aapt make R for the
# app and each library package, and the resource apk that Robolectric reads.
set -e
aars=target/aars
classes=target/classes
mkdir -p "$classes" target/generated-sources/r
resdirs=""
packages=""
for aar in "$aars"/*.aar; do
    dir="${aar%.aar}"
    if [ ! -d "$dir" ]; then
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
        done
    fi
    [ -d "$dir/res" ] && resdirs="$resdirs -S $dir/res"
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages="${packages:+$packages:}$package"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res $resdirs -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" \
    -J target/generated-sources/r -F target/doutu3.ap_
