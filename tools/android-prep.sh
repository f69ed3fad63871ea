#!/bin/sh
# Run by Maven (antrun, phase initialize) after dependency:copy-dependencies put every AAR into target/aar.
#  1. explode classes.jar + libs/*.jar of each AAR into target/classes (on every compile and test classpath)
#  2. aapt: R.java for the app and every AAR's package -> target/generated-sources/r,
#     resource APK (app + AAR res + assets) -> target/android/resources.ap_ (read by Robolectric via test_config.properties)
set -eu
B="$1"; T="$B/target"; A="$T/aar"; GEN="$T/generated-sources/r"; OUT="$T/android"
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

# npm-shipped Android libraries (source form): Capacitor. Its java dir is a source root in the pom.
if [ -f "$B/package.json" ] && [ ! -d "$B/node_modules/@capacitor/android" ]; then
  (cd "$B" && if [ -f package-lock.json ]; then npm ci --no-audit --no-fund; else npm install --no-audit --no-fund; fi)
fi
S=""; PKGS=""; ASSETS=""
CAP="$B/node_modules/@capacitor/android/capacitor/src/main"
[ -d "$CAP" ] && { S="-S $CAP/res"; ASSETS="-A $CAP/assets"; PKGS="com.getcapacitor.android"; }
for a in "$A"/*.aar; do
  d="${a%.aar}"
  if [ ! -d "$d" ]; then
    mkdir -p "$d"
    unzip -qqo "$a" -d "$d" -x 'lint.jar' 'inspector.jar' 'jni/*'
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] || continue
      unzip -qqo "$j" -d "$T/classes" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'module-info.class' || [ $? -eq 11 ]
    done
    # lStar workaround: framework-res (API 29) has no android:lStar (API 31). Turn it into a local attr named
    # android_lStar, so aapt still emits R.styleable.ColorStateListItem_android_lStar that androidx.core reads.
    # aapt (v1) does not know aapt2's <id name="x"/> in values files: rewrite as <item type="id" name="x"/>
    [ -d "$d/res" ] && find "$d/res" -path '*/values*/*.xml' | xargs -r sed -i \
      -e 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/' \
      -e 's/<id name="\([^"]*\)"[ ]*\/>/<item type="id" name="\1"\/>/g'
  fi
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -d "$d/assets" ] && ASSETS="$ASSETS -A $d/assets"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
PKGS=$(echo "capacitor.cordova.android.plugins:$PKGS" | tr ':' '\n' | grep . | sort -u | paste -sd: -)
[ -d "$B/src/main/assets" ] && ASSETS="-A $B/src/main/assets $ASSETS"
rm -rf "$GEN"; mkdir -p "$GEN" "$OUT"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $S $ASSETS \
  -I $FW -J "$GEN" --extra-packages "$PKGS" -F "$OUT/resources.ap_"
