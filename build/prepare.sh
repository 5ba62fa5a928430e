#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven fetched into
# target/aars, puts their classes into target/classes, rewrites the three aapt2-only forms in
# their resources, merges assets, runs Debian's aapt to make R and the resource package, and
# writes the test settings (hosts file and trust store for the service stand-ins).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/classes $T/aar $T/generated-sources/r $T/merged-assets
extra=sdk
libres=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
    if [ -d "$dir/res" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
        's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g; s/<attr format="[^"]*" name="(android:[^"]*)"/<attr name="$1"/g' {} +
      find "$dir/res" -name '*.xml' ! -path '*/values*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
    fi
    touch "$dir/.done"
  fi
  [ -d "$dir/res" ] && libres+=(-S "$dir/res")
  pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  extra="$extra:$pkg"
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." $T/merged-assets/
done
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${libres[@]}" \
  --extra-packages "$extra" -I /usr/share/android-framework-res/framework-res.apk \
  -A $T/merged-assets -J $T/generated-sources/r -F $T/resources.ap_

# The service stand-ins answer under the code's own host names on loopback addresses.
cat > $T/hosts <<HOSTS
127.0.0.1 localhost
127.0.0.3 ac.verification.example
127.0.0.4 nfc.service.example
HOSTS
if [ ! -f $T/stand-in.jks ]; then
  keytool -genkeypair -keystore $T/stand-in.jks -storepass changeit -keypass changeit -alias stand-in \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=stand-in \
    -ext SAN=dns:ac.verification.example,dns:nfc.service.example,dns:localhost,ip:127.0.0.1 >/dev/null 2>&1
fi
