/*
 * Extends SessionBase with a token string and an installation string, which are set and read
 * through the plain accessors below.
 */
package com.fentelin.ws;

import model.SessionBase;
import model.User;

public class Session extends SessionBase
{
	private String token;
	private User user;
	private String installation;

    public String getInstallation() {
		return installation;
	}

	public String getToken() 
	{
		return token;
	}

	public User getUser() { return null; }

	public void setInstallation(String p_installation)
	{
		installation = p_installation;
	}

	public void setToken(String p_token)
	{
		token = p_token;
	}

	public boolean isValid() { return false; }

	public void setUser(User user) { }
}
