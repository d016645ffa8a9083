#!/usr/bin/env bash
# 准备 CSIDB：启动本机 MariaDB（缺则安装），载入表结构，让 TestDB 的连接设置（root 与其密码，TCP 到 localhost）成立
set -e
cd "$(dirname "$0")"
if [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
if ! mysqladmin ping >/dev/null 2>&1; then
    mkdir -p /run/mysqld && chown mysql:mysql /run/mysqld
    start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd
    for i in $(seq 30); do mysqladmin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb < CSIDB.sql
# root 经套接字照旧登录；经 TCP 用 TestDB 所写的密码
mariadb <<'SQL'
ALTER USER root@localhost IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<DB_PASSWORD>');
ALTER USER IF EXISTS root@'127.0.0.1' IDENTIFIED VIA unix_socket OR mysql_native_password USING PASSWORD('<DB_PASSWORD>');
SQL
