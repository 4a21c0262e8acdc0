CREATE TABLE cloud (
	cloud_id integer PRIMARY KEY,
	cloud_name varchar(255) NOT NULL,
	thread_size integer DEFAULT 0
);

-- One row per device of a user marked deleted; a user with no device has one row with device_uuid NULL.
CREATE TABLE deleted_user (
	cloud_id integer NOT NULL REFERENCES cloud (cloud_id),
	user_name varchar(255) NOT NULL,
	device_uuid varchar(255)
);
