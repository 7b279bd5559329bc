#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aars that copy-dependencies put in
# target/aars (classes into target/classes) and target/test-aars (classes into
# target/test-classes), then makes R for the app and each aar's package, and the resource package
# target/astellme.ap_ that Robolectric loads, with Debian's aapt.
set -e
cd "$(dirname "$0")"
out=target
rm -rf $out/aar
mkdir -p $out/aar $out/classes $out/test-classes $out/generated-sources/r
res=()
packages=()
for aar in $out/aars/*.aar $out/test-aars/*.aar; do
    dir=$out/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case "$aar" in
        $out/test-aars/*) classes=$out/test-classes ;;
        *) classes=$out/classes ;;
    esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ $classes = $out/test-classes ] && continue
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"/AndroidManifest.xml))
    if [ -d "$dir"/res ]; then
        # aapt 1 knows no <id> tag in values; the same id as an item it takes.
        [ -f "$dir"/res/values/values.xml ] && sed -i 's/<id name=/<item type="id" name=/' "$dir"/res/values/values.xml
        res+=(-S "$dir"/res)
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $out/generated-sources/r \
    -F $out/astellme.ap_ --extra-packages "$(IFS=:; echo "${packages[*]}")"
