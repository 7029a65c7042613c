#!/usr/bin/env bash
# Run by maven-antrun-plugin in generate-sources:  android-res.sh <basedir> <build dir>
# Expects the AARs that maven-dependency-plugin copied to <build>/aar/main (compile scope) and
# <build>/aar/test (test scope). Does, with Debian's aapt (v1) and nothing else from Android:
#  1. explodes each AAR; its classes.jar (+ libs/*.jar) go into target/classes resp. target/test-classes,
#     which Maven puts on the Kotlin/Java compile class path and on the test class path;
#  2. links app + library resources in one aapt run: target/resources.ap_ (resources.arsc + binary
#     manifest) and R.java for the app package and for every library package that has an R.txt with
#     symbols (--extra-packages), all with the same ids;
#  3. writes target/test-classes/com/android/tools/test_config.properties, which makes Robolectric
#     load that APK (binary resources) instead of its Maven fallback (src/main/AndroidManifest.xml).
set -euo pipefail
base=$1
out=$2
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # Android 10, API 29
command -v aapt >/dev/null || { echo "aapt missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

explode() {   # explode <aar dir> <classes dest>
  local aar n
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    n=${aar%.aar}
    rm -rf "$n"; mkdir -p "$n"
    unzip -q -o "$aar" -d "$n"
    for j in "$n"/classes.jar "$n"/libs/*.jar; do
      if [ -e "$j" ]; then unzip -q -o "$j" -d "$2"; fi
    done
  done
}
explode "$out/aar/main" "$out/classes"
explode "$out/aar/test" "$out/test-classes"

# Library resources, in the order aapt gives priority (app first).
res=(); [ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
pkgs=()
for d in "$out"/aar/main/*/; do
  if [ -d "$d/res" ]; then
    # aapt v1 does not know the <id name=".."/> short form that newer AARs use.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "${d%/}/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# framework attrs newer than API 29 that library resources name; ids are android.R.attr from android-all 35.
stub="$out/android-stub"
mkdir -p "$stub/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
cat > "$stub/res/values/public.xml" <<'EOF'
<resources>
  <attr name="dataExtractionRules" format="reference"/>
  <public type="attr" name="dataExtractionRules" id="0x0101063e"/>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
EOF
aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub.apk"

# Office previews (ui/workspace) load these browser scripts from assets/preview; they come from npm, uncommitted.
assets="$out/assets"
mkdir -p "$assets/preview"
npm_cache="${XDG_CACHE_HOME:-$HOME/.cache}/autodev-npm"
fetch() {   # fetch <package@version> <path in the package>
  local tgz="$npm_cache/${1/@/-}.tgz"
  if [ ! -s "$tgz" ]; then
    mkdir -p "$npm_cache"
    (cd "$npm_cache" && npm pack --silent "$1" >/dev/null)
  fi
  tar xzf "$tgz" -O "package/$2" > "$assets/preview/$(basename "$2")"
}
fetch mammoth@1.13.0 mammoth.browser.min.js
fetch xlsx@0.18.5 dist/xlsx.full.min.js

link() {   # link <manifest> <apk> [aapt args...]
  local manifest=$1 apk=$2; shift 2
  aapt package -f --auto-add-overlay --non-constant-id \
    -I "$FRAMEWORK_RES" -I "$stub.apk" -M "$manifest" "${res[@]}" -A "$assets" -F "$apk" "$@" 2>&1 \
    | { grep -v -e 'ResTable_typeSpec entry count inconsistent' -e 'is beyond type entryCount' -e 'is larger than entry count' -e 'Package not found for resource #0101063e' || true; }
}
gen="$out/generated-sources/aapt"
rm -rf "$gen"; mkdir -p "$gen"
link "$base/src/main/AndroidManifest.xml" "$out/resources.ap_" -m -J "$gen" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The app's own R is the hand-written src/main/java/com/veldetec/autodev/R.java (ids pinned by res/values/public.xml).
rm -f "$gen/com/veldetec/autodev/R.java"

# Unit tests may use their own manifest (the app's one plus test-only activities).
manifest="$base/src/main/AndroidManifest.xml"; apk="$out/resources.ap_"
if [ -f "$base/src/test/AndroidManifest.xml" ]; then
  manifest="$base/src/test/AndroidManifest.xml"; apk="$out/resources-test.ap_"
  link "$manifest" "$apk"
fi
mkdir -p "$out/test-classes/com/android/tools"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=com.veldetec.autodev
EOF
