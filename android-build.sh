#!/usr/bin/env bash
# Puts the classes of each AAR that Maven copied on the class path and makes R.java and the
# resources apk with aapt. Argument: the build directory.
set -euo pipefail
target="$1"
base="$(cd "$(dirname "$0")" && pwd)"
aars="$target/aar"
gen="$target/generated-sources/aapt"
rm -rf "$aars/x" "$aars/t" "$gen" && mkdir -p "$aars/x" "$aars/t" "$gen" "$target/aapt" "$target/classes" "$target/test-classes"

unpack() { # $1: folder of .aar files, $2: class output, $3: where to unpack the AARs
    for aar in "$1"/*.aar; do
        name=$(basename "$aar" .aar)
        if [ "$1" = "$aars/test" ] && [ -e "$aars/main/$name.aar" ]; then continue; fi
        dir="$3/$name"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$aars/main" "$target/classes" "$aars/x"
unpack "$aars/test" "$target/test-classes" "$aars/t"

# Material first, then appcompat, then the rest: with aapt 1 the first -S wins.
res=(-S "$base/src/main/res")
packages=()
for dir in $(ls -d "$aars"/x/material-* "$aars"/x/appcompat-* 2>/dev/null; ls -d "$aars"/x/* | grep -v -e '/material-' -e '/appcompat-'); do
    # The old support-compat that Parse needs defines core's attributes again: its classes keep
    # an R, its resources are left to core.
    if [ -d "$dir/res" ] && [[ "$dir" != */support-compat-* ]]; then res+=(-S "$dir/res"); fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    # Only a library whose own classes read its R gets one.
    if [ -n "$pkg" ] && [ -f "$dir/classes.jar" ] && [ "$(unzip -p "$dir/classes.jar" | grep -ac "${pkg//.//}/R\\$")" != 0 ]; then
        packages+=("$pkg")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -J "$gen" ${extra:+--extra-packages "$extra"} -F "$target/aapt/resources.ap_"
