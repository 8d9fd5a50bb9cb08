-- 邮件数据库结构，HO与HD相同（scripts/db.sh 应用于两者）

-- 邮件主表
CREATE TABLE IF NOT EXISTS mail (
	mail_id SERIAL PRIMARY KEY,
	sender_id INTEGER,
	sender VARCHAR(200),
	accept VARCHAR(200),
	mail_date TIMESTAMP,
	create_by INTEGER,
	create_date TIMESTAMP,
	last_upd INTEGER,
	last_upd_date TIMESTAMP,
	status INTEGER,
	title VARCHAR(500),
	mail_text TEXT
);

-- 通讯录（status为0表示离职）
CREATE TABLE IF NOT EXISTS addr_book (
	user_id INTEGER PRIMARY KEY,
	mail_addr VARCHAR(200),
	status INTEGER NOT NULL
);

-- 邮件收件人
CREATE TABLE IF NOT EXISTS mail_to (
	mail_to_id SERIAL PRIMARY KEY,
	mail_id INTEGER,
	user_id INTEGER,
	mail_addr VARCHAR(200),
	status INTEGER,
	remark VARCHAR(200),
	to_type INTEGER,
	sum_count INTEGER
);
