# Unpacks the AARs that Maven copied to target/aar, puts their classes in target/classes and
# generates and compiles their R classes with Debian's aapt. The project's own R stays the
# hand-written src/main/java/com/zalmelin/library/sdk/R.java, whose ids res/values/public.xml pins.
set -e
JDK=$1
T=target
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf $T/aar-x $T/r
mkdir -p $T/aar-x $T/r $T/classes
S=""; P=""
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  (cd "$d" && "$JDK/bin/jar" xf "$OLDPWD/$aar")
  [ -f "$d/classes.jar" ] && (cd $T/classes && "$JDK/bin/jar" xf "$OLDPWD/$d/classes.jar")
  [ -d "$d/res" ] && S="$S -S $d/res"
  [ -s "$d/R.txt" ] && P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/r --extra-packages "${P#:}" -F $T/resources.ap_
"$JDK/bin/javac" -nowarn -d $T/classes $(find $T/r -name R.java ! -path "$T/r/com/zalmelin/library/sdk/*")
