#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the androidx aars that maven-dependency-plugin
# copied to target/aar/<scope>, puts their classes.jar on the class path (target/classes, or
# target/test-classes for test-scope aars), then runs aapt (v1) once to make R.java and the resource
# apk that Robolectric loads (target/sticky.ap_).
set -euo pipefail
cd "$(dirname "$0")"
target=target
res_args=()
packages=()
rm -rf "$target/aar-unpacked"
for scope_dir in "$target"/aar/*/; do
    scope=$(basename "$scope_dir")
    classes="$target/classes"
    [ "$scope" = test ] && classes="$target/test-classes"
    mkdir -p "$classes"
    for aar in "$scope_dir"*.aar; do
        [ -f "$aar" ] || continue
        dir="$target/aar-unpacked/$(basename "$aar" .aar)"
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
        # preference's resources need AppCompat and are not used; test aars bring no app resources.
        case "$(basename "$aar")" in preference-*) continue ;; esac
        [ "$scope" = test ] && continue
        if [ -d "$dir/res" ]; then
            # aapt v1 rejects <id name="x"/> in values files.
            find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
            res_args+=(-S "$dir/res")
            packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/sticky.ap_"
