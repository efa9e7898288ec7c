#!/bin/bash
# Stand-in for the board: makes a pseudo-terminal pair with socat, links the program's end as a
# serial port (root is needed under /dev) and runs the bootloader stand-in BoardStandIn.java on
# the other end; socat stops when the stand-in ends.
# Uso: stubs/board.sh [release (1)] [checksum|nochecksum (checksum)] [porta (/dev/ttyUSB9)]
release=${1:-1}
checksum=${2:-checksum}
porta=${3:-/dev/ttyUSB9}
estremo=$(mktemp -u /tmp/scheda.XXXXXX)

socat pty,raw,echo=0,link="$porta" pty,raw,echo=0,link="$estremo" &
socat_pid=$!
trap 'kill $socat_pid' EXIT
while [ ! -e "$porta" ] || [ ! -e "$estremo" ]; do sleep 0.1; done
java "$(dirname "$0")/BoardStandIn.java" "$estremo" "$release" "$checksum"
