#!/usr/bin/env bash
# Build step, run by Maven in generate-sources: R and target/resources.ap_ from the manifest and
# res/ (aapt), the Android libraries' classes and R classes (target/aar), and the native
# stand-ins of stubs/native (gcc, into target/native).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
GEN=$T/generated-sources/r
mkdir -p "$GEN" "$T/classes" "$T/native"

aapt package -f -m -J "$GEN" -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" \
  $( [ -d src/main/assets ] && echo -A src/main/assets ) --custom-package ai.nreal.nebula \
  --extra-packages ai.nreal.commonaccount:ai.nreal.extension.virtualcontroller:ai.nreal.activitylife:ai.nreal.chromiumdisplay:ai.nreal.glasses.notification

# An AAR: its classes.jar goes into target/classes, its R.txt becomes its R class.
for aar in "$T"/aar/*.aar; do
  [ -e "$aar" ] || continue
  d="${aar%.aar}"
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes" -x 'META-INF/*'
  for jar in "$d"/libs/*.jar; do [ -e "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x 'META-INF/*'; done
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  out="$GEN/${pkg//.//}/R.java"
  mkdir -p "$(dirname "$out")"
  sort -k2,2 -s "$d/R.txt" | awk -v pkg="$pkg" '
    BEGIN { print "package " pkg ";\npublic final class R {" }
    { if ($2 != type) { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      name = $3; $1 = $2 = $3 = ""; sub(/^ +/, "")
      if ($0 ~ /^\{/) print "    public static int[] " name " = " $0 ";"
      else print "    public static int " name " = " $0 ";" }
    END { if (type != "") print "  }"; print "}" }' > "$out"
done

# The native libraries' stand-ins.
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
for c in stubs/native/*.c; do
  [ -e "$c" ] || continue
  gcc -shared -fPIC -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "$T/native/lib$(basename "$c" .c).so" "$c"
done
