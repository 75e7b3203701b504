#!/usr/bin/env bash
# The start: runs the gateway stand-in on loopback, then the example that connects the app to it.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${GATEWAY_PORT:-2101}
java stubs/gateway/GatewayStandIn.java "$port" stubs/gateway/data &
gateway=$!
trap 'kill $gateway' EXIT
for i in $(seq 100); do
  (exec 3<>/dev/tcp/127.0.0.1/"$port") 2>/dev/null && break
  sleep 0.2
done
GATEWAY_PORT=$port mvn -B test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
