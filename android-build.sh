#!/usr/bin/env bash
# Faz aqui o que o Gradle faria num build Android (chamado pelo Maven em generate-sources):
# classes dos AARs no class path, recursos e R pelo aapt do Debian, e o test_config.properties do Robolectric.
set -euo pipefail
T=target
rm -rf $T/aar-x $T/assets $T/generated-sources/aapt
mkdir -p $T/aar-x $T/assets $T/generated-sources/aapt $T/classes $T/test-classes/com/android/tools
res=() pacotes=()

# Descompacta o AAR $1 e põe classes.jar e libs/*.jar dele em $2.
extrair() {
  local d=$T/aar-x/$(basename "$1" .aar)
  unzip -qo "$1" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
  # module-info faria o javac tratar target/classes como módulo
  find "$2" -name module-info.class -delete
  AAR=$d
}

for a in $T/aar/main/*.aar; do
  extrair "$a" $T/classes
  pacotes+=("$(grep -o 'package="[^"]*"' "$AAR/AndroidManifest.xml" | cut -d'"' -f2)")
  if [ -d "$AAR/assets" ]; then cp -r "$AAR/assets/." $T/assets/; fi
  if [ -d "$AAR/res" ]; then
    # o aapt v1 não lê o atalho <id name=".."/> do aapt2, nem android:lStar (ausente do framework-res da API 29)
    find "$AAR/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)" ?/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$AAR/res")
  fi
done
for a in $T/aar/test/*.aar; do
  if [ ! -f "$T/aar/main/$(basename "$a")" ]; then extrair "$a" $T/test-classes; fi
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/aapt \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F $T/resources.ap_
# o R.java do app é o do repositório (src/main/java), com os ids fixados em res/values/public.xml
rm $T/generated-sources/aapt/br/com/lanrovio/checklist/R.java
sed -i -E 's#^( *)public static( final)? int ColorStateListItem_lStar *= *([0-9]+);#&\n\1public static\2 int ColorStateListItem_android_lStar = \3;#' \
  $T/generated-sources/aapt/androidx/core/R.java

cat > $T/test-classes/com/android/tools/test_config.properties <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=br.com.lanrovio.checklist
FIM
