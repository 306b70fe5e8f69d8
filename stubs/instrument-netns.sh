#!/bin/bash
# Puts the network-instrument stand-in (not a real instrument; see NetworkInstrumentStandIn.java) and its FTP
# server in a network namespace joined to this machine by a veth pair, so that discovery.Discover, which skips
# loopback interfaces, can find it by UDP multicast (225.78.84.75:20043). The pair carries a private /30 used
# only between this machine and the namespace: all traffic goes to those two addresses and nowhere else.
#
# usage (as root):
#   stubs/instrument-netns.sh start [FOLDER]   namespace, veth pair, multicast route, FTP + stand-in (background)
#   stubs/instrument-netns.sh stop             stops them and removes the namespace and the pair
# Then: Discover (or Connect > Network Discover) finds the instrument at $NS_IP; attach to it (port 9001).
# Settings (environment): NS (instr), HOST_IF (instr0), NS_IF (instr1), HOST_IP (10.254.75.1), NS_IP (10.254.75.2)
# Discover sends its multicast out of every multicast interface it finds (eth0 too). Where that must not happen,
# as on a sandboxed machine, set CLIENT_NS=name: the host side of the pair then goes into that second namespace
# instead of this machine's, and the client runs there: ip netns exec NAME java ... (stop removes it too).

NS=${NS:-instr}
HOST_IF=${HOST_IF:-instr0}
NS_IF=${NS_IF:-instr1}
HOST_IP=${HOST_IP:-10.254.75.1}
NS_IP=${NS_IP:-10.254.75.2}
GROUP=225.78.84.75
HERE=$(cd "$(dirname "$0")" && pwd)
HOST=""
[ -n "$CLIENT_NS" ] && HOST="ip netns exec $CLIENT_NS"

case "$1" in
start)
	FOLDER=${2:-/tmp/network-instrument}
	set -e
	ip netns add "$NS"
	ip link add "$HOST_IF" type veth peer name "$NS_IF"
	ip link set "$NS_IF" netns "$NS"
	if [ -n "$CLIENT_NS" ]; then
		ip netns add "$CLIENT_NS"
		$HOST ip link set lo up
		ip link set "$HOST_IF" netns "$CLIENT_NS"
	fi
	# IPv4 only on the pair, so that no IPv6 neighbour or router traffic goes anywhere either
	$HOST sysctl -qw "net.ipv6.conf.$HOST_IF.disable_ipv6=1"
	ip netns exec "$NS" sysctl -qw "net.ipv6.conf.$NS_IF.disable_ipv6=1"
	$HOST ip addr add "$HOST_IP/30" dev "$HOST_IF"
	$HOST ip link set "$HOST_IF" up
	# The client's discovery multicast leaves through this veth
	$HOST ip route add "$GROUP/32" dev "$HOST_IF"
	ip netns exec "$NS" ip link set lo up
	ip netns exec "$NS" ip addr add "$NS_IP/30" dev "$NS_IF"
	ip netns exec "$NS" ip link set "$NS_IF" up
	mkdir -p "$FOLDER"
	setsid ip netns exec "$NS" bash "$HERE/network-instrument.sh" "$NS_IP" 9001 "$FOLDER" -discover \
		> "$FOLDER/../instrument-netns.log" 2>&1 < /dev/null &
	echo "Stand-in starting in namespace $NS at $NS_IP (${CLIENT_NS:-this machine}: $HOST_IP on $HOST_IF), files in $FOLDER,"
	echo "log in $(cd "$FOLDER/.." && pwd)/instrument-netns.log"
	;;
stop)
	# Every process in the namespace was started by 'start'
	PIDS=$(ip netns pids "$NS" 2>/dev/null)
	[ -n "$PIDS" ] && kill $PIDS 2>/dev/null
	sleep 1
	PIDS=$(ip netns pids "$NS" 2>/dev/null)
	[ -n "$PIDS" ] && kill -9 $PIDS 2>/dev/null
	ip netns del "$NS" 2>/dev/null
	$HOST ip link del "$HOST_IF" 2>/dev/null
	[ -n "$CLIENT_NS" ] && ip netns del "$CLIENT_NS" 2>/dev/null
	echo "Namespace $NS ${CLIENT_NS:+and $CLIENT_NS }and $HOST_IF removed"
	;;
*)
	echo "usage: $0 start [FOLDER] | stop"
	exit 1
	;;
esac
