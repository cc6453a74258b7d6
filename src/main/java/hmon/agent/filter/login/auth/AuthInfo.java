/*
 * Read-only view of an authenticated user: auth key, id, name, any keyed attribute, and one of the
 * two user-type constants.
 */
package hmon.agent.filter.login.auth;

import java.util.Iterator;

public interface AuthInfo {
	public String USER_TYPE_REGULAR = "REGULAR";
	public String USER_TYPE_PARTNER = "PARTNER";
	
	public String getAuthKey();
	
	public String getId();

	public String getName();

	public Object get(String key);

	public Iterator<String> getKeys();

	public String getUserType();
}
