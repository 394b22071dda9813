#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) with the project basedir and build dir.
# Input : target/aar/main/*.aar  (compile+runtime aars, copied by maven-dependency-plugin)
#         target/aar/test/*.aar  (test-only aars, e.g. androidx.test:monitor needed by Robolectric)
# Output: target/classes          <- classes.jar (+ libs/*.jar) of every main aar
#         target/test-classes     <- classes.jar of every test-only aar
#         target/generated-sources/aapt/**/R.java  (app package + every library package)
#         target/app-resources.ap_ (binary resources + manifest, for Robolectric)
set -euo pipefail
BASE="${1:-.}"
T="${2:-$BASE/target}"
FRAMEWORK_RES="${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}"
AAPT="${AAPT:-aapt}"

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install android-framework-res" >&2; exit 1; }

explode() { # $1 = dir of .aar files, $2 = exploded dir, $3 = class output dir
  mkdir -p "$2" "$3"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dest="$2/$name"
    if [ ! -f "$dest/.done" ] || [ "$aar" -nt "$dest/.done" ]; then
      rm -rf "$dest"; mkdir -p "$dest"
      unzip -q -o "$aar" -d "$dest"
      for j in "$dest/classes.jar" "$dest"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
      done
      # aapt2-era values.xml -> something aapt 1 accepts:
      #   <id name="x"/>                    -> <item type="id" name="x"/>
      #   <attr format="f" name="android:x"/> inside declare-styleable -> <attr name="android:x"/>
      # support-library aars give classes only: their res would clash with androidx's
      case "$name" in support-*) rm -rf "$dest/res" ;; esac
      if [ -d "$dest/res" ]; then
        find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i \
          -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
          -e 's|<attr format="[^"]*" name="android:|<attr name="android:|g' {} +
        #   forward references "@id/x" in layouts (aapt2 allows them, aapt 1 does not) -> "@+id/x"
        find "$dest/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
      fi
      touch "$dest/.done"
    fi
  done
}
explode "$T/aar/main" "$T/aar/exploded" "$T/classes"
explode "$T/aar/test" "$T/aar/exploded-test" "$T/test-classes"

RES_ARGS=(-S "$BASE/src/main/res")
PKGS=()
for dest in "$T"/aar/exploded/*/; do
  if [ -d "$dest/res" ]; then
    RES_ARGS+=(-S "$dest/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dest/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PKGS+=("$pkg")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)

GEN="$T/generated-sources/aapt"
rm -rf "$GEN"; mkdir -p "$GEN"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$GEN" \
  -F "$T/app-resources.ap_"
echo "aapt: R.java for $(find "$GEN" -name R.java | wc -l) packages, resources in $T/app-resources.ap_"
