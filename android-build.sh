#!/usr/bin/env bash
# Does for Maven what the Android build tools would: unpacks the classes of every AAR into one
# folder, compiles and links the libraries' and the app's resources with aapt2 into a resource APK,
# and writes the libraries' R classes. The ids in the two committed R.java files are pinned.
# Usage: android-build.sh <target dir>; Maven runs it in the initialize phase.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
app_package=com.garvifen.blocdenotas
committed=(src/main/java/com/garvifen/blocdenotas/R.java src/main/java/androidx/coordinatorlayout/R.java)
classes=$target/aar-classes work=$target/aapt r_out=$target/generated-sources/r
rm -rf "$classes" "$work" "$r_out"
mkdir -p "$classes" "$work" "$r_out"

libraries=() late=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$work/$name
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' 'res/*' R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    fi
    if [ -d "$dir/res" ]; then
        aapt2 compile --dir "$dir/res" -o "$work/$name.zip"
        case $name in
            appcompat-*|material-*) late+=(-R "$work/$name.zip") ;;
            *) libraries+=(-R "$work/$name.zip") ;;
        esac
    fi
done
aapt2 compile --dir src/main/res -o "$work/app.zip"

# "type/name = 0x7f..." for each id of the committed R classes (styleables are not resources).
awk -v pkg=$app_package '
    /static final class/ { type = $5 }
    type != "styleable" && /public static int [A-Za-z_0-9]+ = [0-9]+;/ {
        name = $4; if (type == "style") gsub("_", ".", name)
        sub(";", "", $6); printf "%s:%s/%s = 0x%08x\n", pkg, type, name, $6
    }' "${committed[@]}" | sort -u > "$work/stable-ids.txt"

aapt2 link -o "$target/app-res.apk" -I $framework --manifest src/main/AndroidManifest.xml \
    "${libraries[@]}" "${late[@]}" -R "$work/app.zip" --auto-add-overlay --no-version-vectors \
    --stable-ids "$work/stable-ids.txt" --java "$r_out" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The committed R classes stay; the build fails when one of their ids differs from the table.
aapt2 dump resources "$target/app-res.apk" \
    | awk -v pkg=$app_package '$1 == "resource" { printf "%s:%s = %s\n", pkg, $3, $2 }' \
    | sort > "$work/linked-ids.txt"
differing=$(join -j1 -o 1.1,1.2,2.2 <(sed 's/ = / /' "$work/stable-ids.txt") \
    <(sed 's/ = / /' "$work/linked-ids.txt") | awk '$2 != $3')
if [ -n "$differing" ]; then
    echo "Linked ids differ from the committed R classes (name, committed, linked):" >&2
    echo "$differing" >&2
    exit 1
fi
rm "$r_out"/com/garvifen/blocdenotas/R.java "$r_out"/androidx/coordinatorlayout/R.java
