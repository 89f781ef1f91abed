package com.esri.client;

import java.util.Arrays;

/**
 * A very simple container class, describing the user's identity and roles.
 * 
 */
public class UserRoles {

	private String username;
	private String[] roles;

	/**
	 * Get the Username
	 */
	public String getUserName() {
		return this.username;
	}

	/**
	 * Get the roles
	 */
	public String[] getRoles() {
		return this.roles;
	}

	public UserRoles setUserName(String username) {
		this.username = username;
		return this;
	}

	/**
	 * Setters return this so calls can be chained.
	 */
	public UserRoles setRoles(String[] roles) {
		this.roles = roles;
		return this;
	}

	/**
	 * For example "user1[admin, viewer]". Null roles print as "user1null".
	 */
	public String toString() {
		return this.username + Arrays.toString(this.roles);
	}

}
