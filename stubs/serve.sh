#!/usr/bin/env bash
# Prepares the stand-in update server's folder and starts the server (see README).
# Usage: bash stubs/serve.sh [FOLDER]   (after mvn package; default folder: target/stub-site)
# It listens on port 443, where the built-in mirror names point through stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
site=${1:-target/stub-site}
host=https://files.launcher.example
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

mkdir -p "$site"
javac -nowarn --release 8 -cp target/classes -d "$work" stubs/launcher/net/minecraft/launcher/Launcher.java
jar cf "$site/sklauncher-fx.jar" -C "$work" net
xz -kfc "$site/sklauncher-fx.jar" > "$site/sklauncher-fx.jar.xz"

version=21.0.12
for jar in target/openjfx/javafx-*-$version-*.jar; do
    name=$(basename "$jar")
    module=${name%%-$version-*}
    mkdir -p "$site/maven/org/openjfx/$module/$version"
    cp "$jar" "$site/maven/org/openjfx/$module/$version/"
done

sha1() { sha1sum "$1" | cut -d' ' -f1; }
cat > "$site/servers.json" <<JSON
{"servers": {"main": "$host/config.json"}}
JSON
cat > "$site/config.json" <<JSON
{
  "format": 2,
  "version": "$(sed -n 's/.*Version.parse("\([^"+]*\).*/\1/p' src/main/java/pl/dorrania/bootstrap/BootstrapConstants.java)",
  "files": {
    "sklauncher-fx.jar": {
      "downloads": {
        "raw": {"path": "/sklauncher-fx.jar", "sha1": "$(sha1 "$site/sklauncher-fx.jar")"},
        "lzma": {"path": "/sklauncher-fx.jar.xz", "sha1": "$(sha1 "$site/sklauncher-fx.jar.xz")"}
      }
    }
  },
  "javafx": {"maven": "$host/maven/", "version": "$version", "modules": ["base", "graphics", "controls"]}
}
JSON
exec java stubs/server/stub/StubServer.java "$site" 443 target/stub-tls
