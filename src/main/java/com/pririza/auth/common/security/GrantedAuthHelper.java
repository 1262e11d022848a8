/*
 * Reads privilege values for the user of the current thread's security context. Each getter takes
 * the current authentication's authorities, picks the first whose authority string contains
 * "GrantedAuth", and casts it to GrantedAuth. It then returns the option under one key, or null
 * when either the authority or the option is absent. getDataPrivileges merges the criteria map
 * with the admin scopes, and getGrantedAuth returns the whole object. Every method dereferences
 * the authentication, so one must be set in the context before any call.
 */
package com.pririza.auth.common.security;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;

public class GrantedAuthHelper {

	public static List<Long> getGrantedRoles(){

		// findFirst picks the first match in the authorities' iteration order, and orElse(null)
		// turns an absent match into the null check below.
		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.GRANTED_Roles);
		if(granted == null) {
			return null;
		}else {
			// Unchecked cast: a stored value of another element type is not detected here, only
			// later when an element is read as Long.
			return (List<Long>) granted;
		}
	}

	public static Long getUserOrg(){

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.USER_ORG);
		if(granted == null) {
			return null;
		}else {
			// Unlike the list casts, this cast is checked at once and throws ClassCastException if
			// USER_ORG holds something other than a Long.
			return (Long) granted;
		}
	}

	public static String getUserOrgName(){

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.USER_ORG_NAME);
		if(granted == null) {
			return null;
		}else {
			return (String) granted;
		}
	}


	public static List<Long> getJoinedCatalogs(){

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()

				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.ADMIN_JOINED_CATALOGs);
		if(granted == null) {
			return null;
		}else {
			return (List<Long>) granted;
		}
	}

	public static List<Long> getAdminScopes(){

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.ADMIN_SCOPEs);
		if(granted == null) {
			return null;
		}else {
			return (List<Long>) granted;
		}
	}

	public static List<Long> getUserGrantedScopes(){

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.USER_GRANTED_SCOPEs);
		if(granted == null) {
			return null;
		}else {
			return (List<Long>) granted;
		}
	}

	public static List<Long> getUserGrantedOrgs(){

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		if(grantedAuthority == null)
			return null;

		Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.USER_GRANTED_ORGs);
		if(granted == null) {
			return null;
		}else {
			return (List<Long>) granted;
		}
	}

	public static Map<Long,Set<String>> getDataPrivileges(){
		
		// A new map is built on each call, so the result is empty rather than null when nothing is
		// granted.
		Map<Long, Set<String>> dataPrivileges= new HashMap<>();

		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().orElse(null);
		// criteria granted to the user
		if(grantedAuthority != null) {
			// putAll copies the entries, but the Set values remain the same objects held in the
			// stored criteria map.
			Object granted = ((GrantedAuth)grantedAuthority).getOptionValue(GrantedAuth.CRITERIAs);
			if(granted != null)
				dataPrivileges.putAll((Map<Long, Set<String>>) granted);
		}


		// admin scopes grant every privilege
		if(getAdminScopes() != null)
			for(Long scope:getAdminScopes())
				dataPrivileges.put(scope, Stream.of("*").collect(Collectors.toSet()));

		// Admin scopes are applied after the criteria, so they override them: with criteria
		// {5:{read}} and admin scopes [5,7], the result is {5:{*},7:{*}}.
		return dataPrivileges;

	}
	

	public static GrantedAuth getGrantedAuth(){

		// Unlike the other getters, get() throws NoSuchElementException when no matching authority
		// exists instead of returning null.
		GrantedAuthority grantedAuthority=SecurityContextHolder.getContext()
				.getAuthentication()
				.getAuthorities()
				.stream()
				.filter(auth -> auth.getAuthority().contains("GrantedAuth"))
				.findFirst().get();
		
		return (GrantedAuth)grantedAuthority;
	}
	

}
