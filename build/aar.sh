#!/usr/bin/env bash
# Called by the pom (generate-sources), after maven-dependency-plugin has copied every AAR to
# target/aar. Maven can't use AARs itself, so this unpacks their classes into target/classes,
# links their res with the app's by Debian's aapt into target/app.ap_ (the resources file that
# Robolectric loads) and compiles their R classes. src/main/java holds the app's own R.
set -euo pipefail
cd "$(dirname "$0")/.."
rm -rf target/aar-res target/r
mkdir -p target/classes target/aar-res target/r target/android-data
res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
  dir=target/aar-res/$(basename "$aar" .aar)
  unzip -qqo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qqo "$dir/classes.jar" -d target/classes
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
done
# This aapt (Android 10) can't read <id name=...> nor android:lStar (API 31).
grep -rlE '<id name=|android:lStar' target/aar-res --include='*.xml' \
  | xargs -r sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -J target/r -F target/app.ap_
rm target/r/video/ciallo/app/R.java
find target/r -name R.java -print0 | xargs -0 javac -nowarn -encoding UTF-8 -d target/classes
