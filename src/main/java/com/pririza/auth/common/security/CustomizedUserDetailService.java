/*
 * Loads a user and their authorities from relational tables for Spring Security's JDBC user
 * lookup, and attaches one extra GrantedAuth holding roles, org, scopes, catalogs, feature masks
 * and tag criteria. init hands the data source and two custom queries to the JdbcDaoImpl base
 * class, whose lookup later calls addCustomAuthorities with the packed principal string built by
 * the first query. That hook runs a fixed series of setters that share one GrantedAuth; each opens
 * its own connection, runs one query keyed by the user id, and adds an option only when it found
 * something. Any SQLException aborts the whole user load as a RuntimeException.
 */
package com.pririza.auth.common.security;

import com.alibaba.fastjson.JSONArray;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.jdbc.JdbcDaoImpl;
import org.springframework.stereotype.Service;

@Service
public class CustomizedUserDetailService extends JdbcDaoImpl implements UserDetailsService {
    private Logger logger = LoggerFactory.getLogger(CustomizedUserDetailService.class);

    /**
     * The first column becomes the username that the base class stores, so it packs name, id and
     * display name with colons, for example "u1:42:User One"; addCustomAuthorities later splits
     * this string to recover the id. The constant true third column marks every found user as
     * enabled.
     */
    private static final String userBaseInfoQuery = 
        "select concat(user_name, ':', user_id, ':', user_dname), password, true \n" +
        "from auth_user where user_name = ?";

    /**
     * Receives the packed principal, so substring_index keeps only the text before the first colon
     * as user_name. Each author becomes one row "ROLE_<author>:<domain list>", where the left join
     * yields null for a user without domains and COALESCE turns that into '*'; an author with
     * domains 3 and 5 gives "ROLE_X:3,5", one with none gives "ROLE_X:*".
     */
    private static final String securityFiltersQuery = 
        "select t1.user_name, concat(concat('ROLE_', t1.author_name), ':', GROUP_CONCAT(COALESCE(t2.domain_id, '*'))) as role_name \n" +
        "from \n" +
        "  (select a.user_name, d.author_name\n" +
        "   from auth_user a, auth_user_roles b, auth_role_authors c, auth_author d\n" +
        "   where a.user_id = b.user_id and b.role_id = c.role_id and c.author_id = d.author_id\n" +
        "     and a.user_name = substring_index(?, ':', 1)) t1\n" +
        "  left join\n" +
        "  (select a.user_name, c.domain_id\n" +
        "   from auth_user a, auth_user_domains b, auth_domain c\n" +
        "   where a.user_id = b.user_id and b.domain_id = c.domain_id) t2\n" +
        "on t1.user_name = t2.user_name \n" +
        "group by t1.author_name";

    private static final String userRolesQuery = 
        "select c.role_id\n" +
        "from auth_user a, auth_user_roles b, auth_role c\n" +
        "where a.user_id = b.user_id\n" +
        "  and b.role_id = c.role_id\n" +
        "  and a.user_id = ?";

        /**
         * An inner join to auth_org, so a user whose org_id has no matching org row returns
         * nothing here.
         */
        private static final String adminOrgQuery = 
        "select a.org_id, b.org_full_name from auth_user a, auth_org b where a.org_id = b.org_id and a.user_id = ?";

    /**
     * Scopes that belong to the user's own org and whose catalog the user has joined through
     * auth_user_catalogs.
     */
    private static final String adminScopesQuery = "select c.scope_id\n" +
        "from auth_user a, auth_user_catalogs b, auth_scope c\n" +
        "where a.user_id = b.user_id\n" +
        "  and a.org_id = c.org_id\n" +
        "  and b.catalog_id = c.catalog_id\n" +
        "  and a.user_id = ?";

    private static final String adminJoinedCatalogsQuery = "select b.catalog_id\n" +
        "from auth_user a, auth_user_catalogs b\n" +
        "where a.user_id = b.user_id \n" +
        "  and a.user_id = ?";

    /**
     * Orgs reached through data roles assigned directly or through the user's groups; union
     * removes duplicates between the two paths, and both placeholders take the same user id.
     */
    private static final String userGrantedOrgsQuery = "select c.org_id \n" +
        "from auth_user a, auth_data_role_users b, auth_data_role c \n" +
        "where a.user_id = b.user_id \n" +
        "  and b.data_role_id = c.data_role_id \n" +
        "  and a.user_id = ?\n" +
        "union\n" +
        "select distinct d.org_id\n" +
        "from auth_user a, auth_user_group_users b, auth_user_group_data_roles c, auth_data_role d\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.user_group_id = c.user_group_id \n" +
        "  and c.data_role_id = d.data_role_id\n" +
        "  and a.user_id = ?";

    private static final String userGrantedScopesQuery = "select c.scope_id\n" +
        "from auth_user a, auth_data_role_users b, auth_data_role_scopes c\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.data_role_id = c.data_role_id\n" +
        "  and a.user_id = ?\n" +
        "union\n" +
        "select distinct d.scope_id\n" +
        "from auth_user a, auth_user_group_users b, auth_user_group_data_roles c, auth_data_role_scopes d\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.user_group_id = c.user_group_id \n" +
        "  and c.data_role_id = d.data_role_id\n" +
        "  and a.user_id = ?";

    /**
     * For every feature, t2.feature_id is the feature's id when granted and null otherwise, so
     * ifnull(...)/feature_id*bit yields the feature's bit or 0. Rows are grouped by the text
     * before the first comma of feature_full_name and summed; a group whose features have bits 1,
     * 2 and 4, with the first and third granted, sums to 1+0+4 = 5. The union keeps a feature
     * granted by several roles from being counted twice.
     */
    private static final String userGrantedFeaturesQuery = "select featureGroup, sum(bit) \n" +
        "from \n" +
        "(select substring_index(t1.feature_full_name, ',', 1) as featureGroup, ifnull(t2.feature_id, 0) / t1.feature_id * t1.bit as bit\n" +
        "from auth_feature t1 left outer join \n" +
        "(select c.feature_id\n" +
        "from auth_user a, auth_data_role_users b, auth_data_role_feature c\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.data_role_id = c.data_role_id\n" +
        "  and a.user_id = ?\n" +
        " union \n" +
        " select distinct d.feature_id \n" +
        "from auth_user a, auth_user_group_users b, auth_user_group_data_roles c, auth_data_role_feature d\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.user_group_id = c.user_group_id\n" +
        "  and c.data_role_id = d.data_role_id\n" +
        "  and a.user_id = ?) t2\n" +
        "on t1.feature_id = t2.feature_id) t3\n" +
        "group by featureGroup";

    /**
     * Pairs each scope granted through a data role, directly or via a user group, with that role's
     * tag_criteria text, which setCriterias parses as a JSON array of strings.
     */
    private static final String criteriaQuery = "select c.scope_id, d.tag_criteria\n" +
        "from auth_user a, auth_data_role_users b, auth_data_role_scopes c, auth_data_role d\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.data_role_id = c.data_role_id\n" +
        "  and b.data_role_id = d.data_role_id\n" +
        "  and a.user_id = ?\n" +
        "union\n" +
        "select distinct d.scope_id, e.tag_criteria\n" +
        "from auth_user a, auth_user_group_users b, auth_user_group_data_roles c, auth_data_role_scopes d, auth_data_role e\n" +
        "where a.user_id = b.user_id \n" +
        "  and b.user_group_id = c.user_group_id \n" +
        "  and c.data_role_id = d.data_role_id\n" +
        "  and c.data_role_id = e.data_role_id\n" +
        "  and a.user_id = ?";

    /**
     * Injected by Spring and used both by the base class, after init, and directly by every setter
     * below.
     */
    @Autowired
    private DataSource dataSource;
    
    /**
     * Runs after injection, so dataSource is set before it is passed on; it replaces the base
     * class's default user and authority queries with the two defined above.
     */
    @PostConstruct
    public void init() {
        setDataSource(dataSource);
        setUsersByUsernameQuery(userBaseInfoQuery);
        setAuthoritiesByUsernameQuery(securityFiltersQuery);
    }

    /**
     * The id is the second colon-separated field of the packed principal, so "u1:42:User One"
     * yields 42. The GrantedAuth is added to the list first and then filled in place, so the list
     * sees every option the setters add. Each setter only adds its own key, so their relative
     * order does not change the result.
     */
    @Override
    protected void addCustomAuthorities(String userPrincipal, List<GrantedAuthority> authorities) {
        // userPrincipal is defined in the following format: user_name:user_id:user_dname
        Long userId = Long.parseLong(userPrincipal.split(":")[1]);

        GrantedAuth grantedAuth = new GrantedAuth();

        authorities.add(grantedAuth);

        // set user granted roles
        setUserRoleInfo(userId, grantedAuth);

        // set user's org
        setUserOrgInfo(userId, grantedAuth);

        // set admin manage scopes
        setAdminScopeInfo(userId, grantedAuth);

        // set admin joined catalogs
        setAdminJoinedCatalogs(userId, grantedAuth);

        // set user granted scopes
        setUserGrantedScopeInfo(userId, grantedAuth);

        // set user granted orgs
        setUserGrantedOrgsInfo(userId, grantedAuth);

        // set user feature bit
        setFeaturesBit(userId, grantedAuth);

        // set user criteria
        setCriterias(userId, grantedAuth);
    }

    /**
     * Collects the user's role ids; when there are none the GRANTED_ROLEs key is never added, so
     * readers must treat a missing key as an empty grant.
     */
    public void setUserRoleInfo(Long userId, GrantedAuth grantedAuth) {
        List<Long> roles = new LinkedList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(userRolesQuery)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    roles.add(rs.getLong(1));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec userRolesQuery failed.", sqlException);
            // Wrapping in an unchecked exception makes a database failure end the whole authority
            // load instead of returning a partial GrantedAuth.
            throw new RuntimeException("Failed to get user granted roles.", sqlException);
        }
        if (roles.size() > 0) {
            grantedAuth.addOptionValue(GrantedAuth.GRANTED_Roles, roles);
        }
    }

    /**
     * Reads only the first row; when the user has no org, neither USER_ORG nor USER_ORG_FULLNAME
     * is set.
     */
    public void setUserOrgInfo(Long userId, GrantedAuth grantedAuth) { 
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(adminOrgQuery)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery();) {
                if (rs.next()) {
                    grantedAuth.addOptionValue(GrantedAuth.USER_ORG, rs.getLong(1));
                    grantedAuth.addOptionValue(GrantedAuth.USER_ORG_NAME, rs.getString(2));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec adminOrgQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user org.", sqlException);
        }
    }

    /**
     * Collects the scope ids this user administers; the key is left out when the list is empty.
     */
    public void setAdminScopeInfo(Long userId, GrantedAuth grantedAuth) {
        List<Long> adminScopes = new LinkedList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(adminScopesQuery)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    adminScopes.add(rs.getLong(1));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec adminScopesQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user dept.", sqlException);
        }
        if (adminScopes.size() > 0) {
            grantedAuth.addOptionValue(GrantedAuth.ADMIN_SCOPEs, adminScopes);
        }
    }

    /**
     * Both placeholders of the union get the same user id, one for direct data-role grants and one
     * for grants through user groups.
     */
    public void setUserGrantedScopeInfo(Long userId, GrantedAuth grantedAuth) { 
        List<Long> userGrantedScopes = new LinkedList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(userGrantedScopesQuery)) {
            ps.setLong(1, userId);
            ps.setLong(2, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    userGrantedScopes.add(rs.getLong(1));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec adminScopesQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user dept.", sqlException);
        }
        if (userGrantedScopes.size() > 0) {
            grantedAuth.addOptionValue(GrantedAuth.USER_GRANTED_SCOPEs, userGrantedScopes);
        }
    }

    /**
     * Collects org ids from the user's data roles; the list keeps the order the database returns,
     * and the key is omitted when empty.
     */
    public void setUserGrantedOrgsInfo(Long userId, GrantedAuth grantedAuth) { 
        List<Long> userGrantedOrgs = new LinkedList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(userGrantedOrgsQuery)) {
            ps.setLong(1, userId);
            ps.setLong(2, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    userGrantedOrgs.add(rs.getLong(1));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec userGrantedOrgsQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user data role orgs.", sqlException);
        }
        if (userGrantedOrgs.size() > 0) {
            grantedAuth.addOptionValue(GrantedAuth.USER_GRANTED_ORGs, userGrantedOrgs);
        }
    }

    /**
     * Maps each feature group name to its summed bit mask, read as an int; a user with no granted
     * feature in a group still gets that group with value 0, because every feature row takes part
     * in the sum.
     */
    public void setFeaturesBit(Long userId, GrantedAuth grantedAuth) {
        Map<String, Integer> featuresBit = new HashMap<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(userGrantedFeaturesQuery)) {
            ps.setLong(1, userId);
            ps.setLong(2, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    featuresBit.put(rs.getString(1), rs.getInt(2));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec userGrantedOrgsQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user data role orgs.", sqlException);
        }
        if (!featuresBit.isEmpty()) {
            grantedAuth.addOptionValue(GrantedAuth.FEATUREs_BIT, featuresBit);
        }
    }

    /**
     * Collects the catalog ids the user has joined, the same link that adminScopesQuery uses to
     * limit admin scopes.
     */
    public void setAdminJoinedCatalogs(Long userId, GrantedAuth grantedAuth) { 
        List<Long> joinedCatalogs = new LinkedList<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(adminJoinedCatalogsQuery)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    joinedCatalogs.add(rs.getLong(1));
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec userGrantedOrgsQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user data role orgs.", sqlException);
        }
        if (joinedCatalogs.size() > 0) {
            grantedAuth.addOptionValue(GrantedAuth.ADMIN_JOINED_CATALOGs, joinedCatalogs);
        }
    }

    /**
     * Builds a map from scope id to the set of tag strings allowed there, merging rows from
     * several data roles that grant the same scope into one set.
     */
    public void setCriterias(Long userId, GrantedAuth grantedAuth) { 
        Map<Long, Set<String>> criterias = new HashMap<>();
        Set<Long> unparsedScopes = new HashSet<>();
        try (Connection conn = dataSource.getConnection();
             PreparedStatement ps = conn.prepareStatement(criteriaQuery)) {
            ps.setLong(1, userId);
            ps.setLong(2, userId);
            try (ResultSet rs = ps.executeQuery();) {
                while (rs.next()) {
                    Long scopeId = rs.getLong(1);
                    String tagsJson = rs.getString(2);
                    // The entry is created before the empty check below, so a scope whose only
                    // rows have no criteria is still present and later receives "*".
                    Set<String> criteria = criterias.get(scopeId);
                    if (criteria == null) {
                        criteria = new HashSet<>();
                        criterias.put(scopeId, criteria);
                    }
                    if (tagsJson == null || tagsJson.length() == 0) {
                        continue;
                    }
                    try {
                        // A value that does not parse as a JSON array is logged and skipped; the
                        // scope keeps any tags from its other rows, and never gets "*".
                        List<String> tags = JSONArray.parseArray(tagsJson, String.class);
                        criteria.addAll(tags);
                    } catch (Exception parseException) {
                        logger.error("Error occured when parsing [" + tagsJson + "].");
                        unparsedScopes.add(scopeId);
                    }
                }
            }
        } catch (SQLException sqlException) {
            logger.error("Exec userGrantedOrgsQuery failed.", sqlException);
            throw new RuntimeException("Failed to get user data role orgs.", sqlException);
        }
        // scopes without any tag criteria match everything
        for (Long scopeId : criterias.keySet()) {
            // Example: scope 7 seen only with null criteria ends as {"*"}, while scope 8 seen with
            // ["a"] and ["b"] ends as {"a","b"}.
            Set<String> criteria = criterias.get(scopeId);
            if (criteria.size() == 0 && !unparsedScopes.contains(scopeId)) {
                criteria.add("*");
            }
        }
        // The key is added only when at least one granted scope was found.
        if (!criterias.isEmpty()) {
            grantedAuth.addOptionValue(GrantedAuth.CRITERIAs, criterias);
        }
    }
}
