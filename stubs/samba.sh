#!/bin/bash
# Stand-in for the SMB side of Azure Files, for local runs and tests: Samba from Debian serving
# FOLDER/SHARE for each SHARE on 127.0.0.1:445, user ACCOUNT with the key as password, files
# written as root (as the REST stand-in writes them). Config and state live in FOLDER/../.samba-NAME.
# Installs samba when missing; running it again adds shares and reloads.
# Run as root: stubs/samba.sh FOLDER ACCOUNT KEY SHARE...
set -euo pipefail

if [ $# -lt 4 ]; then
    echo "usage: $0 FOLDER ACCOUNT KEY SHARE..." >&2
    exit 2
fi
if [ "$(id -u)" != 0 ]; then
    echo "$0: must run as root" >&2
    exit 1
fi

mkdir -p "$1"
FOLDER=$(cd "$1" && pwd)
ACCOUNT=$2
KEY=$3
shift 3
STATE=$(dirname "$FOLDER")/.samba-$(basename "$FOLDER")
CONF=$STATE/smb.conf
export PATH=$PATH:/usr/sbin:/sbin

if ! command -v smbd >/dev/null || ! command -v smbpasswd >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends samba samba-common-bin
    # where the package starts its own smbd (on all addresses), stop it: it would hold port 445
    if [ -s /run/samba/smbd.pid ]; then
        kill "$(cat /run/samba/smbd.pid)" 2>/dev/null || true
        sleep 1
    fi
fi

mkdir -p "$STATE"/{run,lock,state,cache,private,ncalrpc,binddns}
chmod 700 "$STATE/private"
touch "$STATE/shares"
for share in "$@"; do
    mkdir -p "$FOLDER/$share"
    grep -qxF "$share" "$STATE/shares" || echo "$share" >> "$STATE/shares"
done

# The client authenticates with domain AZURE: as the netbios name it is the local SAM domain.
{
    cat <<EOF
[global]
    netbios name = AZURE
    workgroup = AZURE
    server role = standalone server
    interfaces = 127.0.0.1
    bind interfaces only = yes
    smb ports = 445
    disable netbios = yes
    pid directory = $STATE/run
    lock directory = $STATE/lock
    state directory = $STATE/state
    cache directory = $STATE/cache
    private dir = $STATE/private
    ncalrpc dir = $STATE/ncalrpc
    binddns dir = $STATE/binddns
    passdb backend = tdbsam:$STATE/private/passdb.tdb
    log file = $STATE/log.%m
    max log size = 1000
    map to guest = never
    load printers = no
    printing = bsd
    printcap name = /dev/null
    disable spoolss = yes
EOF
    while read -r share; do
        cat <<EOF

[$share]
    path = $FOLDER/$share
    read only = no
    valid users = $ACCOUNT
    force user = root
    force group = root
EOF
    done < "$STATE/shares"
} > "$CONF"

id -u "$ACCOUNT" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$ACCOUNT"
printf '%s\n%s\n' "$KEY" "$KEY" | smbpasswd -c "$CONF" -s -a "$ACCOUNT" >/dev/null

PID=$(cat "$STATE"/run/smbd*.pid 2>/dev/null || true)
if [ -n "$PID" ] && kill -0 "$PID" 2>/dev/null; then
    smbcontrol -s "$CONF" "$PID" reload-config
else
    smbd -D -s "$CONF"
fi

for _ in $(seq 50); do
    if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null; then
        echo "Samba stand-in on 127.0.0.1:445, shares [$(paste -sd' ' "$STATE/shares")] of $FOLDER, user $ACCOUNT, state $STATE"
        exit 0
    fi
    sleep 0.2
done
echo "$0: smbd is not listening on 127.0.0.1:445, see $STATE/log.smbd" >&2
exit 1
