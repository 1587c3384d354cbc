CREATE DATABASE IF NOT EXISTS matchpro;
USE matchpro;

CREATE TABLE IF NOT EXISTS posts (
    post_id INT AUTO_INCREMENT PRIMARY KEY,
    title VARCHAR(255),
    content TEXT,
    img_num INT NOT NULL DEFAULT 0,
    username VARCHAR(64),
    img_urls TEXT NOT NULL,
    time DATETIME,
    like_num INT NOT NULL DEFAULT 0
);
