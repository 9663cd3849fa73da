#!/usr/bin/env bash
# Android's part of the build, without Gradle: unpacks the AARs that Maven copied to target/aars
# into target/classes, runs Debian's aapt over the app's and the libraries' resources to make R
# and the resource apk, and tells Robolectric where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target; X=$T/aar-x; GEN=$T/generated-res
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$X" "$GEN/values"

if [ ! -f "$X/.done" ]; then
  for aar in "$T"/aars/*.aar; do
    d=$X/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$d/res" ]; then # aapt v1 rejects these forms
      find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]*")\s+format="[^"]*"#\1#g' \
        -e 's#<attr format="[^"]*" (name="android:)#<attr \1#g' {} +
    fi
  done
  for aar in "$T"/test-aars/*.aar; do # test-only libraries go on the test classpath
    [ -f "$T/aars/$(basename "$aar")" ] && continue
    d=$X/test/$(basename "$aar" .aar); mkdir -p "$d"; unzip -qo "$aar" classes.jar -d "$d"
    unzip -qo "$d/classes.jar" -d "$T/test-classes"
  done
  touch "$X/.done"
fi

res=(-S src/main/res -S "$GEN"); pkgs=()
for d in "$X"/*/; do
  [ "$d" = "$X/test/" ] && continue
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 rejects a forward @id/x that no file declares with @+id/x
{ echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' src/main/res "$X"/*/res 2>/dev/null | sort -u | sed 's#@id/\(.*\)#  <item type="id" name="\1"/>#'
  echo '</resources>'; } > "$GEN/values/ids.xml"

rm -rf "$T/r-src"; mkdir -p "$T/r-src"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A src/main/assets \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/r-src" -F "$T/resources.ap_"
javac -nowarn --release 11 -d "$T/classes" $(find "$T/r-src" -name '*.java')

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.ralvovex.rcomovil
PROPS
