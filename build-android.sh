#!/bin/bash
# Unpacks the Android libraries (AARs), makes R and target/resources.ap_ with aapt,
# builds the native stand-ins under stubs/native (FFmpeg's libavcodec linked where one uses it)
# and links the installed libraries that the app loads by name. Run by Maven in generate-sources.
set -e
cd "$(dirname "$0")"
out=$1
rm -rf "$out/aar/x" "$out/generated-sources/r"
mkdir -p "$out/aar/x" "$out/classes" "$out/test-classes" "$out/generated-sources/r" "$out/native"
res=() pkgs=()
for aar in "$out"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$out/aar/x/$name"
  unzip -qo "$aar" -d "$dir"
  if [ -f "$out/aar/main/$name.aar" ]; then
    classes="$out/classes"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  else
    classes="$out/test-classes"
  fi
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$out/generated-sources/r" -F "$out/resources.ap_"
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
for c in stubs/native/*.c; do
  [ -f "$c" ] || continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$out/native/lib$(basename "$c" .c).so" "$c" \
    -Wl,--as-needed -lavcodec -lavutil
done
# The installed libraries that H264CodecSDK loads by name before its own
for lib in avutil swscale avcodec avfilter avformat speex SDL2; do
  ln -sf "$(gcc -print-file-name="lib$lib.so")" "$out/native/lib$lib.so"
done
