#!/usr/bin/env bash
# Creates the given databases (by default tmp and tms) on 127.0.0.1 afresh and loads the schema and
# the sample data into each.
set -e
cd "$(dirname "$0")"
[ $# -gt 0 ] || set -- tmp tms
export PGOPTIONS='--client-min-messages=warning'
for db in "$@"; do
    psql -h 127.0.0.1 -U postgres -q -v ON_ERROR_STOP=1 -c "DROP DATABASE IF EXISTS $db" -c "CREATE DATABASE $db"
    psql -h 127.0.0.1 -U postgres -q -v ON_ERROR_STOP=1 -d "$db" -f schema.sql -f data.sql
done
