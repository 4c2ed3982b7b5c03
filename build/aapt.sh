#!/usr/bin/env bash
# Runs Debian's aapt (v1) over the app's resources and those of every unpacked AAR (target/aars/*):
#  - target/generated-sources/r : R.java for the app package, and for every AAR with an R.txt an R.java in
#                                 the AAR's package holding the symbols of its R.txt with the app's final ids
#  - target/resources.ap_       : compiled resources + binary manifest, read by Robolectric (binary mode)
# usage: aapt.sh <project basedir> <build dir> <framework-res.apk>
set -euo pipefail
export LC_ALL=C                      # deterministic glob order
base=$1 build=$2 fw=$3
command -v aapt >/dev/null || { echo "aapt not found: run 'apt-get install -y aapt android-framework-res'" >&2; exit 1; }
[ -f "$fw" ] || { echo "$fw not found: run 'apt-get install -y android-framework-res'" >&2; exit 1; }

# Make AAR resources (written for aapt2) acceptable to aapt v1, in place (idempotent):
#  - <id name="x"/> is unknown to aapt v1: write <item type="id" name="x"/>
#  - a declare-styleable may not give a format to an android: attr (constraintlayout 2.x does): drop it
#  - aapt v1 wants an id declared (@+id) at its first use; material 1.4 layouts refer forward with @id/
sanitize() {
  { grep -rlZE --include='*.xml' '<id name=|<attr [^>]*name="android:[^"]*"[^>]* format=|<attr format="[^"]*" name="android:' \
      "$1"/values* 2>/dev/null || true; } | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e 's#<id name="([^"]*)">[[:space:]]*</id>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  { grep -rlZ --include='*.xml' '"@id/' "$1" --exclude-dir='values*' 2>/dev/null || true; } \
    | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}

res=(-S "$base/src/main/res")        # app resources first: they win over the libraries'
declare -A rtxt                      # package -> R.txt files of the AARs in it (their code refers to <package>.R)
for aar in "$build"/aars/*/; do
  aar=${aar%/}
  if [ -d "$aar/res" ]; then sanitize "$aar/res"; res+=(-S "$aar/res"); fi
  if [ -s "$aar/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n1)
    rtxt[$pkg]+="$aar/R.txt"$'\n'
  fi
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

out="$build/generated-sources/r"
rm -rf "$out" "$build/aapt"; mkdir -p "$out" "$build/aapt"
(set -x; aapt package -f -m --auto-add-overlay --no-version-vectors --extra-packages com.torviren:com.solronex.sharedlibrary \
  -M "$base/src/main/AndroidManifest.xml" -I "$fw" "${res[@]}" "${assets[@]}" \
  -J "$out" --output-text-symbols "$build/aapt" -F "$build/resources.ap_")

# library R classes: the names the libraries' R.txt list, with the values aapt gave the app (target/aapt/R.txt)
for pkg in "${!rtxt[@]}"; do
  [ -f "$out/${pkg//.//}/R.java" ] && continue      # the app's own package
  mkdir -p "$out/${pkg//.//}"
  mapfile -t txts <<< "${rtxt[$pkg]%$'\n'}"
  awk -v pkg="$pkg" '
    NR == FNR { v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v); val[$2 " " $3] = v; next }
    (($2 " " $3) in val) && !seen[$2 " " $3]++ {
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " val[$2 " " $3] ";\n"
    }
    END {
      print "package " pkg ";\n\npublic final class R {"
      for (t in body) printf "  public static final class %s {\n%s  }\n", t, body[t]
      print "}"
    }' "$build/aapt/R.txt" "${txts[@]}" > "$out/${pkg//.//}/R.java"
done
echo "aapt: $(( ${#res[@]} / 2 )) res dirs, R classes for ${#rtxt[@]} library packages"
