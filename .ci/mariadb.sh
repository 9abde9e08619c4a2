#!/bin/bash
# Installs (Debian packages) and starts a local MariaDB for 001_dortetor, creates the database and
# user named in the app's webapt.ini and loads schema.sql + seed.sql into an empty database.
# Idempotent; run as root (CI) or with sudo (developer).
#
#   .ci/mariadb.sh          install if missing, start if not running, create db/user, load if empty
#   .ci/mariadb.sh --reset  same, but drop and reload the database first
#
# webapt.ini: the app reads "$CATALINA_HOME\webapt.ini" (AppOptions; with CATALINA_HOME unset the
# file is "null\webapt.ini" in the JVM's working directory). This script uses WEBAPT_INI if given,
# else that name inside 001_dortetor (the working directory of the module's tests and jetty:run).
# An existing file keeps its settings; a missing one (or one still holding the placeholder
# password) is written with DB_NAME/DB_USER/DB_PASSWORD (defaults dortetor1/dortetor/dortetor).
set -e
root=$(cd "$(dirname "$0")/.." && pwd)
sql=$root/001_dortetor/src/main/resources/db
if [ -n "$WEBAPT_INI" ]; then ini=$WEBAPT_INI
elif [ -n "$CATALINA_HOME" ]; then ini="$CATALINA_HOME\\webapt.ini"
else ini="$root/001_dortetor/null\\webapt.ini"; fi

if ! command -v mariadbd >/dev/null; then
  apt-get update -q
  DEBIAN_FRONTEND=noninteractive apt-get install -y -q mariadb-server mariadb-client
fi

# Server settings the SQL needs: mixed-case table names, pre-5.7 GROUP BY, cp1251 text.
cnf=/etc/mysql/mariadb.conf.d/90-dortetor.cnf
if [ ! -f $cnf ]; then
  cat > $cnf <<'EOF'
[mysqld]
lower_case_table_names = 1
sql_mode = NO_ENGINE_SUBSTITUTION
character-set-server = cp1251
collation-server = cp1251_general_ci
max_connections = 500
EOF
  if mariadb -e 'select 1' >/dev/null 2>&1; then mariadb-admin shutdown; sleep 1; fi
fi

if ! mariadb -e 'select 1' >/dev/null 2>&1; then
  mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
  (mysqld_safe >/dev/null 2>&1 &)
  for i in $(seq 60); do mariadb -e 'select 1' >/dev/null 2>&1 && break; sleep 1; done
  mariadb -e 'select 1' >/dev/null
fi

prop() { sed -n "s/^$1=//p" "$ini" 2>/dev/null | tr -d '\r'; }
if [ ! -f "$ini" ] || [ "$(prop DBPassword)" = "<DB_PASSWORD>" ]; then
  printf 'DBHost=localhost\nDBName=%s\nDBUser=%s\nDBPassword=%s\nSQLDataPackFolder=\n' \
    "${DB_NAME:-dortetor1}" "${DB_USER:-dortetor}" "${DB_PASSWORD:-dortetor}" > "$ini"
fi
db=$(prop DBName); user=$(prop DBUser); pwd=$(prop DBPassword)

[ "$1" = --reset ] && mariadb -e "DROP DATABASE IF EXISTS \`$db\`"
mariadb -e "CREATE DATABASE IF NOT EXISTS \`$db\` DEFAULT CHARACTER SET cp1251"
for h in localhost 127.0.0.1 ::1; do
  mariadb -e "CREATE USER IF NOT EXISTS '$user'@'$h' IDENTIFIED BY '$pwd'; GRANT ALL ON \`$db\`.* TO '$user'@'$h'"
done
if [ -z "$(mariadb -N -e "SHOW TABLES FROM \`$db\` LIKE 'article'")" ]; then
  mariadb --default-character-set=utf8mb4 "$db" < "$sql/schema.sql"
  mariadb --default-character-set=utf8mb4 "$db" < "$sql/seed.sql"
fi
echo "MariaDB ready: database $db, user $user, settings in $ini"
