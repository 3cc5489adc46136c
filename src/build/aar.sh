#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies left in target/aar,
# puts their classes in target/classes (test-scope ones in target/test-classes) and makes R with
# Debian's aapt for the app and for every library package.
set -euo pipefail
framework=/usr/share/android-framework-res/framework-res.apk
res=()
packages=()
for scope in main test; do
    classes=$PWD/target/classes
    [[ $scope == test ]] && classes=$PWD/target/test-classes
    mkdir -p "$classes"
    for aar in target/aar/$scope/*.aar; do
        [[ -e $aar ]] || continue
        dir=target/aar/unpacked/$(basename "$aar" .aar)
        rm -rf "$dir" && mkdir -p "$dir"
        (cd "$dir" && jar xf "$OLDPWD/$aar")
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [[ -e $jar ]] && (cd "$classes" && jar xf "$OLDPWD/$jar")
        done
        [[ $scope == main ]] || continue
        [[ -d $dir/res ]] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    done
done
mkdir -p target/generated-sources/r
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${res[@]}" --extra-packages "$extra" \
    -J target/generated-sources/r -F target/resources.ap_
