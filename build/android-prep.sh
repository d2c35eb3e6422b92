#!/usr/bin/env bash
# Runs in generate-sources, after maven-dependency-plugin copied every AAR to target/aars/{main,test}/*.aar (unpacked here).
#  1. puts each AAR's classes.jar (and libs/*.jar) into target/classes (test-only AARs into target/test-classes),
#  2. runs Debian's aapt once over the app's res + every AAR's res: R.java for the app package and for every
#     library package (--extra-packages) into target/generated-sources/aapt, and target/android/resources.ap_
#     for Robolectric (see src/test/resources/com/android/tools/test_config.properties).
# args: basedir builddir framework-res.apk app-package
set -euo pipefail
BASE=$1; T=$2; FW=$3; PKG=$4
AARS=$T/aars; OUT=$T/android; GEN=$T/generated-sources/aapt
mkdir -p "$T/classes" "$T/test-classes" "$OUT" "$GEN"
# --- 1. classes ---------------------------------------------------------------------------------
extract() { # jar dest
  ( cd "$2" && jar xf "$1" ) ; }
for scope in main test; do
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  [ -d "$AARS/$scope" ] || continue
  for a in "$AARS/$scope"/*.aar; do
    [ -f "$a" ] || continue
    d=$AARS/$scope/$(basename "$a" .aar)
    # copy-dependencies for test scope also copies the main AARs: skip those
    [ $scope = test ] && [ -f "$AARS/main/$(basename "$a")" ] && continue
    if [ ! -d "$d" ]; then mkdir -p "$d"; extract "$a" "$d"; fi
    [ -f "$d/classes.jar" ] && extract "$d/classes.jar" "$dest"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$dest"; done
  done
done
rm -f "$T/classes/META-INF/MANIFEST.MF" "$T/test-classes/META-INF/MANIFEST.MF"
# --- 2. resources ----------------------------------------------------------------------------------
# library res are copied and filtered: Debian's framework-res.apk is API 29, so android: attributes
# newer than 29 (lStar, ...) are unknown to aapt -> drop them (see RECIPE.md)
LIBRES=$OUT/libres; rm -rf "$LIBRES"; mkdir -p "$LIBRES"
EXTRA=()
SARGS=()
for d in "$AARS"/main/*/; do
  name=$(basename "$d")
  if [ -f "$d/AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && EXTRA+=("$p")
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$LIBRES/$name"
    SARGS+=(-S "$LIBRES/$name")
  fi
done
# aapt2-only syntax that aapt v1 rejects: <id name="x"/> -> <item name="x" type="id"/>
grep -rl '<id name=' "$LIBRES" | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g'
# drop android: attrs unknown to API 29 (build/android-attrs-newer-than-29.txt), remember the styleables
java "$BASE/build/ResFix.java" strip "$LIBRES" "$BASE/build/android-attrs-newer-than-29.txt" "$OUT/stripped-attrs.txt"
# app packages without a checked-in R.java that read the app's resources (build/r-extra.txt)
[ -f "$BASE/build/r-extra.txt" ] && while read -r p; do [ -n "$p" ] && EXTRA+=("$p"); done < "$BASE/build/r-extra.txt"
EXTRAS=$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd: -)
# app res: a copy of src/main/res, plus values/zz_public_from_r.xml pinning the ids of every checked-in R.java
# whose package is listed in build/r-skip.txt (aapt v1 honours <public>; attr ids cannot be pinned, see ResFix)
APPRES_DIR=$OUT/appres; rm -rf "$APPRES_DIR"; mkdir -p "$APPRES_DIR/values"
[ -d "$BASE/src/main/res" ] && cp -r "$BASE/src/main/res/." "$APPRES_DIR/"
RFILES=()
if [ -s "$BASE/build/r-skip.txt" ]; then
  while read -r p; do
    [ -z "$p" ] && continue
    for root in "$BASE/src/main/java" "$BASE/src/main/kotlin"; do
      [ -f "$root/${p//.//}/R.java" ] && RFILES+=("$root/${p//.//}/R.java")
    done
  done < "$BASE/build/r-skip.txt"
fi
if [ ${#RFILES[@]} -gt 0 ]; then
  java "$BASE/build/ResFix.java" public "$APPRES_DIR/values/zz_public_from_r.xml" "$APPRES_DIR:$LIBRES" "${RFILES[@]}" 2>"$OUT/resfix-public.log"
fi
# aapt v1 needs at least one file in the first -S directory
[ -n "$(ls -A "$APPRES_DIR/values")" ] || printf '<resources/>\n' > "$APPRES_DIR/values/zz_empty.xml"
APPRES=(-S "$APPRES_DIR")
rm -rf "$GEN"; mkdir -p "$GEN"
# aapt gets the manifest without what API 29's framework-res cannot name; Robolectric reads the original
mkdir -p "$OUT/aapt"; sed -E '/android:dataExtractionRules=/d; s/ android:foregroundServiceType="microphone"//' \
  "$BASE/src/main/AndroidManifest.xml" > "$OUT/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay \
  -M "$OUT/aapt/AndroidManifest.xml" \
  "${APPRES[@]}" "${SARGS[@]}" \
  -I "$FW" \
  --extra-packages "$EXTRAS" \
  -J "$GEN" \
  -F "$OUT/resources.ap_"
cp "$BASE/src/main/AndroidManifest.xml" "$OUT/AndroidManifest.xml"
# put the stripped attrs back into the styleable arrays of every generated R.java
java "$BASE/build/ResFix.java" patch "$GEN" "$OUT/stripped-attrs.txt"
# R.java files listed in build/r-skip.txt (packages whose R is checked in) are removed
if [ -s "$BASE/build/r-skip.txt" ]; then
  while read -r p; do [ -n "$p" ] && rm -f "$GEN/${p//.//}/R.java"; done < "$BASE/build/r-skip.txt"
fi
echo "android-prep: $(find "$GEN" -name R.java | wc -l) R.java, extra packages: $(echo "$EXTRAS" | tr ':' '\n' | wc -l)"
