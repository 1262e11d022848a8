-- Example data for Example and the tests; replace keeps a second load of it harmless.
replace into auth_org values (1, 'Head Office'), (2, 'Branch');
-- alice: two roles whose authors differ, two domains, org 1, catalogs 5 and 6.
-- bob: an author but no domains, org 9 that has no auth_org row, no catalogs and no data roles.
replace into auth_user values (1, 'alice', 'Alice Admin', '{noop}alice-pw', 1), (2, 'bob', 'Bob Viewer', '{noop}bob-pw', 9);
replace into auth_role values (10), (11), (12);
replace into auth_user_roles values (1, 10), (1, 11), (2, 12);
replace into auth_author values (1, 'ADMIN'), (2, 'AUDIT'), (3, 'VIEW');
replace into auth_role_authors values (10, 1), (11, 2), (12, 3);
replace into auth_domain values (100), (200);
replace into auth_user_domains values (1, 100), (1, 200);
replace into auth_user_catalogs values (1, 5), (1, 6);
-- Only scope 50 is an admin scope of alice: 51's catalog is not joined, 52 belongs to org 2.
replace into auth_scope values (50, 1, 5), (51, 1, 7), (52, 2, 5), (53, 2, 8), (54, 2, 9);
replace into auth_data_role values (20, 1, '["red","blue"]'), (21, 2, '["green"]'), (22, 2, 'not json'), (23, 2, null);
replace into auth_data_role_scopes values (20, 50), (20, 51), (21, 51), (21, 52), (22, 53), (23, 54);
-- Roles 20 and 22 are alice's directly, 21 and 23 through user group 30.
replace into auth_data_role_users values (1, 20), (1, 22);
replace into auth_user_group_users values (1, 30);
replace into auth_user_group_data_roles values (30, 21), (30, 23);
replace into auth_feature values (1, 'report,view', 1), (2, 'report,export', 2), (3, 'report,delete', 4),
	(4, 'user,edit', 1), (5, 'user,lock', 2);
-- Feature 3 is granted directly and through the group.
replace into auth_data_role_feature values (20, 1), (20, 3), (21, 3);
