#!/usr/bin/env bash
# Brings up the local PostgreSQL that src/main/resources/db.properties names:
# a private cluster run as user postgres on loopback, its login user, the HO and HD
# databases and the schema in both. Safe to run again. "scripts/db.sh stop" stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
props=src/main/resources/db.properties
prop() { sed -n "s/^$1=//p" "$props"; }
port=$(prop ho.url | sed -E 's#.*:([0-9]+)/.*#\1#')
data=${MAIL_PGDATA:-/tmp/gnif-mail-pgdata}

find_bin() { dirname "$(readlink -f "$( (command -v initdb || ls /usr/lib/postgresql/*/bin/initdb) 2>/dev/null | head -n 1)")"; }
bin=$(find_bin)
if [ "$bin" = . ]; then
	apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
	bin=$(find_bin)
fi
as_pg() { (cd / && runuser -u postgres -- "$@"); }

if [ "${1:-}" = stop ]; then
	as_pg "$bin/pg_ctl" -D "$data" -m fast stop
	exit
fi

if ! as_pg "$bin/pg_ctl" -D "$data" status >/dev/null 2>&1; then
	if [ ! -s "$data/PG_VERSION" ]; then
		mkdir -p "$data" && chown postgres: "$data" && chmod 700 "$data"
		as_pg "$bin/initdb" -D "$data" -U postgres -E UTF8 --locale=C \
			--auth-local=trust --auth-host=scram-sha-256 >/dev/null
	fi
	as_pg "$bin/pg_ctl" -D "$data" -l "$data/server.log" -w \
		-o "-p $port -c listen_addresses=localhost -k $data" start
fi

for env in ho hd; do
	user=$(prop $env.username) password=$(prop $env.password)
	db=$(prop $env.url | sed -E 's#.*/([^/?]+).*#\1#')
	as_pg "$bin/psql" -h "$data" -p "$port" -U postgres -d postgres -q -v ON_ERROR_STOP=1 \
		-v user="$user" -v password="$password" -v db="$db" <<'SQL'
SELECT format('CREATE ROLE %I LOGIN PASSWORD %L', :'user', :'password')
	WHERE NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = :'user') \gexec
SELECT format('CREATE DATABASE %I OWNER %I', :'db', :'user')
	WHERE NOT EXISTS (SELECT 1 FROM pg_database WHERE datname = :'db') \gexec
SQL
	PGPASSWORD=$password PGOPTIONS=--client-min-messages=warning "$bin/psql" -h localhost -p "$port" -U "$user" -d "$db" -q \
		-v ON_ERROR_STOP=1 -f src/main/resources/schema.sql
done
echo "PostgreSQL on localhost:$port, data in $data: databases ready"
