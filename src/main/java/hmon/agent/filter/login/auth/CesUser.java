/*
 * Presents a caller-supplied attribute map as a regular-type AuthInfo. Both the auth key and the
 * id come from the "ID" entry, and the name comes from "NAME".
 */
package hmon.agent.filter.login.auth;

import java.util.Iterator;
import java.util.Map;

public class CesUser implements AuthInfo {
	private static final long serialVersionUID = -6921184373067251311L;
	
	/**
	 * Held by reference and not copied. Every accessor throws NullPointerException until
	 * setUserInfo supplies a map, and a non-String value under "ID" or "NAME" fails the cast.
	 */
	private Map<String, Object> userInfo;

	public Map<String, Object> getUserInfo() {
		return userInfo;
	}

	public void setUserInfo(Map<String, Object> userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public String getAuthKey() {
		return (String)userInfo.get("ID");
	}
	
	@Override
	public Object get(String key) {
		return userInfo.get(key);
	}

	@Override
	public String getId() {
		return (String)userInfo.get("ID");
	}

	@Override
	public String getName() {
		return (String)userInfo.get("NAME");
	}

	@Override
	public Iterator<String> getKeys() {
		return userInfo.keySet().iterator();
	}

	@Override
	public String getUserType() {
		return AuthInfo.USER_TYPE_REGULAR;
	}

	@Override
	public String toString() {
		return "CesUser [userInfo=" + userInfo + "]";
	}
}
