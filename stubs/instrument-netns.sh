#!/bin/bash
# Puts the network-instrument stand-in (not a real instrument; see NetworkInstrumentStandIn.java) and its FTP
# server in a network namespace, and the client (the acquisition program or DiscoverInstruments) in a second one,
# joined by a veth pair, so that discovery.Discover, which skips loopback interfaces, can find the stand-in by UDP
# multicast (225.78.84.75:20043). Discover sends on every multicast interface it finds (on this machine that
# would be eth0 too), so the client always runs in its own namespace, whose only interfaces are loopback and its
# end of the pair: all traffic goes to the two addresses of the pair or to loopback, and nowhere else.
#
# usage (as root):
#   stubs/instrument-netns.sh start [FOLDER]   namespaces, veth pair, multicast route, FTP + stand-in (background)
#   stubs/instrument-netns.sh run COMMAND...   runs COMMAND in the client namespace, e.g.
#       stubs/instrument-netns.sh run xvfb-run -a java -jar AcquisitionSystem.jar -c
#       stubs/instrument-netns.sh run java -cp AcquisitionSystem.jar discovery.DiscoverInstruments -xadmin
#   stubs/instrument-netns.sh stop             stops the stand-in, removes the namespaces and the pair
# The client then finds the stand-in at $NS_IP (Discover, Connect > Network Discover; port 9001).
# Settings (environment): NS (instr): the stand-in's namespace; the client's is $NS-pc and the pair is ${NS}0 ($NS-pc
# side, $HOST_IP) / ${NS}1 ($NS side, $NS_IP); give each user of one machine another NS (at most 14 characters).
# HOST_IP (10.254.75.1), NS_IP (10.254.75.2): the pair's /30, private to the two namespaces.

NS=${NS:-instr}
CLIENT_NS=$NS-pc
HOST_IF=${NS}0
NS_IF=${NS}1
HOST_IP=${HOST_IP:-10.254.75.1}
NS_IP=${NS_IP:-10.254.75.2}
GROUP=225.78.84.75
HERE=$(cd "$(dirname "$0")" && pwd)

case "$1" in
start)
	FOLDER=${2:-/tmp/network-instrument}
	set -e
	ip netns add "$NS"
	ip netns add "$CLIENT_NS"
	# The pair is made directly with its ends in the two namespaces
	ip link add "$HOST_IF" netns "$CLIENT_NS" type veth peer name "$NS_IF" netns "$NS"
	for N in "$CLIENT_NS:$HOST_IF:$HOST_IP" "$NS:$NS_IF:$NS_IP"; do
		IFS=: read -r NAME IF IP <<< "$N"
		ip netns exec "$NAME" ip link set lo up
		# IPv4 only on the pair, so that no IPv6 neighbour or router traffic goes anywhere either
		ip netns exec "$NAME" sysctl -qw "net.ipv6.conf.$IF.disable_ipv6=1"
		ip netns exec "$NAME" ip addr add "$IP/30" dev "$IF"
		ip netns exec "$NAME" ip link set "$IF" up
		# Discovery multicast (requests and the stand-in's group) goes over the pair
		ip netns exec "$NAME" ip route add "$GROUP/32" dev "$IF"
	done
	mkdir -p "$FOLDER"
	setsid ip netns exec "$NS" bash "$HERE/network-instrument.sh" "$NS_IP" 9001 "$FOLDER" -discover \
		> "$FOLDER/../instrument-netns.log" 2>&1 < /dev/null &
	echo "Stand-in starting in namespace $NS at $NS_IP, files in $FOLDER, log in $(cd "$FOLDER/.." && pwd)/instrument-netns.log;"
	echo "run the client in namespace $CLIENT_NS ($HOST_IP): $0 run COMMAND..."
	;;
run)
	shift
	exec ip netns exec "$CLIENT_NS" "$@"
	;;
stop)
	# Every process in the two namespaces was started by 'start' or 'run'
	for N in "$NS" "$CLIENT_NS"; do
		PIDS=$(ip netns pids "$N" 2>/dev/null)
		[ -n "$PIDS" ] && kill $PIDS 2>/dev/null
	done
	sleep 1
	for N in "$NS" "$CLIENT_NS"; do
		PIDS=$(ip netns pids "$N" 2>/dev/null)
		[ -n "$PIDS" ] && kill -9 $PIDS 2>/dev/null
		# Deleting a namespace deletes its end of the pair, and with it the other end
		ip netns del "$N" 2>/dev/null
	done
	echo "Namespaces $NS and $CLIENT_NS removed"
	;;
*)
	echo "usage: $0 start [FOLDER] | run COMMAND... | stop"
	exit 1
	;;
esac
