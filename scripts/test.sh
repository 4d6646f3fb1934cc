#!/usr/bin/env bash
# Builds the stand-in server and the plugin, and runs all tests: YAML, SQLite, and MySQL storage on a
# MariaDB server on this machine, installed from Debian's packages when missing and started here.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! command -v mariadbd >/dev/null 2>&1; then
    apt-get update
    apt-get install -y mariadb-server
fi
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start
fi
# The database and user that the MySQL storage test names in its config.yml.
mariadb -e "CREATE DATABASE IF NOT EXISTS tags_test;
    CREATE USER IF NOT EXISTS 'tags'@'localhost' IDENTIFIED BY 'tags-test';
    GRANT ALL PRIVILEGES ON tags_test.* TO 'tags'@'localhost';"

mvn -B -q -f stubs/pom.xml install
mvn -B verify
