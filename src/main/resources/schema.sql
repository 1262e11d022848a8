-- Tables and columns that CustomizedUserDetailService reads, for MariaDB.
create table if not exists auth_org (org_id bigint primary key, org_full_name varchar(255));
create table if not exists auth_user (user_id bigint primary key, user_name varchar(100) not null unique,
	user_dname varchar(255) not null, password varchar(255) not null, org_id bigint);
create table if not exists auth_role (role_id bigint primary key);
create table if not exists auth_user_roles (user_id bigint, role_id bigint, primary key (user_id, role_id));
create table if not exists auth_author (author_id bigint primary key, author_name varchar(100) not null);
create table if not exists auth_role_authors (role_id bigint, author_id bigint, primary key (role_id, author_id));
create table if not exists auth_domain (domain_id bigint primary key);
create table if not exists auth_user_domains (user_id bigint, domain_id bigint, primary key (user_id, domain_id));
create table if not exists auth_user_catalogs (user_id bigint, catalog_id bigint, primary key (user_id, catalog_id));
create table if not exists auth_scope (scope_id bigint primary key, org_id bigint, catalog_id bigint);
create table if not exists auth_data_role (data_role_id bigint primary key, org_id bigint, tag_criteria text);
create table if not exists auth_data_role_users (user_id bigint, data_role_id bigint, primary key (user_id, data_role_id));
create table if not exists auth_data_role_scopes (data_role_id bigint, scope_id bigint, primary key (data_role_id, scope_id));
create table if not exists auth_user_group_users (user_id bigint, user_group_id bigint, primary key (user_id, user_group_id));
create table if not exists auth_user_group_data_roles (user_group_id bigint, data_role_id bigint,
	primary key (user_group_id, data_role_id));
create table if not exists auth_feature (feature_id bigint primary key, feature_full_name varchar(255) not null, bit int not null);
create table if not exists auth_data_role_feature (data_role_id bigint, feature_id bigint, primary key (data_role_id, feature_id));
