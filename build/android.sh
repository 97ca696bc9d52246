#!/usr/bin/env bash
# Called by the pom in generate-sources. Unpacks the AARs that Maven copied into target/aar (the
# app's into target/classes, test-only ones into target/test-classes), then links the app's
# resources over the libraries' with Debian's aapt2 against its framework-res.apk. The ids of the
# committed R.java are pinned through --stable-ids; only the libraries' R classes are generated.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/x $T/res $T/generated-sources/r
mkdir -p $T/aar/x $T/res $T/generated-sources/r $T/classes $T/test-classes
libs=(); pkgs=()
for aar in $T/aar/all/*.aar; do
  n=$(basename "$aar" .aar); d=$T/aar/x/$n
  unzip -qo "$aar" -d "$d"
  if [ -f "$T/aar/main/$n.aar" ]; then out=$T/classes; else out=$T/test-classes; fi
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ -f "$T/aar/main/$n.aar" ] || continue
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then aapt2 compile --dir "$d/res" -o "$T/res/$n.zip"; libs+=("$T/res/$n.zip"); fi
done
aapt2 compile --dir src/main/res -o $T/res/app.zip
# "com.zalsanix.rec:layout/activity_main = 0x7f0d001c" for every field of the committed R.java.
awk '/static final class/ { t = $5 }
     /public static int/ { n = $4; if (t == "style") gsub("_", ".", n); sub(";", "", $6)
                           print "com.zalsanix.rec:" t "/" n " = " $6 }' \
  src/main/java/com/zalsanix/rec/R.java > $T/res/stable-ids.txt
IFS=:
aapt2 link -o $T/resources.ap_ -I $FW --manifest src/main/AndroidManifest.xml \
  --stable-ids $T/res/stable-ids.txt --auto-add-overlay --java $T/generated-sources/r \
  --extra-packages "${pkgs[*]}" "${libs[@]}" -R $T/res/app.zip
rm -f $T/generated-sources/r/com/zalsanix/rec/R.java
