#!/usr/bin/env bash
# Android's part of the Maven build (generate-sources), run from the project's root with java.home as $1:
# unpacks each AAR that copy-dependencies put in target/aars (classes into target/classes, res/ kept),
# makes R and the resource package target/tvrelay.ap_ with Debian's aapt, and builds the tunnel device's
# stand-in library target/native/libwg-go.so from stubs/wg-go.c.
set -euo pipefail
t=target
mkdir -p $t/classes $t/generated-sources/r $t/native
res=() packages=()
for aar in $t/aars/*.aar; do
    dir=$t/aar/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d $t/classes
    if [ -n "$(find "$dir/res" -type f 2>/dev/null)" ]; then
        # This aapt takes ids only as <item type="id" .../>.
        find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J $t/generated-sources/r -F $t/tvrelay.ap_
gcc -shared -fPIC -I"$1/include" -I"$1/include/linux" stubs/wg-go.c -o $t/native/libwg-go.so
