#!/bin/bash
# Android part of the build (Maven calls it at generate-sources): unpacks the AARs that
# Maven copied to target/aar (target/aar-test for test-only ones), puts their classes on the
# class paths, and packages the app's and the libraries' res and assets with Debian's aapt
# into target/app.apk for Robolectric, with R for each library package.
# The app's own R stays src/main/java/com/dorvetia/player/R.java.
set -e
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/unpacked $T/assets $T/generated-sources/r
mkdir -p $T/unpacked $T/assets $T/classes $T/test-classes $T/generated-sources/r
res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/unpacked/$name
    unzip -qo "$aar" -d "$dir"
    classes=$T/test-classes
    if [ -f $T/aar/$name.aar ]; then classes=$T/classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $classes; fi
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt is Android 10's: leave out API 31's android:lStar, write <id> as <item>.
        grep -rl 'android:lStar' "$dir/res" | xargs -r sed -i '/android:lStar/d'
        grep -rl '<id ' "$dir/res" | xargs -r sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g'
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
    fi
    if [ -d "$dir/assets" ]; then cp -r "$dir/assets/." $T/assets/; fi
done
cp -r $CAP/assets/. src/main/assets/. $T/assets/
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    -m -F $T/app.apk -J $T/generated-sources/r --extra-packages "$packages"
rm $T/generated-sources/r/com/dorvetia/player/R.java
