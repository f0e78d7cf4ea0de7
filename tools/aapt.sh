#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar-files (classes into target/classes), then links
# src/main/res with the libraries' res through Debian's aapt: target/resources.ap_ and the R classes
# (the app's and every library's) in target/generated-sources/r. Run by exec-maven-plugin from the project root.
set -euo pipefail
T=${1:-target}
AARS=$T/aar-files UNPACKED=$T/aar CLASSES=$T/classes GEN=$T/generated-sources/r APK=$T/resources.ap_
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install android-framework-res" >&2; exit 1; }
mkdir -p "$CLASSES" "$GEN"

# 1. Unpack the AARs (again only when the set of AARs changed).
LIST=$(cd "$AARS" 2>/dev/null && ls -- *.aar 2>/dev/null | sort || true)
if [ ! -f "$UNPACKED/.list" ] || [ "$LIST" != "$(cat "$UNPACKED/.list")" ] || [ ! -f "$CLASSES/.aar-classes" ]; then
  rm -rf "$UNPACKED"; mkdir -p "$UNPACKED"
  for aar in $LIST; do
    d=$UNPACKED/${aar%.aar}
    unzip -qo "$AARS/$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$CLASSES"
    done
    if [ -d "$d/res" ]; then
      # aapt 1 rejects three aapt2 forms: rewrite them in the unpacked copy.
      find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e '
        s{<id\s+name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
        s{<id\s+name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
        s{(<attr\s+name="android:[^"]*")\s+format="[^"]*"}{$1}g;
        s{(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")}{$1$2}g;' {} +
      find "$d/res" -path '*/layout*' -name '*.xml' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    fi
  done
  echo "$LIST" > "$UNPACKED/.list"
  touch "$CLASSES/.aar-classes"
fi

# 2. Library res folders and packages (only libraries that have resources).
LIBRES=() PKGS=()
for d in "$UNPACKED"/*/; do
  d=${d%/}
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] || continue
  LIBRES+=(-S "$d/res"); PKGS+=("$pkg")
done

# 3. aapt (skipped when nothing it reads changed since the last run).
INPUTS=(src/main/AndroidManifest.xml "$UNPACKED/.list")
[ -d src/main/res ] && INPUTS+=(src/main/res)
[ -d src/main/assets ] && INPUTS+=(src/main/assets)
if [ -f "$APK" ] && [ -f "$GEN/.stamp" ] && [ -z "$(find "${INPUTS[@]}" -newer "$GEN/.stamp" -print -quit)" ] \
   && [ "$(cat "$GEN/.stamp")" = "${INPUTS[*]}" ]; then
  exit 0
fi
ARGS=(package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -I "$FRAMEWORK")
[ -d src/main/res ] && ARGS+=(-S src/main/res)
ARGS+=("${LIBRES[@]}")
[ -d src/main/assets ] && ARGS+=(-A src/main/assets)
rm -rf "$GEN"; mkdir -p "$GEN"
ARGS+=(-J "$GEN" -F "$APK")
[ ${#PKGS[@]} -gt 0 ] && ARGS+=(--extra-packages "$(IFS=:; echo "${PKGS[*]}")")
aapt "${ARGS[@]}"
echo "${INPUTS[*]}" > "$GEN/.stamp"
