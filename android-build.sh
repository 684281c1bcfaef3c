#!/usr/bin/env bash
# Run by pom.xml once Ivy has put AndroidX in target/libs: unpacks its classes into target/classes
# and links its resources with the app's by Debian's aapt2.
set -euo pipefail
cd target
rm -rf classes gen aar res android
mkdir -p classes gen aar res android/res/values test-classes/com/android/tools
unpack() { unzip -qo "$1" -d classes -x "META-INF/*.MF" module-info.class 2> /dev/null || [ $? = 11 ]; }
pkgs=androidx.core
for f in libs/*; do
    d=aar/$(basename "$f" .aar)
    case $f in *.jar) unpack "$f"; continue ;; esac
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unpack "$j"; fi; done
    if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "res/${d#aar/}.zip"; fi
    pkgs="$pkgs $(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done

# Framework attributes newer than Debian's framework-res.apk (API 29), with their API 35 ids.
echo '<manifest package="android"/>' > android/AndroidManifest.xml
for a in lStar:0647 windowSplashScreenBackground:062c windowSplashScreenAnimatedIcon:062d \
    windowSplashScreenAnimationDuration:062e windowSplashScreenIconBackgroundColor:0630 dataExtractionRules:063e; do
    echo "<attr name=\"${a%:*}\"/><public type=\"attr\" name=\"${a%:*}\" id=\"0x0101${a#*:}\"/>"
done | sed '1i<resources>' | sed '$a</resources>' > android/res/values/attrs.xml
aapt2 compile --dir android/res -o android/res.zip
aapt2 link -x -o android/android.apk --manifest android/AndroidManifest.xml android/res.zip

# The committed R.java keeps its ids.
awk '/final class/ { t = $5 }
    /static int/ { n = $4; if (t == "style") gsub("_", ".", n); sub(";", "", $6); print "com.quaveto:" t "/" n " = " $6 }' \
    ../src/main/java/com/quaveto/R.java > ids.txt
aapt2 compile --dir ../src/main/res -o app.zip
aapt2 link -o app.ap_ -I /usr/share/android-framework-res/framework-res.apk -I android/android.apk \
    --manifest ../src/main/AndroidManifest.xml --stable-ids ids.txt --java gen --custom-package androidx.core \
    --extra-packages "$(echo $pkgs | tr ' ' '\n' | sort -u | paste -sd:)" res/*.zip app.zip
find gen -name '*.java' -print0 | xargs -0 javac -nowarn -d classes
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.quaveto\n' \
    "$PWD/app.ap_" "${PWD%/*}/src/main/AndroidManifest.xml" > test-classes/com/android/tools/test_config.properties
