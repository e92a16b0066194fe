#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, puts their classes on the class path, packages the
# app's and the AARs' resources with Debian's aapt into R.java and the resource apk Robolectric
# loads, and builds the native detector stand-in from stubs/native.
set -euo pipefail
base=$1 target=$2
aars=$target/aars classes=$target/classes
mkdir -p "$classes" "$target/generated-sources/r" "$target/native"
res=() pkgs=()
for aar in "$aars"/*.aar; do
  d=${aar%.aar}/
  [ -d "$d" ] || unzip -qo "$aar" -d "$d"
  for jar in "$d"classes.jar "$d"libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
  done
  if [ -d "$d"res ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
[ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
-I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
java_home=$(java -XshowSettings:properties -version 2>&1 | sed -n 's/^ *java.home = //p')
for c in "$base"/stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$target/native/lib$(basename "$c" .c).so" "$c" -lm
done
