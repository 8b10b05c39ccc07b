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
for d in src/main/cpp/* stubs/native/*; do
  [ -d "$d" ] || continue
  n=$(basename "$d"); flags=()
  # a folder's optional "flags" file holds extra compiler/linker words, e.g. $(pkg-config --cflags --libs opencv4)
  if [ -f "$d/flags" ]; then read -r -a flags <<< "$(eval echo "$(cat "$d/flags")")"; fi
  mapfile -t srcs < <(find "$d" -name '*.c' -o -name '*.cpp' | sort)
  g++ -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -o "target/native/lib$n.so" "${srcs[@]}" "${flags[@]}"
done
