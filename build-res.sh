#!/usr/bin/env bash
# Called by the pom (generate-sources) with the AAR dependencies: unpacks their classes into
# target/classes and builds the resources with aapt into target/app.ap_, plus the libraries' R
# classes. The committed com.meldavia.admin.R stays the app's R.
set -euo pipefail
rm -rf target/aar target/gen
mkdir -p target/aar target/gen target/classes
res=() packages=()
for aar in "$@"; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes -x 'META-INF/*'
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id> tag and no android:lStar (framework-res is API 29).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's/<id /<item type="id" /g' -e '/<attr name="android:lStar"\/>/d' {} +
    res+=(-S "$dir/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/app.ap_ -J target/gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# androidx.core reads ColorStateListItem_android_lStar on API 31+.
sed -i 's/\(public static final int \)ColorStateListItem_lStar = \([0-9]*\);/&\n        \1ColorStateListItem_android_lStar = \2;/' \
  target/gen/androidx/core/R.java
find target/gen -name R.java -not -path 'target/gen/com/*' | xargs javac -nowarn -d target/classes
