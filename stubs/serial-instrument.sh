#!/bin/bash
# Stand-in for the serial profiler instrument (not the real thing): creates a socat pty pair whose one end is
# linked as <dir>/COM7 and runs SerialInstrumentStandIn on the other end (<dir>/COM7.dev).
# Usage: stubs/serial-instrument.sh [dir]   (dir: where COM7 goes, default the current directory)
# Then run the program from <dir> with -Dgnu.io.rxtx.SerialPorts=COM7 and connect to COM7.
# Stops on Ctrl-C / SIGTERM (or when either process ends) and removes the links.

HERE=$(cd "$(dirname "$0")" && pwd)
DIR=$(cd "${1:-.}" && pwd) || exit 1

socat -d -d pty,raw,echo=0,link="$DIR/COM7" pty,raw,echo=0,link="$DIR/COM7.dev" &
SOCAT=$!
STANDIN=

stop() {
	trap - INT TERM EXIT
	[ -n "$STANDIN" ] && kill "$STANDIN" 2>/dev/null
	kill "$SOCAT" 2>/dev/null
	wait 2>/dev/null
	rm -f "$DIR/COM7" "$DIR/COM7.dev"
}
trap 'stop; exit 0' INT TERM
trap stop EXIT

for i in $(seq 50); do
	[ -e "$DIR/COM7" ] && [ -e "$DIR/COM7.dev" ] && break
	kill -0 "$SOCAT" 2>/dev/null || { echo "socat failed" >&2; exit 1; }
	sleep 0.1
done

java "$HERE/SerialInstrumentStandIn.java" "$DIR/COM7.dev" &
STANDIN=$!
wait -n "$STANDIN" "$SOCAT"
