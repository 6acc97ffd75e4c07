#!/usr/bin/env bash
# Runs at Maven's generate-sources: unpacks the AARs that copy-dependencies put in target/aar/{main,test},
# patches the library resources that Debian's aapt (v1) rejects, compiles all resources with aapt into
# target/resources.ap_ and the R classes into target/generated-sources/r, and unzips each AAR's classes
# into target/classes (test-only AARs into target/test-classes).
set -euo pipefail

base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
app_package=com.caltezo.apps.schedulesilentmode
framework=/usr/share/android-framework-res/framework-res.apk
gen="$target/generated-sources/r"
work="$target/aar-unpacked"

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install aapt android-framework-res unzip" >&2; exit 1; }
[ -f "$framework" ] || { echo "$framework is missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes"

res_dirs=()
packages=()

unpack() { # $1 = aar, $2 = folder its classes go to
    local aar=$1 classes=$2 name dir
    name=$(basename "$aar" .aar)
    dir="$work/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
    if [ -d "$dir/libs" ]; then
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
        done
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt v1 does not know aapt2's short forms.
        find "$dir/res" -name '*.xml' -path '*/values*' -exec \
            perl -0pi -e 's/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
                          s/<attr format="[^"]*" name="(android:[^"]+)"\s*\/>/<attr name="$1"\/>/g;
                          s/<attr name="(android:[^"]+)" format="[^"]*"\s*\/>/<attr name="$1"\/>/g' {} +
        find "$dir/res" -name '*.xml' -path '*/layout*' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
        res_dirs+=(-S "$dir/res")
    fi
    if [ -f "$dir/AndroidManifest.xml" ]; then
        packages+=("$(perl -ne 'print $1 if /package="([^"]+)"/' "$dir/AndroidManifest.xml")")
    fi
}

for aar in "$target"/aar/main/*.aar; do
    unpack "$aar" "$target/classes"
done
for aar in "$target"/aar/test/*.aar; do
    [ -f "$target/aar/main/$(basename "$aar")" ] || unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay --min-sdk-version 21 \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_dirs[@]}" \
    -I "$framework" -J "$gen" -F "$target/resources.ap_"

# The app's R keeps its constants; its nested classes are opened so that each library's R can extend them
# (the libraries' bytecode reads e.g. androidx.appcompat.R$styleable; the JVM finds the field in the superclass).
app_r="$gen/${app_package//.//}/R.java"
perl -pi -e 's/public static final class/public static class/' "$app_r"
nested=$(perl -ne 'print "$1\n" if /public static class (\w+)/' "$app_r")
for pkg in $(printf '%s\n' "${packages[@]}" | sort -u); do
    [ "$pkg" = "$app_package" ] && continue
    mkdir -p "$gen/${pkg//.//}"
    {
        echo "package $pkg;"
        echo "public final class R {"
        for n in $nested; do
            echo "    public static class $n extends $app_package.R.$n {}"
        done
        echo "}"
    } > "$gen/${pkg//.//}/R.java"
done
