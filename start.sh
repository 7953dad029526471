#!/usr/bin/env bash
# README's start: builds quietly, then runs the app under Robolectric (MainApplication, MainActivity) with the console
# (stubs/host/standin/Console.java) reading calls and commands from stdin; `help` lists them.
#   echo 'RNAppManager.getAppVersion' | bash start.sh
set -e
cd "$(dirname "$0")"
mvn -q -B install -DskipTests </dev/null >&2
mvn -q -B org.apache.maven.plugins:maven-dependency-plugin:3.6.1:build-classpath -pl app \
    -Dmdep.outputFile="$PWD/app/target/classpath.txt" </dev/null >&2
exec java -Drobolectric.usePreinstrumentedJars=false \
    -cp "app/target/test-classes:app/target/classes:$(cat app/target/classpath.txt)" standin.Console
