#!/usr/bin/env bash
# Does what the Android build would do for Robolectric: puts the classes of the AARs that Maven
# copied into target/aars on the class path, merges their resources with the app's into one
# resource package with Debian's aapt, writes the R classes of the app and of each library, and
# points Robolectric at that package and the manifest. Also makes the TLS key of the Gmail stand-in.
set -euo pipefail
target=$1
password=$2
root=$(cd "$(dirname "$0")/.." && pwd)
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/classes" "$target/test-classes/com/android/tools"

res=(-S "$root/src/main/res")
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    unzip -qo "$aar" -d "$dir"
    case $name in
        androidx.test*) classes="$target/test-classes" ;;
        *) classes="$target/classes" ;;
    esac
    unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$classes"
    if [ -s "$dir/R.txt" ] && [ "$classes" = "$target/classes" ]; then
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.sytenor.cannedresponsesforgmail
PROPS

[ -f "$target/stub-tls.p12" ] || keytool -genkeypair -alias gmail -keyalg RSA -keysize 2048 \
    -dname CN=gmail.googleapis.com -ext SAN=dns:gmail.googleapis.com -validity 3650 \
    -storetype PKCS12 -keystore "$target/stub-tls.p12" -storepass "$password" -keypass "$password"
