#!/bin/bash
# aar.sh unpack AAR_DIR UNPACK_DIR CLASSES_DIR : unzip each AAR_DIR/*.aar into UNPACK_DIR/<name>/ and its
#                                               classes.jar + libs/*.jar into CLASSES_DIR
# aar.sh aapt UNPACK_DIR                        : (app module dir) R.java for the app + every AAR package with res/,
#                                               and target/resources.ap_ for Robolectric
set -euo pipefail
case "$1" in
unpack)
  mkdir -p "$3" "$4"
  for aar in "$2"/*.aar; do
    d="$3/$(basename "$aar" .aar)"; rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$4"; fi; done
    rm -f "$4/META-INF/MANIFEST.MF"
  done ;;
aapt)
  RES=(); PKGS=()
  for d in "$2"/*/; do
    [ -d "$d/res" ] || continue
    # aapt2-isms that aapt v1 rejects: bare <id/> tags, format= on android: attrs in styleables, forward @id/ refs
    sed -i -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
           -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' "$d"/res/values*/*.xml
    find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
    RES+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  done
  ASSETS=(); [ -d ../src/main/assets ] && ASSETS=(-A ../src/main/assets)
  mkdir -p target/generated-sources/r
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${RES[@]}" "${ASSETS[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r --extra-packages "$(IFS=:; echo "${PKGS[*]}")" \
    -F target/resources.ap_ ;;
esac
