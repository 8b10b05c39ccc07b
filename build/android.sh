#!/usr/bin/env bash
# Called by pom.xml at generate-sources: unpacks the .aar packages, makes R and the resource apk with aapt,
# and builds each JNI library folder (src/main/cpp/<lib>, stubs/native/<lib>) into target/native/lib<lib>.so.
set -e
cd "$(dirname "$0")/.."
mkdir -p target/classes target/aar target/native target/generated-sources/r
assets=()
[ -d src/main/assets ] && assets+=(-A src/main/assets)
for a in target/aars/*.aar; do
  n=$(basename "$a" .aar)
  rm -rf "target/aar/$n"; unzip -q -o "$a" -d "target/aar/$n"
  if [ -f "target/aar/$n/classes.jar" ]; then unzip -q -o "target/aar/$n/classes.jar" -d target/classes -x 'META-INF/*'; fi
  if [ -d "target/aar/$n/assets" ]; then assets+=(-A "target/aar/$n/assets"); fi
done
extra=$(cat build/r-packages 2>/dev/null | tr '\n' ':' | sed 's/:$//')
aapt package -f -m --auto-add-overlay --ignore-assets '!.svn:!.git:.*:!CVS:!thumbs.db:!picasa.ini:!*.scc:*~' -J target/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
  "${assets[@]}" -I "$FRAMEWORK_RES" -F target/resources.ap_ ${extra:+--extra-packages "$extra"}
# the real libonnxruntime.so out of the onnxruntime jar, for the libraries that load "onnxruntime" by name
if [ -f target/jars/onnxruntime.jar ]; then
  arch=$(uname -m); [ "$arch" = x86_64 ] && arch=x64
  unzip -q -o -j target/jars/onnxruntime.jar "ai/onnxruntime/native/linux-$arch/libonnxruntime.so" -d target/native
fi
# a library name in both src/main/cpp and stubs/native is built from both folders into one .so
for n in $(find src/main/cpp stubs/native -mindepth 1 -maxdepth 1 -type d -printf '%f\n' 2>/dev/null | sort -u); do
  dirs=(); flags=()
  for r in src/main/cpp stubs/native; do [ -d "$r/$n" ] && dirs+=("$r/$n"); done
  # a folder's optional "flags" file holds extra compiler/linker words, e.g. $(pkg-config --cflags --libs opencv4)
  for d in "${dirs[@]}"; do
    if [ -f "$d/flags" ]; then read -r -a f <<< "$(eval echo "$(cat "$d/flags")")"; flags+=("${f[@]}"); fi
  done
  mapfile -t srcs < <(find "${dirs[@]}" -name '*.c' -o -name '*.cpp' | sort)
  g++ -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "target/native/lib$n.so" "${srcs[@]}" "${flags[@]}"
done
# C tests of the JNI libraries' own logic (src/test/cpp/<lib>): built with the library's sources and run
for d in src/test/cpp/*; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  mapfile -t srcs < <(find "$d" "src/main/cpp/$n" -name '*.c' -o -name '*.cpp' | sort)
  g++ -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "target/native/test_$n" "${srcs[@]}"
  "target/native/test_$n"
done
