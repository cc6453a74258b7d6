/*
 * Presents a caller-supplied attribute map as a partner-type AuthInfo. The auth key and the id
 * both read the "ID" entry, and the name reads "NAME".
 */
package hmon.agent.filter.login.auth;

import java.util.Iterator;
import java.util.Map;

public class PartnerUser implements AuthInfo{
	/**
	 * Kept by reference; every accessor depends on it and throws NullPointerException until
	 * setUserInfo gives it a map.
	 */
	private Map<String, Object> userInfo;

	public Map<String, Object> getUserInfo() {
		return this.userInfo;
	}

	public void setUserInfo(Map<String, Object> userInfo) {
		this.userInfo = userInfo;
	}

	@Override
	public String getAuthKey() {
		return (String) userInfo.get("ID");
	}

	@Override
	public String getId() {
		return (String) userInfo.get("ID");
	}

	@Override
	public String getName() {
		return (String) userInfo.get("NAME");
	}

	@Override
	public Object get(String key) {
		return userInfo.get(key);
	}

	@Override
	public Iterator<String> getKeys() {
		return userInfo.keySet().iterator();
	}

	@Override
	public String getUserType() {
		return AuthInfo.USER_TYPE_PARTNER;
	}

	@Override
	public String toString() {
		return "PartnerUser [userInfo=" + userInfo + "]";
	}
}
