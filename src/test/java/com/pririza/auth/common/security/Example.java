/*
 * The start: does the host application's part for this library. A Spring context scans the
 * package with one DataSource bean on the private MariaDB (settings DB_URL, DB_USER, DB_PASSWORD),
 * loads schema.sql and example-data.sql, and hands the CustomizedUserDetailService that Spring
 * made to a DaoAuthenticationProvider. main authenticates the example users and prints what
 * GrantedAuthHelper reads back for each.
 */
package com.pririza.auth.common.security;

import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;

/**
 * Component scanning finds CustomizedUserDetailService in this package; this class adds the
 * DataSource and provider beans that the scanned code and main depend on.
 */
@Configuration
@ComponentScan("com.pririza.auth.common.security")
public class Example {

	/**
	 * Lookup order is JVM system property, then environment variable, then fallback; for example
	 * -DDB_USER=x wins over an environment DB_USER.
	 */
	static String setting(String name, String fallback) {
		return System.getProperty(name, System.getenv().getOrDefault(name, fallback));
	}

	@Bean
	public DataSource dataSource() {
		// DriverManagerDataSource opens a new connection for each request rather than keeping a
		// pool.
		DriverManagerDataSource dataSource = new DriverManagerDataSource(
				setting("DB_URL", "jdbc:mariadb://localhost:3307/security"),
				setting("DB_USER", "security"), setting("DB_PASSWORD", "security"));
		// The scripts run every time this bean is created, schema first because the data rows need
		// its tables; a failing statement aborts context startup.
		new ResourceDatabasePopulator(new ClassPathResource("schema.sql"),
				new ClassPathResource("example-data.sql")).execute(dataSource);
		return dataSource;
	}

	@Bean
	public DaoAuthenticationProvider authenticationProvider(CustomizedUserDetailService userDetailService) {
		DaoAuthenticationProvider provider = new DaoAuthenticationProvider();
		provider.setUserDetailsService(userDetailService);
		// The delegating encoder picks its matcher from the {id} prefix of the stored password,
		// such as {noop}.
		provider.setPasswordEncoder(PasswordEncoderFactories.createDelegatingPasswordEncoder());
		return provider;
	}

	public static void main(String[] args) {
		// Try-with-resources closes the context and its beans when main ends, even after an
		// exception.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(Example.class)) {
			DaoAuthenticationProvider provider = context.getBean(DaoAuthenticationProvider.class);
			// show receives the authenticated token whose principal is the loaded UserDetails.
			show(provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "alice-pw")));
			show(provider.authenticate(new UsernamePasswordAuthenticationToken("bob", "bob-pw")));
			try {
				// A wrong password throws BadCredentialsException, which is caught and printed so
				// main continues.
				provider.authenticate(new UsernamePasswordAuthenticationToken("alice", "wrong"));
			} catch (BadCredentialsException e) {
				System.out.println("wrong password: " + e);
			}
			try {
				// Called on the service directly, because the provider would report an unknown
				// user as a bad-credentials failure instead.
				context.getBean(CustomizedUserDetailService.class).loadUserByUsername("nobody");
			} catch (UsernameNotFoundException e) {
				System.out.println("unknown name: " + e);
			}
		}
	}

	static void show(Authentication authentication) {
		// Every GrantedAuthHelper getter reads the current thread's context, so this must come
		// first; the next call replaces it, and it is never cleared.
		SecurityContextHolder.getContext().setAuthentication(authentication);
		System.out.println("name: " + authentication.getName());
		System.out.println("  authorities: " + authentication.getAuthorities().stream()
				.map(GrantedAuthority::getAuthority).collect(Collectors.toList()));
		System.out.println("  roles: " + GrantedAuthHelper.getGrantedRoles());
		System.out.println("  org: " + GrantedAuthHelper.getUserOrg());
		System.out.println("  org name: " + GrantedAuthHelper.getUserOrgName());
		System.out.println("  joined catalogs: " + GrantedAuthHelper.getJoinedCatalogs());
		System.out.println("  admin scopes: " + GrantedAuthHelper.getAdminScopes());
		System.out.println("  granted scopes: " + GrantedAuthHelper.getUserGrantedScopes());
		System.out.println("  granted orgs: " + GrantedAuthHelper.getUserGrantedOrgs());
		System.out.println("  data privileges: " + GrantedAuthHelper.getDataPrivileges());
		// Throws NoSuchElementException if the authentication carries no GrantedAuth.
		GrantedAuth grantedAuth = GrantedAuthHelper.getGrantedAuth();
		System.out.println("  features bit: " + grantedAuth.getOptionValue(GrantedAuth.FEATUREs_BIT));
		// These are the raw stored criteria, without the "*" that getDataPrivileges puts on admin
		// scopes.
		System.out.println("  criteria: " + grantedAuth.getOptionValue(GrantedAuth.CRITERIAs));
	}
}
