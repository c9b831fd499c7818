#!/bin/bash
# Runs ExampleMain, after `mvn -B verify`, with the requests given: service name, then its
# parameter, repeated. All of it runs in a network namespace of its own with only loopback up:
# the provider stand-in of stubs/ on port 20880, a plain HTTP server on 127.0.0.1:8080 serving
# example/, and the example. Their logs go to target/*.log.
set -e
cd "$(dirname "$0")/.."
mvn -B -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt > target/classpath.log 2>&1 || { cat target/classpath.log; exit 1; }
exec unshare -rn bash -c '
ip link set lo up
CP=target/classes:$(cat target/classpath.txt)
OPENS="--add-opens java.base/java.lang=ALL-UNNAMED --add-opens java.base/java.math=ALL-UNNAMED"
java $OPENS -cp "$CP" stubs.provider.ProviderMain 20880 > target/provider.log 2>&1 &
python3 -m http.server 8080 --bind 127.0.0.1 --directory example > target/http.log 2>&1 &
trap "kill %1 %2" EXIT
for port in 20880 8080; do
    for try in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 0.5; done
done
java $OPENS -cp "$CP" cn.talreren.gw.example.ExampleMain "$@" 2> target/example.log
' run.sh "$@"
