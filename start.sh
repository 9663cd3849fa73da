#!/usr/bin/env bash
# Starts RCO Móvil as Android would, with Robolectric as the host, against the stand-in backend.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/test.classpath -Dmdep.includeScope=test
CP="target/test-classes:target/classes:$(cat target/test.classpath)"

java -cp "$CP" backend.BackendKt > target/backend.log 2>&1 &
BACKEND=$!
trap 'kill $BACKEND 2>/dev/null' EXIT
until grep -q '^PORT=' target/backend.log; do sleep 0.2; done
PORT=$(sed -n 's/^PORT=//p' target/backend.log)
echo "Backend: http://127.0.0.1:$PORT"

java -Drobolectric.usePreinstrumentedJars=false \
  -Drcomovil.url.rco="http://127.0.0.1:$PORT/rco/api" \
  -Drcomovil.url.facturacion="http://127.0.0.1:$PORT/facturacion/api" \
  -Drcomovil.url.facturacion.beta="http://127.0.0.1:$PORT/facturacion-beta/api" \
  -cp "$CP" org.junit.runner.JUnitCore host.AppLauncher > target/app.log 2>&1 || { cat target/app.log; exit 1; }
grep -E '^(Activity|Fragment|Screen): ' target/app.log
