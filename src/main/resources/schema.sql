-- The naming service's database, its user (as in ns.ini [db]) and its tables: mysql < schema.sql, as root.
CREATE DATABASE IF NOT EXISTS ns;
CREATE USER IF NOT EXISTS 'ns'@'localhost' IDENTIFIED BY 'ns';
GRANT ALL PRIVILEGES ON ns.* TO 'ns'@'localhost';
USE ns;

CREATE TABLE IF NOT EXISTS node (
	id INT NOT NULL AUTO_INCREMENT,
	name VARCHAR(255) NOT NULL,
	ip VARCHAR(64) NOT NULL,
	port INT NOT NULL,
	version VARCHAR(255) NULL,
	path VARCHAR(1024) NULL,
	balance_strategy INT NOT NULL,
	status INT NOT NULL,
	create_time DATETIME NOT NULL,
	last_op_time DATETIME NOT NULL,
	force_stop INT NOT NULL DEFAULT 0,
	last_success_time DATETIME NOT NULL,
	backup INT NOT NULL DEFAULT 0,
	start_time DATETIME NOT NULL,
	PRIMARY KEY (id),
	UNIQUE KEY name_ip_port (name, ip, port)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS backup_lock (
	token VARCHAR(250) NOT NULL,
	lock_time DATETIME NOT NULL
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
