#!/usr/bin/env bash
# Android resources and AARs for a plain Maven build; exec-maven-plugin runs it in generate-sources.
# Needs Debian's aapt and framework-res.apk: apt-get install -y aapt android-framework-res (+ unzip: faster).
#  1. unpacks every AAR listed in target/aars.txt (maven-dependency-plugin build-classpath, POM order),
#  2. extracts their classes.jar (+ libs/*.jar) into target/classes, so they are on every class path,
#  3. links src/main/res + the AARs' res/ with aapt v1 into target/app-res.apk (Robolectric loads it),
#  4. generates and compiles R classes for the AAR packages only (the app keeps its hand-written R).
# Before that it links the night skin package src/skin (its own manifest and res/) into
# target/assets/test01.skin, which step 3 puts into the app's assets.
set -euo pipefail
BASE=$1; T=$BASE/target
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
JDK=${JAVA_HOME:+$JAVA_HOME/bin/}
if command -v unzip >/dev/null; then x() { unzip -qo "$1" -d "$2"; }
else x() { (cd "$2" && "${JDK}jar" xf "$1"); }; fi        # same result, ~15 s slower
rm -rf "$T/aar" "$T/aapt" "$T/kotlin-src" "$T/assets"     # kotlin-src: see maven-resources-plugin in pom.xml
mkdir -p "$T/aar" "$T/aapt/r-src" "$T/classes" "$T/assets"
aapt package -f -M "$BASE/src/skin/AndroidManifest.xml" -I "$FW" -S "$BASE/src/skin/res" -F "$T/assets/test01.skin"
RES=(-S "$BASE/src/main/res")                             # first -S wins: app, then AARs in POM order
PKGS=()
IFS=: read -r -a AARS < "$T/aars.txt" || true       # (no newline at its end)
for a in "${AARS[@]}"; do
  d=$T/aar/$(basename "$a" .aar); mkdir -p "$d"; x "$a" "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && x "$j" "$T/classes"; done
  if [ -d "$d/res" ]; then
    # aapt2-only syntax that aapt v1 rejects: <id name=.../>, format= on android: attrs, forward @id/ refs
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
    find "$d/res" -name '*.xml' -path '*/layout*' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"); fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
EXTRA=$(IFS=:; echo "${PKGS[*]:1}")
# R only for the library packages (--custom-package + --extra-packages), none for com.valdetra.launcher
aapt package -f -m --auto-add-overlay -M "$BASE/src/main/AndroidManifest.xml" -I "$FW" "${RES[@]}" \
  -A "$T/assets" -F "$T/app-res.apk" -J "$T/aapt/r-src" --custom-package "${PKGS[0]}" ${EXTRA:+--extra-packages "$EXTRA"}
find "$T/aapt/r-src" -name R.java > "$T/aapt/r-files.txt"
"${JDK}javac" -nowarn -encoding UTF-8 --release 17 -d "$T/classes" @"$T/aapt/r-files.txt"
echo "aapt.sh: ${#AARS[@]} AARs, $(wc -l < "$T/aapt/r-files.txt") R classes -> $T/app-res.apk"
