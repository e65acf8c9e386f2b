#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs' classes on the class path (Maven puts no AAR
# there), links the app's and the AARs' resources with Debian's aapt into target/umobile.ap_,
# generates the libraries' R classes, and tells Robolectric where the apk and manifest are.
set -euo pipefail
t=target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=() pkgs=(com.google.android.gms.common com.google.android.gms.base)
for aar in "$t"/aar/*.aar; do
    d="$t/aar-x/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    out="$t/classes"
    [[ "$aar" =~ /(monitor|espresso-idling-resource)- ]] && out="$t/test-classes"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$out"
    if [ -d "$d/res" ]; then
        # Debian's aapt reads neither <id name=""/> nor android:lStar
        find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" \
    --custom-package androidx.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
    -S src/main/res "${res[@]}" -F "$t/umobile.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/umobile.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=kr.ac.calmetor.umobile2
PROPS
