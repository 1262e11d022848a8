#!/usr/bin/env bash
# Starts (`start`) or stops (`stop`) a throwaway MariaDB server for the tests and the example:
# a temporary data dir, listening on localhost only, with the database and user that the
# settings DB_URL, DB_USER and DB_PASSWORD default to.
set -euo pipefail
export PATH="$PATH:/usr/sbin"
dir=${DB_DIR:-/tmp/security-mariadb}
port=${DB_PORT:-3307}
case "${1:-start}" in
start)
	command -v mariadbd >/dev/null || { apt-get update -qq && apt-get install -y -qq mariadb-server >/dev/null; }
	bash "$0" stop >/dev/null
	rm -rf "$dir" && mkdir -p "$dir"
	mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$dir/data" >/dev/null
	mariadbd --no-defaults --user="$(id -un)" --datadir="$dir/data" --socket="$dir/sock" \
		--pid-file="$dir/pid" --log-error="$dir/error.log" --port="$port" --bind-address=localhost >>"$dir/error.log" 2>&1 &
	for _ in $(seq 60); do
		mariadb-admin --no-defaults -S "$dir/sock" -uroot ping >/dev/null 2>&1 && break
		sleep 1
	done
	mariadb --no-defaults -S "$dir/sock" -uroot -e "create database security;
		create user security@localhost identified by 'security';
		grant all on security.* to security@localhost;"
	echo "MariaDB started on localhost:$port ($dir)"
	;;
stop)
	if [ -f "$dir/pid" ]; then
		kill "$(cat "$dir/pid")" 2>/dev/null || rm -f "$dir/pid"
		while [ -f "$dir/pid" ]; do sleep 1; done
	fi
	echo "MariaDB stopped"
	;;
esac
