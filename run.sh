#!/usr/bin/env bash
# Builds the game and starts the MIDlet GloftRF07 in MicroEmulator on the 352x416 phone in device/.
# Without a DISPLAY it starts Xvfb (Debian package xvfb) on :99 and uses that.
# Extra arguments go to MicroEmulator (e.g. a different MIDlet class name comes last).
set -euo pipefail
cd "$(dirname "$0")"

mvn -B -q compile
mvn -B -q dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/runtime.classpath
CP="target/classes:$(cat target/runtime.classpath)"

if [ -z "${DISPLAY:-}" ]; then
    export DISPLAY="${XVFB_DISPLAY:-:99}"
    if [ ! -e "/tmp/.X11-unix/X${DISPLAY#:}" ]; then
        if ! command -v Xvfb >/dev/null 2>&1; then
            apt-get update && apt-get install -y --no-install-recommends xvfb
        fi
        Xvfb "$DISPLAY" -screen 0 800x600x24 -nolisten tcp >target/xvfb.log 2>&1 &
        echo "Xvfb started on $DISPLAY (pid $!)"
        sleep 1
    fi
fi

if [ $# -eq 0 ]; then
    set -- --propertiesjad target/classes/GloftRF07.jad GloftRF07
fi
exec java -cp "$CP" org.microemu.app.Main --device device/device.xml --rms file "$@"
