#!/bin/sh
# Called by Maven (exec-maven-plugin, phase generate-sources) as: sh android-prep.sh ${java.home} ${project.build.directory}
# after dependency:copy-dependencies has put every resolved .aar (all scopes) into target/aar.
#  1. classes.jar + libs/*.jar of each AAR -> unzipped into target/classes (compile + test class path)
#  2. aapt (Debian, Android 10) -> R.java for com.example.ad_lib and every AAR package
#     (target/generated-sources/r) and the binary resource table target/resources.ap_
#  3. gcc -> target/native/lib.so (stand-in licence library; surefire sets java.library.path)
set -eu
cd "$(dirname "$0")"
JH=${1:-${JAVA_HOME:?}}; T=${2:-target}; X=$T/aar-x; FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $X $T/generated-sources/r; mkdir -p $X $T/classes $T/generated-sources/r $T/native
RES=""; PKGS=""
for f in $T/aar/*.aar; do
  d=$X/$(basename "$f" .aar); mkdir -p "$d"
  unzip -qo "$f" -d "$d" classes.jar 'libs/*.jar' 'res/*' AndroidManifest.xml 2>/dev/null || true
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes -x META-INF/MANIFEST.MF; unzip -Z1 "$j" >> $X/entries; fi
  done
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  if [ -d "$d/res" ]; then
    # aapt v1 knows neither <id name=".."/> nor the API-31 attr android:lStar: rewrite / drop them
    find "$d/res" -name '*.xml' -exec sed -i -e 's|<id name="\([^"]*\)"/>|<item name="\1" type="id"/>|g' \
         -e '/<attr name="android:lStar"\/>/d' {} +
    RES="$RES -S $d/res"
  fi
done
rm -rf $T/aar   # copy-dependencies refills it next build; a version change leaves no stale AAR behind
# Two AARs with the same class = two versions of one library (a missing pin in pom.xml): stop here.
DUP=$(grep '\.class$' $X/entries | sort | uniq -d | head -5)
if [ -n "$DUP" ]; then echo "android-prep: class in two AARs (pin versions in pom.xml): $DUP" >&2; exit 1; fi
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $RES -I $FW \
     --extra-packages "${PKGS#:}" -J $T/generated-sources/r -F $T/resources.ap_
# stand-in for the licence library that FoolTools loads (its name is hidden, so empty: lib.so)
gcc -shared -fPIC -O2 -I"$JH/include" -I"$JH/include/linux" stubs/native/*.c -o $T/native/lib.so
