#!/usr/bin/env bash
# Run by mvn in generate-sources: brings Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar (classes into target/classes), and makes
# the resource apk and the library R classes with Debian's aapt.
set -e
[ -d node_modules/@capacitor/android ] || npm install --no-package-lock --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar/x target/r target/assets
mkdir -p target/aar/x target/classes target/r target/assets
cp src/main/assets/* $cap/assets/native-bridge.js target/assets/
res="-S src/main/res -S $cap/res"
pkgs=com.getcapacitor.android
for a in target/aar/*.aar; do
    d=target/aar/x/$(basename $a .aar)
    unzip -qo $a -d $d
    unzip -qo $d/classes.jar -d target/classes
    [ -d $d/res ] || continue
    rm -rf $d/res/*-v3[0-9]
    find $d/res -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
        -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A target/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ -J target/r --extra-packages $pkgs
# R.java stays as committed: its ids are pinned in res/values/public.xml.
rm target/r/me/beltero/telecom/R.java
