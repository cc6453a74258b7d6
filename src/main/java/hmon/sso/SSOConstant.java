/*
 * Shared key names for the SSO agent, implicitly public static final as interface fields;
 * IncidentTokenService matches LOGIN_TOKEN_KEY against request cookie names.
 */
package hmon.sso;

public interface SSOConstant {
	static final String LOGIN_TOKEN_KEY = "LOGIN_TOKEN";
	static final String TEMPORARY_LOGIN_TOKEN_KEY = "TEMPORARY_LOGIN_TOKEN";
	static final String AUTH_KEY = "AUTH_KEY";
	static final String AUTH_INFO = "AUTH_INFO";
	static final String SYSTEM_ID_KEY = "systemId";
	static final String REQUESTED_URI_KEY = "loginRequestedUri";
	static final String LOGIN_RES_ADDRESS_KEY = "loginResAddress";

}
