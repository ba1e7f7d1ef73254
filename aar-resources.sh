#!/usr/bin/env bash
# Build step run by Maven after the AARs are copied to target/aars: puts each AAR's classes into
# target/classes, then runs Debian's aapt once over the app's resources and the AARs', giving
# target/resources.ap_ and the libraries' R classes. The checked-in R.java stays the app's R.
set -euo pipefail
cd "$(dirname "$0")"
out=target/aar; gen=target/generated-sources/aapt
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" target/classes
resources=(); packages=()
for aar in target/aars/*.aar; do
    dir=$out/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt 1 reads ids only as <item type="id" .../>.
        find "$dir/res" -path '*values*' -name '*.xml' \
            -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_ \
    -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
rm -rf "$gen/com/cytefen"
javac -nowarn -d target/classes $(find "$gen" -name R.java)
