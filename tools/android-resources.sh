#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after
# maven-dependency-plugin has copied every AAR dependency to target/aars.
#  1. unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#  2. links src/main/res plus every AAR's res/ with Debian's aapt (API 29)
#     against framework-res.apk -> target/android/resources.ap_, the app's
#     R.java and one R.java per library package in target/generated-sources/r
#     AARs Robolectric brings for tests (target/aars-test): classes only, into
#     target/test-classes
#  3. writes target/test-classes/com/android/tools/test_config.properties so
#     that Robolectric uses the binary resources apk.
# Usage: tools/android-resources.sh [project-basedir]
set -euo pipefail

BASE=$(cd "${1:-$(dirname "$0")/..}" && pwd)
T="$BASE/target"
AARS="$T/aars"
EXPL="$T/android/aar"
GEN="$T/generated-sources/r"
APK="$T/android/resources.ap_"
CLASSES="$T/classes"
MANIFEST="$BASE/src/main/AndroidManifest.xml"
FW=/usr/share/android-framework-res/framework-res.apk

# Tools: Debian packages aapt (1:10.0.0, API 29) and android-framework-res.
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FW" ] || ! command -v unzip >/dev/null 2>&1; then
  if [ "$(id -u)" = 0 ] && command -v apt-get >/dev/null 2>&1; then
    echo "android-resources: installing aapt android-framework-res unzip with apt-get" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq >/dev/null
    apt-get install -y -qq --no-install-recommends aapt android-framework-res unzip >/dev/null
  else
    echo "android-resources: need aapt, android-framework-res and unzip: apt-get install aapt android-framework-res unzip" >&2
    exit 1
  fi
fi

rm -rf "$EXPL" "$EXPL-test" "$GEN.new" "$APK"
mkdir -p "$EXPL" "$GEN" "$GEN.new" "$CLASSES" "$(dirname "$APK")"

app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -n1)
res_args=()
[ -d "$BASE/src/main/res" ] && res_args+=(-S "$BASE/src/main/res")
libs_r=()
shopt -s nullglob
for aar in "$AARS"/*.aar; do
  name=$(basename "$aar" .aar)
  d="$EXPL/$name"
  mkdir -p "$d"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$CLASSES"
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt (v1) does not take some things that AARs built with aapt2 contain:
    # <id name="x"/> (written <item type="id" name="x"/> for aapt) and a
    # format= on a framework attribute inside declare-styleable.
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0777 -pi -e '
      s{<id(?=[\s/>])}{<item type="id"}g; s{</id>}{</item>}g;
      s{<attr\b[^>]*>}{ my $t = $&; $t =~ s/\s+format="[^"]*"// if $t =~ /name="android:/; $t }ge;
    ' {} +
    # aapt (v1) also rejects a reference to an id defined further down: @id/x
    # in a layout (or menu, xml) becomes @+id/x.
    find "$d/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's{"\@id/}{"\@+id/}g' {} +
    res_args+=(-S "$d/res")
  fi
  # A library needs an R class in its own package if its R.txt lists anything.
  if [ -s "$d/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != "$app_pkg" ] && libs_r+=("$pkg=$d/R.txt")
  fi
done

# Test-only AARs (androidx.test:monitor, espresso-idling-resource from
# Robolectric): classes only, into target/test-classes.
for aar in "$T"/aars-test/*.aar; do
  d="$EXPL-test/$(basename "$aar" .aar)"
  mkdir -p "$d" "$T/test-classes"
  unzip -q -o "$aar" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/test-classes"
  done
done

assets=()
[ -d "$BASE/src/main/assets" ] && assets=(-A "$BASE/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$MANIFEST" "${res_args[@]}" "${assets[@]}" \
  -I "$FW" -J "$GEN.new" --output-text-symbols "$T/android" -F "$APK"

# One R class per library package, holding the symbols of that library's
# R.txt with the ids aapt gave them in the app (target/android/R.txt); much
# smaller than aapt --extra-packages, which copies the whole app R each time.
declare -A seen_pkg=()
for entry in "${libs_r[@]}"; do
  pkg=${entry%%=*}
  [ -n "${seen_pkg[$pkg]:-}" ] && continue
  seen_pkg[$pkg]=1
  out="$GEN.new/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  # all R.txt of the same package (rare) go into one class
  rtxts=()
  for e in "${libs_r[@]}"; do [ "${e%%=*}" = "$pkg" ] && rtxts+=("${e#*=}"); done
  awk -v pkg="$pkg" '
    FNR == NR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 SUBSEP $3] = v; next }
    {
      k = $2 SUBSEP $3
      if (!(k in val) || (k in done)) next
      done[k] = 1
      if (!($2 in body)) types[++nt] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[k] ";\n"
    }
    END {
      print "package " pkg ";"
      print "public final class R {"
      for (i = 1; i <= nt; i++) {
        print "  public static final class " types[i] " {"
        printf "%s", body[types[i]]
        print "  }"
      }
      print "}"
    }' "$T/android/R.txt" "${rtxts[@]}" > "$out"
done

# Replace only the R.java files that changed, so that an unchanged build does
# not make maven-compiler-plugin recompile everything.
(cd "$GEN.new" && find . -name R.java) | while read -r f; do
  if ! cmp -s "$GEN.new/$f" "$GEN/$f"; then
    mkdir -p "$(dirname "$GEN/$f")" && cp "$GEN.new/$f" "$GEN/$f"
  fi
done
(cd "$GEN" && find . -name R.java) | while read -r f; do
  [ -f "$GEN.new/$f" ] || rm -f "$GEN/$f"
done
rm -rf "$GEN.new"

cfg="$T/test-classes/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$APK
android_custom_package=$app_pkg
EOF
