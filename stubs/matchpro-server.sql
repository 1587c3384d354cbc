-- Tables of the stand-in matchpro server (stubs/server/MatchproServer.java), loaded by stubs/start-mariadb.
USE matchpro;

CREATE TABLE IF NOT EXISTS users (
    username VARCHAR(64) PRIMARY KEY,
    password VARCHAR(255),
    gen VARCHAR(16),
    email VARCHAR(255),
    intro TEXT,
    fakename VARCHAR(64),
    phone VARCHAR(32),
    birth VARCHAR(32)
);

CREATE TABLE IF NOT EXISTS remarks (
    remark_id INT AUTO_INCREMENT PRIMARY KEY,
    post_id INT NOT NULL,
    content TEXT,
    username VARCHAR(64),
    time DATETIME
);

CREATE TABLE IF NOT EXISTS uploads (
    upload_id INT AUTO_INCREMENT PRIMARY KEY,
    username VARCHAR(64),
    filenames TEXT,
    date VARCHAR(8)
);
