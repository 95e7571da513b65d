-- Seed of the Blackboard stand-in's database BBLEARN (a plain model of its own, not Blackboard's schema).
CREATE SCHEMA dbo;
CREATE TABLE dbo.users (pk1 INT PRIMARY KEY, user_id VARCHAR(50), email VARCHAR(100), firstname VARCHAR(50),
    lastname VARCHAR(50), department VARCHAR(50), city VARCHAR(50), country VARCHAR(50), locale VARCHAR(20),
    portal_role VARCHAR(50));
CREATE TABLE dbo.portal_roles (role_id VARCHAR(50) PRIMARY KEY, role_name VARCHAR(100));
CREATE TABLE dbo.user_roles (user_pk1 INT, role_id VARCHAR(50));
CREATE TABLE dbo.system_roles (user_pk1 INT, system_role VARCHAR(50));
CREATE TABLE dbo.course_users (course_pk1 INT, user_pk1 INT, role VARCHAR(1));
CREATE TABLE dbo.nodes (pk1 INT PRIMARY KEY, parent_pk1 INT, name VARCHAR(100));
CREATE TABLE dbo.node_links (node_pk1 INT, object_type VARCHAR(10), object_pk1 INT);

INSERT INTO dbo.portal_roles VALUES ('STUDENT', 'Student'), ('STAFF', 'Staff'), ('ALUMNI', 'Alumni');
INSERT INTO dbo.users VALUES
    (1, 'alice', 'alice@example.edu', 'Alice', 'Smith', 'Physics', 'Oslo', 'NO', 'en_US', 'STUDENT'),
    (2, 'bob', 'bob@example.edu', 'Bob', 'Berg', 'History', 'Bergen', 'NO', 'nb_NO', 'STUDENT');
INSERT INTO dbo.user_roles VALUES (1, 'STAFF'), (1, 'ALUMNI');
INSERT INTO dbo.system_roles VALUES (1, 'COURSE_CREATOR'), (1, 'SUPPORT');
INSERT INTO dbo.course_users VALUES (12, 1, 'P'), (13, 1, 'S');
INSERT INTO dbo.nodes VALUES (100, NULL, 'University'), (101, 100, 'Science');
INSERT INTO dbo.node_links VALUES (101, 'User', 1), (100, 'Course', 13);
