#!/usr/bin/env bash
# Stand-in game data (the engine's data can't be had): makes a placeholder game-data folder with
# files of the minimum sizes GtaSetupModule checks, and a manifest for it (paths, sizes, SHA-256).
# Usage: bash stubs/make-game-data.sh [folder] [manifest]
set -euo pipefail
cd "$(dirname "$0")/.."
out=${1:-target/game-data}
manifest=${2:-$out.json}
rm -rf "$out"
mkdir -p "$out"
cp src/main/assets/stream.ini "$out/stream.ini"
entries=""
while read -r path bytes; do
  mkdir -p "$out/$(dirname "$path")"
  head -c "$bytes" /dev/zero > "$out/$path"
  sha=$(sha256sum "$out/$path" | cut -d' ' -f1)
  entries+="${entries:+,}{\"path\":\"$path\",\"bytes\":$bytes,\"sha256\":\"$sha\"}"
done <<'LIST'
SAMP/main.scm 65536
SAMP/script.img 100000
SAMP/peds.ide 512
SAMP/vehicles.ide 512
SAMP/gta.dat 128
SAMP/handling.cfg 8192
SAMP/weapon.dat 1024
texdb/gta3/gta3.txt 17
texdb/gta3/gta3.dat 262144
texdb/gta3/gta3.tmb 129
texdb/gta_int/gta_int.txt 17
texdb/gta_int/gta_int.dat 131072
texdb/gta_int/gta_int.tmb 129
texdb/player/player.txt 17
texdb/player/player.dat 131072
texdb/player/player.tmb 129
texdb/samp/samp.txt 17
texdb/samp/samp.dat 16384
texdb/samp/samp.tmb 129
LIST
printf '{"publication":{"revision":"placeholder-1","version":"1.0"},"files":[%s]}\n' "$entries" > "$manifest"
echo "game data: $out, manifest: $manifest"
