#!/bin/bash
# Build step run by Maven (generate-sources): gathers the sources to compile, unpacks the AARs,
# and links the app's and the AARs' resources with Debian's aapt into R.java and resources.ap_.
set -euo pipefail
T=$1; B=$2; FW=/usr/share/android-framework-res/framework-res.apk
X=$T/aar/x; GEN=$T/generated-sources/aapt; LIB=$T/generated-sources/aapt-lib; SRC=$T/generated-sources/main
rm -rf "$X" "$GEN" "$LIB" "$SRC"; mkdir -p "$X" "$GEN" "$LIB" "$SRC" "$T/classes" "$T/test-classes"

# Sources: src/main/java and the stand-ins in stubs/java, less the files named in tools/pending.txt.
for root in "$B/src/main/java" "$B/stubs/java"; do
  [ -d "$root" ] && (cd "$root" && find . -name '*.java' -o -name '*.kt') | while read -r f; do
    rel=${root#"$B/"}/${f#./}
    if ! grep -qxF "$rel" "$B/tools/pending.txt" 2>/dev/null; then
      mkdir -p "$SRC/$(dirname "$f")"; cp "$root/$f" "$SRC/$f"; fi
  done
done

S=(); PKGS=()
for f in "$T"/aar/all/*.aar; do
  n=$(basename "$f" .aar); d=$X/$n; mkdir -p "$d"; unzip -q -o "$f" -d "$d"
  if [ -f "$T/aar/main/$n.aar" ]; then dest=$T/classes; else dest=$T/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$dest"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$dest"; done
  if [ "$dest" = "$T/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# aapt v1 does not read aapt2's <id name=".."/> nor formats on android: attributes.
for v in "$X"/*/res/values*/*.xml; do
  [ -f "$v" ] && sed -i -E -e 's#<id +name="([^"]+)" */>#<item type="id" name="\1"/>#g' \
    -e 's#<attr +format="[^"]*" +name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr +name="(android:[^"]+)" +format="[^"]*"#<attr name="\1"#g' "$v"
done
# aapt v1 needs "@+id/" where a layout names an id before it is declared.
for l in "$X"/*/res/layout*/*.xml; do [ -f "$l" ] && sed -i -e 's#"@id/#"@+id/#g' "$l"; done
EXTRA=$(IFS=:; echo "${PKGS[*]}:fi.lanrovia.hbx.api.client:fi.lanrovia.hbx.mediaplayer")
ASSETS=(); [ -d "$B/src/main/assets" ] && ASSETS=(-A "$B/src/main/assets")
aapt package -f -m --auto-add-overlay --non-constant-id -M "$B/src/main/AndroidManifest.xml" \
  -S "$B/src/main/res" "${S[@]}" "${ASSETS[@]}" -I "$FW" -J "$GEN" --extra-packages "$EXTRA" \
  -F "$T/resources.ap_"
# Kotlin only needs the app's own R classes; javac compiles the library ones too.
(cd "$GEN" && find . -name R.java | while read -r r; do
  case "$r" in ./com/umee/tv/R.java|./fi/lanrovia/hbx/api/client/R.java|./fi/lanrovia/hbx/mediaplayer/R.java) ;;
  *) mkdir -p "$LIB/$(dirname "$r")"; mv "$r" "$LIB/$r" ;; esac
done)
