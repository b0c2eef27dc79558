#!/usr/bin/env bash
# Build step (generate-sources): turns the AARs that maven-dependency-plugin copied into
# target/aar/{main,test} into class files and resources, runs Debian's aapt to make the
# resource apk and the R classes, writes Robolectric's test_config.properties, and lays out
# the compiled source tree (src/main/java less the checked-in R.java).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

# 1. Classes of each AAR (and its libs/*.jar) onto the class paths; done once per clean build.
unpack() { # $1 = folder of AARs, $2 = classes folder
  for aar in "$1"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$T/aar-unpacked/$name
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    mkdir -p "$2"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$2"
    done
  done
  rm -f "$2"/module-info.class "$2"/META-INF/*.SF "$2"/META-INF/*.RSA "$2"/META-INF/*.DSA
  return 0
}
if [ ! -f $T/aar-unpacked/.done ]; then
  unpack $T/aar/main $T/classes
  unpack $T/aar/test $T/test-classes
  touch $T/aar-unpacked/.done
fi

# 2. Resources of each AAR, rewritten for aapt v1, and the packages their R classes need.
rm -rf $T/aar-res && mkdir -p $T/aar-res
res_args=() packages=()
for dir in $T/aar-unpacked/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
    find "$T/aar-res/$name" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e '/android:lStar/d'
    res_args+=(-S "$T/aar-res/$name")
  fi
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -v '^com.galdaren.androidclient$' | paste -sd: -)
rm -rf $T/generated-sources/aapt && mkdir -p $T/generated-sources/aapt $T/aapt
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" --extra-packages "$extra" \
  -J $T/generated-sources/aapt -F $T/aapt/resources.ap_

# 3. Robolectric reads the manifest, resources and assets from here.
mkdir -p $T/test-classes/com/android/tools
{
  echo "android_merged_manifest=$PWD/src/main/AndroidManifest.xml"
  echo "android_resource_apk=$PWD/$T/aapt/resources.ap_"
  echo "android_merged_assets=$PWD/src/main/assets"
} > $T/test-classes/com/android/tools/test_config.properties

# 4. The compiled source tree: every file of src/main/java but the checked-in R.java, which aapt
# makes.
rm -rf $T/generated-sources/app && mkdir -p $T/generated-sources/app
while IFS= read -r file; do
  rel=${file#src/main/java/}
  if [ "$rel" = com/galdaren/androidclient/R.java ]; then continue; fi
  mkdir -p "$T/generated-sources/app/$(dirname "$rel")"
  ln -s "$PWD/$file" "$T/generated-sources/app/$rel"
done < <(find src/main/java -type f \( -name '*.kt' -o -name '*.java' \) | sort)
