#!/usr/bin/env bash
# Starts the app as a user would: builds it, starts the central server stand-in
# (stubs/java/stubs/ServidorCentral.java) with the sample data of stubs/datos, and runs the app
# under Robolectric through the screen stand-in (stubs/java/stubs/Conductor.java), which reads
# commands on standard input. PUERTO picks the server's port (8095).
set -e
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test < /dev/null > /dev/null
PUERTO=${PUERTO:-8095}
java -cp target/test-classes stubs.ServidorCentral "$PUERTO" stubs/datos target/recibidos &
SERVIDOR=$!
trap 'kill $SERVIDOR 2>/dev/null' EXIT
sleep 1
java -Drobolectric.usePreinstrumentedJars=false -Drobolectric.logging=stderr -Drobolectric.useRealSpinnerSelection=true -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" \
    org.junit.runner.JUnitCore stubs.Conductor 2>target/conductor.log
