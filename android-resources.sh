#!/usr/bin/env bash
# Run by pom.xml in generate-sources. Maven puts no AAR on a class path, so this unpacks each one,
# puts its classes under target/classes (main) or target/test-classes (test), and has Debian's aapt
# make R for the app and for every library package, and target/resources.ap_ for Robolectric.
# Arguments: the main AARs, the test AARs (each a list split by spaces).
set -euo pipefail
res=(-S src/main/res)
packages=()

unpack() { # an AAR, the folder for its classes
    local dir=target/aar${1%.aar}
    mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
    if [ "$2" = target/classes ] && [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
}

for aar in $1; do unpack "$aar" target/classes; done
for aar in $2; do unpack "$aar" target/test-classes; done

mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    -F target/resources.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
