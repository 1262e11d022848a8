/*
 * Runs the jobs through the real CustomizedUserDetailService that Spring makes from Example's
 * configuration, against the private MariaDB and example-data.sql.
 */
package com.pririza.auth.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * All tests share one Spring context built from Example's configuration and the same seeded rows,
 * so a test that changed those rows would affect every later test.
 */
class CustomizedUserDetailServiceTest {

	static AnnotationConfigApplicationContext context;
	static CustomizedUserDetailService service;

	@BeforeAll
	static void start() {
		context = new AnnotationConfigApplicationContext(Example.class);
		service = context.getBean(CustomizedUserDetailService.class);
	}

	@AfterAll
	static void stop() {
		context.close();
	}

	/**
	 * SecurityContextHolder keeps the authentication per thread by default, so clearing it after
	 * each test stops one test's login from being seen by the GrantedAuthHelper calls of the next.
	 */
	@AfterEach
	void clearContext() {
		SecurityContextHolder.clearContext();
	}

	/**
	 * Picks the first authority that is a GrantedAuth; if there is none, Optional.get throws
	 * NoSuchElementException and the test fails there.
	 */
	static GrantedAuth grantedAuth(UserDetails user) {
		return (GrantedAuth) user.getAuthorities().stream()
				.filter(auth -> auth instanceof GrantedAuth).findFirst().get();
	}

	/**
	 * Copies a returned collection into a HashSet so assertions ignore order and duplicates; a
	 * value that is not a Collection fails with ClassCastException.
	 */
	static Set<Object> set(Object list) {
		return new HashSet<>((Collection<?>) list);
	}

	@Test
	void loadsUserByPackedName() {
		UserDetails user = service.loadUserByUsername("alice");
		// The user name is packed as login, number and display name joined by colons, so the
		// authenticated name differs from the login passed in.
		assertEquals("alice:1:Alice Admin", user.getUsername());
		// The {noop} prefix makes the delegating password encoder compare the stored password as
		// plain text.
		assertEquals("{noop}alice-pw", user.getPassword());
		assertTrue(user.isEnabled());
	}

	@Test
	void givesOneRoleAuthorityPerAuthorWithDomains() {
		Map<String, Set<String>> roles = new HashMap<>();
		for (GrantedAuthority auth : service.loadUserByUsername("alice").getAuthorities()) {
			// Only two-part authorities such as ROLE_ADMIN:100,200 are collected; the GrantedAuth
			// entry, whose authority string has no colon, yields one part and is skipped.
			String[] role = auth.getAuthority().split(":");
			if (role.length == 2) {
				// The text after the colon is a comma list of domains, compared as a set so its
				// order does not matter.
				roles.put(role[0], new HashSet<>(Arrays.asList(role[1].split(","))));
			}
		}
		assertEquals(Map.of("ROLE_ADMIN", Set.of("100", "200"), "ROLE_AUDIT", Set.of("100", "200")), roles);
		// The second user has no domain-restricted role, only the GrantedAuth marker and a role
		// with the wildcard domain.
		assertEquals(Set.of("GrantedAuth", "ROLE_VIEW:*"),
				AuthorityUtils.authorityListToSet(service.loadUserByUsername("bob").getAuthorities()));
	}

	@Test
	void fillsAllEightKindsOfPrivilegeData() {
		GrantedAuth auth = grantedAuth(service.loadUserByUsername("alice"));
		// Ids come back as Long values, so the expected sets use long literals.
		assertEquals(Set.of(10L, 11L), set(auth.getOptionValue(GrantedAuth.GRANTED_Roles)));
		assertEquals(1L, auth.getOptionValue(GrantedAuth.USER_ORG));
		assertEquals("Head Office", auth.getOptionValue(GrantedAuth.USER_ORG_NAME));
		assertEquals(Set.of(5L, 6L), set(auth.getOptionValue(GrantedAuth.ADMIN_JOINED_CATALOGs)));
		// only the scope of the user's own org whose catalog the user joined
		assertEquals(List.of(50L), auth.getOptionValue(GrantedAuth.ADMIN_SCOPEs));
		assertEquals(Set.of(50L, 51L, 52L, 53L, 54L), set(auth.getOptionValue(GrantedAuth.USER_GRANTED_SCOPEs)));
		assertEquals(Set.of(1L, 2L), set(auth.getOptionValue(GrantedAuth.USER_GRANTED_ORGs)));
		// report: bits 1 and 4 granted, 4 directly and through the group yet counted once; user: none
		assertEquals(Map.of("report", 5, "user", 0), auth.getOptionValue(GrantedAuth.FEATUREs_BIT));
		// 51 merges two roles' criteria; 54 (null criteria) gets "*", 53 (criteria not JSON) no tags
		assertEquals(Map.of(50L, Set.of("red", "blue"), 51L, Set.of("red", "blue", "green"),
				52L, Set.of("green"), 53L, Set.of(), 54L, Set.of("*")),
				auth.getOptionValue(GrantedAuth.CRITERIAs));
	}

	@Test
	void authenticatesThroughDaoAuthenticationProvider() {
		DaoAuthenticationProvider provider = context.getBean(DaoAuthenticationProvider.class);
		// The provider loads the user by login, then checks the raw password against the stored
		// {noop} value.
		Authentication authentication = provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-pw"));
		assertTrue(authentication.isAuthenticated());
		assertEquals("alice:1:Alice Admin", authentication.getName());
		assertThrows(BadCredentialsException.class,
				() -> provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "wrong")));
		// Called on the service directly because the provider, by Spring's default, reports an
		// unknown user as BadCredentialsException.
		assertThrows(UsernameNotFoundException.class, () -> service.loadUserByUsername("nobody"));
	}

	@Test
	void helperReadsCurrentUsersPrivileges() {
		// The helper reads the current thread's security context, so the authenticated token must
		// be stored before any getter is called.
		SecurityContextHolder.getContext().setAuthentication(context.getBean(DaoAuthenticationProvider.class)
				.authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-pw")));
		assertEquals(Set.of(10L, 11L), set(GrantedAuthHelper.getGrantedRoles()));
		assertEquals(1L, GrantedAuthHelper.getUserOrg());
		assertEquals("Head Office", GrantedAuthHelper.getUserOrgName());
		assertEquals(Set.of(5L, 6L), set(GrantedAuthHelper.getJoinedCatalogs()));
		assertEquals(List.of(50L), GrantedAuthHelper.getAdminScopes());
		assertEquals(Set.of(50L, 51L, 52L, 53L, 54L), set(GrantedAuthHelper.getUserGrantedScopes()));
		assertEquals(Set.of(1L, 2L), set(GrantedAuthHelper.getUserGrantedOrgs()));
		// admin scope 50 overrides its criteria with "*"
		assertEquals(Map.of(50L, Set.of("*"), 51L, Set.of("red", "blue", "green"),
				52L, Set.of("green"), 53L, Set.of(), 54L, Set.of("*")), GrantedAuthHelper.getDataPrivileges());
		assertEquals(Map.of("report", 5, "user", 0),
				GrantedAuthHelper.getGrantedAuth().getOptionValue(GrantedAuth.FEATUREs_BIT));
	}

	@Test
	void userWithoutGrantsOrOrgRowHasNoOptionKeys() {
		UserDetails bob = service.loadUserByUsername("bob");
		GrantedAuth auth = grantedAuth(bob);
		for (String key : List.of(GrantedAuth.USER_ORG, GrantedAuth.USER_ORG_NAME, GrantedAuth.ADMIN_JOINED_CATALOGs,
				GrantedAuth.ADMIN_SCOPEs, GrantedAuth.USER_GRANTED_SCOPEs, GrantedAuth.USER_GRANTED_ORGs,
				GrantedAuth.CRITERIAs)) {
			// The key is passed as the failure message so a failing assertion names the option
			// that was present.
			assertNull(auth.getOptionValue(key), key);
		}
		// every feature group takes part, with nothing granted
		assertEquals(Map.of("report", 0, "user", 0), auth.getOptionValue(GrantedAuth.FEATUREs_BIT));
		// The three-argument constructor makes an authenticated token from the loaded UserDetails
		// without a password; the helper needs only its authorities.
		SecurityContextHolder.getContext().setAuthentication(
				new UsernamePasswordAuthenticationToken(bob, null, bob.getAuthorities()));
		assertNull(GrantedAuthHelper.getUserOrg());
		assertNull(GrantedAuthHelper.getUserGrantedScopes());
		// With no criteria the helper returns an empty map, not null.
		assertTrue(GrantedAuthHelper.getDataPrivileges().isEmpty());
	}

	@Test
	void authenticationWithoutGrantedAuth() {
		// The authority list holds no GrantedAuth, which is the case the helper getters must
		// handle.
		SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("x", null,
				AuthorityUtils.createAuthorityList("ROLE_X:*")));
		// getGrantedAuth throws NoSuchElementException here, while the other getters return null
		// and getDataPrivileges returns an empty map, so direct callers of getGrantedAuth must
		// expect the exception.
		assertThrows(NoSuchElementException.class, GrantedAuthHelper::getGrantedAuth);
		assertNull(GrantedAuthHelper.getGrantedRoles());
		assertNull(GrantedAuthHelper.getAdminScopes());
		assertTrue(GrantedAuthHelper.getDataPrivileges().isEmpty());
	}
}
