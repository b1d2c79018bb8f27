#!/usr/bin/env bash
# The example: builds the mod, starts the loopback stand-ins of Ollama (port 11434, the mod's default address) and of
# the donation feed (port 18080, serving stubs/donations.tsv), then the game host, which reads one action per line.
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=runtime >&2
cp="target/classes:$(cat target/classpath.txt)"
java -cp "$cp" standin.OllamaStandin 11434 >&2 & ollama=$!
java -cp "$cp" standin.DonationFeedStandin stubs/donations.tsv 18080 >&2 & feed=$!
trap 'kill $ollama $feed 2>/dev/null' EXIT
sleep 1
java -cp "$cp" -Dtelmelio.run="${TELMELIO_RUN:-run}" -Dtelmelio.donationFeed=http://127.0.0.1:18080/ "$@" net.minecraft.client.main.Main
