#!/usr/bin/env bash
# Run by Maven in generate-sources. Unpacks the libraries that target/deps holds onto the class path
# (target/classes; androidx.test's monitor onto target/test-classes), then links the app's resources
# with the libraries' by Debian's aapt into R.java and the resource apks that Robolectric reads:
# target/res.apk (no web bundle), target/www.apk (the tests' www), target/app.apk (src/main/assets).
set -e
cd target
rm -rf aar && mkdir -p aar classes test-classes generated-sources/r
res=() packages=()
# Java 9 module descriptors are left out: the class path has no modules. (unzip cautions that most
# jars have none.)
unjar() { unzip -qo "$1" -x 'META-INF/versions/*' module-info.class -d "$2" 2>/dev/null; }
for lib in deps/*.aar test-deps/*.aar; do
  dir=aar/$(basename "$lib" .aar)
  unzip -qo "$lib" -d "$dir"
  out=classes; [[ $lib == test-deps/* ]] && out=test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unjar "$jar" $out
  done
  if [ -d "$dir/res" ] && [ $out = classes ]; then
    # aapt v1 rejects the short form <id name="x"/>.
    grep -rlZ '<id name=' "$dir/res" | xargs -0r sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g'
    res+=(-S "$dir/res")
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml"))
  fi
done
for jar in deps/*.jar; do unjar "$jar" classes; done
(cd framework && rm -f android.apk && zip -q android.apk resources.arsc AndroidManifest.xml)
link() {
  aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
    -I framework/android.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" "$@"
}
link -m -J generated-sources/r -F res.apk
link -F www.apk -A ../src/test/assets
if [ -d ../src/main/assets ]; then link -F app.apk -A ../src/main/assets; else cp res.apk app.apk; fi
