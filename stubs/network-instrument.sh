#!/bin/bash
# Starts the network-instrument stand-in (stubs/NetworkInstrumentStandIn.java, a stand-in for the network
# current profiler, not the real instrument) and a real FTP server, Debian's python3-pyftpdlib, over the folder
# where the stand-in keeps its recordings and logs (user "ftp" with an empty password, port 21 as the client's
# FTPTransfer always uses; binding 21 needs root).
#
# usage: stubs/network-instrument.sh [ADDRESS [PORT [FOLDER [stand-in options, e.g. -discover]]]]
#   defaults: 127.0.0.1 9001 /tmp/network-instrument
# Runs until interrupted (Ctrl-C or SIGTERM), then stops both servers.
# Attach with Connect > Network Instrument, Address 127.0.0.1 (the attach menu always uses port 9001).

ADDRESS=${1:-127.0.0.1}
PORT=${2:-9001}
FOLDER=${3:-/tmp/network-instrument}
shift 3 2>/dev/null || shift $#
HERE=$(cd "$(dirname "$0")" && pwd)
PYTHON=/usr/bin/python3
[ -x $PYTHON ] || PYTHON=python3
mkdir -p "$FOLDER"

# `python3 -m pyftpdlib` only offers user "anonymous" (or a user with a non-empty password), so the server is
# started through pyftpdlib's own classes with the one account the client logs in with.
$PYTHON - "$ADDRESS" "$FOLDER" <<'EOF' &
import sys
from pyftpdlib.authorizers import DummyAuthorizer
from pyftpdlib.handlers import FTPHandler
from pyftpdlib.servers import FTPServer
authorizer = DummyAuthorizer()
authorizer.add_user("ftp", "", sys.argv[2], perm="elradfmwMT")
FTPHandler.authorizer = authorizer
FTPServer((sys.argv[1], 21), FTPHandler).serve_forever()
EOF
FTP_PID=$!

java "$HERE/NetworkInstrumentStandIn.java" -address "$ADDRESS" -port "$PORT" -ftpdir "$FOLDER" "$@" &
JAVA_PID=$!

trap 'kill $JAVA_PID $FTP_PID 2>/dev/null' EXIT INT TERM
wait $JAVA_PID
