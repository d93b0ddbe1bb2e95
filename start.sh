#!/usr/bin/env bash
# Starts the game in the MicroEmulator window on a 240x320 screen, with the properties of app.jad.
# The score server stand-in starts beside it, on the port that XPlayerURL in app.jad names.
# Without a display it runs under Xvfb (Debian's xvfb package, installed when missing).
set -e
cd "$(dirname "$0")"
mvn -q -B -DskipTests compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:stubs:$(cat target/classpath.txt)"
PORT=$(sed -n 's|^XPlayerURL: http://localhost:\([0-9]*\).*|\1|p' app.jad)
java -cp target/classes ScoreServer "$PORT" &
trap 'kill $! 2>/dev/null' EXIT
RUN=()
if [ -z "$DISPLAY" ]; then
    command -v xvfb-run >/dev/null || { apt-get update -q && apt-get install -y -q xvfb; }
    RUN=(xvfb-run -a -s "-screen 0 1024x768x24")
fi
"${RUN[@]}" java -cp "$CP" org.microemu.app.Main --rms file --appclassloader system \
    --resizableDevice 240 320 --device device/phone.xml GloftAPOAL --propertiesjad "$PWD/app.jad"
