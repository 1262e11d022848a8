/*
 * Holds a user's privilege data as a single Spring Security authority. Values are stored under the
 * string keys defined as constants, and getAuthority reports a fixed name that GrantedAuthHelper
 * uses to find this object among the current authentication's authorities.
 */
package com.pririza.auth.common.security;

import java.util.HashMap;
import java.util.Map;

import org.springframework.security.core.GrantedAuthority;

/** data-object to validate common privileges of user, like:
 * 
 * GRANTED_ROLEs
 * USER_ORG
 * USER_ORG_FULLNAME
 * USER_GRANTED_ORGs
 * USER_GRANTED_SCOPEs
 * ADMIN_JOINED_CATALOGs
 * ADMIN_SCOPEs
 * FEATUREs_BIT
 * CRITERIAs
 *
 * */
public class GrantedAuth implements GrantedAuthority {
	

	public static final String GRANTED_Roles = "GRANTED_ROLEs";		
	public static final String USER_ORG = "USER_ORG";		
	public static final String USER_ORG_NAME = "USER_ORG_FULLNAME";		
	public static final String USER_GRANTED_ORGs = "USER_GRANTED_ORGs";		
	public static final String USER_GRANTED_SCOPEs = "USER_GRANTED_SCOPEs";	
	public static final String ADMIN_JOINED_CATALOGs = "ADMIN_JOINED_CATALOGs";	
	public static final String ADMIN_SCOPEs = "ADMIN_SCOPEs";	
	
	public static final String FEATUREs_BIT = "FEATUREs_BIT";	
	public static final String CRITERIAs = "CRITERIAs";	
	
	/**
	 * Values differ in type from key to key and nothing checks them on insert, so readers must
	 * cast to whatever the writer stored.
	 */
	private Map<String , Object> options = new HashMap<>();
	
	/**
	 * Package-private, so only code in this package can fill the options; a second put under the
	 * same key replaces the earlier value.
	 */
	void addOptionValue(String option, Object value) {
		options.put(option, value);
	}

	public Object getOptionValue(String option) {
		return options.get(option);
	}
	
	@Override	
	public String getAuthority() {
		return "GrantedAuth";
	}
	
	
}
