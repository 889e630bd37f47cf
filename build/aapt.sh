#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied, then compiles the resources with Debian's aapt
# into target/resources.ap_ and the R classes of the app and of every AAR package.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
for kind in aar test-aar; do
    for a in "$t/${kind}s"/*.aar; do
        [ -e "$a" ] || continue
        d="$t/$kind/$(basename "$a" .aar)"
        [ -d "$d" ] || (mkdir -p "$d" && cd "$d" && jar xf "$OLDPWD/$a")
    done
done
res=() pkgs=()
for d in "$t"/aar/*/; do
    [ -d "$d/res" ] && res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
done
rm -rf "$t/generated-sources/r" && mkdir -p "$t/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -I /usr/share/android-framework-res/framework-res.apk \
    -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
# The <permission> in the manifest makes aapt write a Manifest.java into every package; the app has its own.
find "$t/generated-sources/r" -name Manifest.java -delete
