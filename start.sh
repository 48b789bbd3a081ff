#!/usr/bin/env bash
# Starts the program as a user runs it: builds it, starts the replacement navigation server, the
# Bluetooth emulator with the stand-in GPS receiver, and MicroEmulator with MainMidlet (under Xvfb
# when there is no display). The MIDlet properties (server address, GPS source) come from
# stubs/navigator.jad. Ctrl-C stops everything.
# Usage: bash start.sh [port]      (the server's port, 8080 by default)
set -euo pipefail
cd "$(dirname "$0")"
PORT="${1:-8080}"

mvn -q -B compile dependency:build-classpath -Dmdep.includeScope=runtime -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"

pids=()
# Stops them in the reverse order of their start, each ended before the next: the GPS receiver
# stand-in then releases its device while BlueCove's emulator server still runs (with that server
# gone, BlueCove's shutdown in the stand-in waits 7 s).
trap 'for ((i=${#pids[@]}-1; i>=0; i--)); do kill "${pids[i]}" 2>/dev/null && wait "${pids[i]}" 2>/dev/null || true; done' EXIT

java -cp target/classes navserver.NavServer "$PORT" stubs/navserver/navdata.txt &
pids+=($!)
java -Dbluecove.emulator.properties=stubs/bluecove.emulator.properties -cp "$CP" com.intel.bluetooth.emu.EmuServer &
pids+=($!)
sleep 2
java -Dbluecove.stack=emulator -Dbluecove.deviceAddress=0B10000000A1 -cp "$CP" standin.gps.BluetoothGpsReceiver &
pids+=($!)

if [ -z "${DISPLAY:-}" ]; then
  Xvfb :7 -screen 0 1024x768x24 &
  pids+=($!)
  export DISPLAY=:7
  sleep 1
fi

sed "s#^Service-URL: .*#Service-URL: http://127.0.0.1:$PORT/nav#" stubs/navigator.jad > target/navigator.jad
java -Dbluecove.stack=emulator -cp "stubs/device:$CP" org.microemu.app.Main \
  --device org/microemu/device/default/softkeys.xml --usesystemclassloader --propertiesjad target/navigator.jad com.webraska.nav.midlet.MainMidlet &
pids+=($!)
wait $!
