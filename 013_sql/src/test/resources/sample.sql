-- Users and groups of the SQL tests (test data), loaded after schema.sql.
INSERT INTO SDS_USERS VALUES (1,'alice','{PLAIN}secret','Alice Example','alice@example.test'),
  (2,'bob','{PLAIN}hunter2','Bob Example',NULL);
INSERT INTO SDS_GROUPS VALUES (10,'admins','Administrators'),(11,'staff','Staff');
INSERT INTO SDS_GROUPMEMBERSHIPS VALUES (1,10),(1,11),(2,11);
