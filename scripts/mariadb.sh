#!/usr/bin/env bash
# Makes the local MariaDB that WEB-INF/eldabex.xml names ready: installs Debian's mariadb-server
# where it is missing, starts it on 127.0.0.1:3306 with lower_case_table_names=1 (or uses the
# server already running there), creates the database and account, and loads the schema.
# Run again, it keeps the data. Needs root (or sudo).
set -euo pipefail
cd "$(dirname "$0")/.."

SUDO=""
[ "$(id -u)" -eq 0 ] || SUDO=sudo

if ! command -v mariadbd >/dev/null 2>&1; then
	$SUDO apt-get update
	$SUDO env DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi

if ! mariadb-admin --protocol=tcp -h 127.0.0.1 -P 3306 -u eldabex -peldabex ping >/dev/null 2>&1 \
	&& ! $SUDO mariadb-admin ping >/dev/null 2>&1; then
	# The given SQL names the terminal table in two letter cases.
	printf '[mysqld]\nbind-address = 127.0.0.1\nport = 3306\nlower_case_table_names = 1\n' \
		| $SUDO tee /etc/mysql/mariadb.conf.d/90-eldabex.cnf >/dev/null
	$SUDO service mariadb start
fi

$SUDO mariadb -u root <<'SQL'
CREATE DATABASE IF NOT EXISTS eldabex CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'eldabex'@'localhost' IDENTIFIED BY 'eldabex';
CREATE USER IF NOT EXISTS 'eldabex'@'127.0.0.1' IDENTIFIED BY 'eldabex';
GRANT ALL ON eldabex.* TO 'eldabex'@'localhost';
GRANT ALL ON eldabex.* TO 'eldabex'@'127.0.0.1';
SQL
mariadb --protocol=tcp -h 127.0.0.1 -P 3306 -u eldabex -peldabex eldabex < src/main/resources/schema.sql
echo "MariaDB ready on 127.0.0.1:3306, database eldabex"
