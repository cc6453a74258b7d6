/*
 * Holds the sign-on server's address parts, mobile-app details and server URIs, filled from a
 * string configuration map by init. Host, port and context path are looked up under a
 * profile-specific key first and fall back to the plain key; the app and URI settings are read
 * directly. getAddress builds a base URL from host, port and context path, and the two
 * download-URL getters prefix their stored path with it, so host must be set before any of these
 * three is called.
 */
package hmon.agent.filter.sso.req;

import hmon.agent.filter.config.Initializable;

import java.util.Map;

public class ServerInfo implements Initializable {
	private String host;
	private String port;
	private String contextPath;
	private String appSchemePrefix;
	private String packageName;
	private String androidDownloadUrl;
	private String iosDownloadUrl;
	private String loginReqUri;
	private String loginResUri;
	private String logoutResUri;
	private String tokenVerifyUri;
	private String getAuthInfoUri;

	/**
	 * init never sets these deprecated fields; only their setters do, and toString still prints
	 * them.
	 */
	@Deprecated private String appHeader;
	@Deprecated private String androidVersion;
	@Deprecated private String iosVersion;


	// --------------------------------------------------------
	// getter/setter 메소드
	// --------------------------------------------------------
	public String getHost() {
		return host;
	}
	public String getAddress() {
		StringBuilder sb = new StringBuilder();
		if(!host.startsWith("http://") && !host.startsWith("https://")) {
			sb.append("http://");
		}
		sb.append(host);
		if(port != null && !port.trim().isEmpty() && !"80".equals(port)) {
			sb.append(":" + port);
		}
		if(contextPath != null && !contextPath.trim().isEmpty() && contextPath.trim().length() > 1) {
			sb.append(contextPath);
		}

		return sb.toString();
	}
	public void setHost(String host) {
		this.host = host;
	}
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	public String getContextPath() {
		return contextPath;
	}
	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}
	public String getAppSchemePrefix() {
		return appSchemePrefix;
	}
	public void setAppSchemePrefix(String appSchemePrefix) {
		this.appSchemePrefix = appSchemePrefix;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	@Deprecated
	public String getAppHeader() {
		return appHeader;
	}
	@Deprecated
	public void setAppHeader(String appHeader) {
		this.appHeader = appHeader;
	}
	@Deprecated
	public String getAndroidVersion() {
		return androidVersion;
	}
	@Deprecated
	public void setAndroidVersion(String androidVersion) {
		this.androidVersion = androidVersion;
	}
	@Deprecated
	public String getIosVersion() {
		return iosVersion;
	}
	@Deprecated
	public void setIosVersion(String iosVersion) {
		this.iosVersion = iosVersion;
	}
	public String getAndroidDownloadUrl() {
		// The stored path is joined to the address with no separator, so it should begin with "/";
		// a null path is rendered as the text "null".
		return getAddress() + androidDownloadUrl;
	}
	public void setAndroidDownloadUrl(String androidDownloadUrl) {
		this.androidDownloadUrl = androidDownloadUrl;
	}
	public String getIosDownloadUrl() {
		return getAddress() + iosDownloadUrl;
	}
	public void setIosDownloadUrl(String iosDownloadUrl) {
		this.iosDownloadUrl = iosDownloadUrl;
	}
	public String getLoginReqUri() {
		return loginReqUri;
	}
	public void setLoginReqUri(String loginReqUri) {
		this.loginReqUri = loginReqUri;
	}
	public String getTokenVerifyUri() {
		return tokenVerifyUri;
	}
	public void setTokenVerifyUri(String tokenVerifyUri) {
		this.tokenVerifyUri = tokenVerifyUri;
	}
	public void setGetAuthInfoUri(String getAuthInfoUri) {
		this.getAuthInfoUri = getAuthInfoUri;
	}
	public String getGetAuthInfoUri() {
		return getAuthInfoUri;
	}


	// --------------------------------------------------------
	// Configuration 로딩 메소드
	// --------------------------------------------------------
	/**
	 * 전달받은 설정 값으로 변수를 초기화합니다.<br>
	 */
	@Override
	public void init(Map<String, String> configDatas) {
		// With no profile key, lookups use key + ".null", which normally misses, so the plain keys
		// apply.
		String profile = configDatas.get("hmon.sso.server.profile");

		// 서버 정보 설정
		setHost(getProfileValue(configDatas, "hmon.sso.server.host", profile));
		setPort(getProfileValue(configDatas, "hmon.sso.server.port", profile));
		setContextPath(getProfileValue(configDatas, "hmon.sso.server.contextPath", profile));

		// 앱 정보 설정
		setAppSchemePrefix(configDatas.get("hmon.sso.app.schemePrefix"));
		setPackageName(configDatas.get("hmon.sso.app.packageName"));
		setAndroidDownloadUrl(configDatas.get("hmon.sso.app.android.downloadUrl"));
		setIosDownloadUrl(configDatas.get("hmon.sso.app.ios.downloadUrl"));

		// 통합인증서버 URI 설정
		setLoginReqUri(configDatas.get("hmon.uri.loginReqUri"));
		setLoginResUri(configDatas.get("hmon.uri.loginResUri"));
		setLogoutResUri(configDatas.get("hmon.uri.logoutResUri"));
		setTokenVerifyUri(configDatas.get("hmon.uri.tokenVerifyUri"));
		setGetAuthInfoUri(configDatas.get("hmon.uri.getAuthInfoUri"));
	}

	/**
	 * Example with profile "dev": "hmon.sso.server.host.dev" = " sso-dev " returns "sso-dev". If
	 * that entry is missing or blank, the plain key's value is returned as stored, without
	 * trimming.
	 */
	private String getProfileValue(Map<String, String> configDatas, String key, String profile) {
		String value = configDatas.get(key + "." + profile);
		if(value != null && value.trim().length() > 0) {
			return value.trim();
		} else {
			return configDatas.get(key);
		}
	}


	public String getLoginResUri() {
		return loginResUri;
	}
	public void setLoginResUri(String loginResUri) {
		this.loginResUri = loginResUri;
	}


	public String getLogoutResUri() {
		return logoutResUri;
	}
	public void setLogoutResUri(String logoutResUri) {
		this.logoutResUri = logoutResUri;
	}


	@Override
	public String toString() {
		// Prints the raw stored download paths, not the address-prefixed values the getters
		// return.
		return "ServerInfo [host=" + host + ", port=" + port + ", contextPath=" + contextPath + ", appSchemePrefix="
				+ appSchemePrefix + ", packageName=" + packageName + ", appHeader=" + appHeader + ", androidVersion="
				+ androidVersion + ", iosVersion=" + iosVersion + ", androidDownloadUrl=" + androidDownloadUrl
				+ ", iosDownloadUrl=" + iosDownloadUrl + ", loginReqUri=" + loginReqUri + ", loginResUri=" + loginResUri
				+ ", logoutResUri=" + logoutResUri + ", tokenVerifyUri=" + tokenVerifyUri + ", getAuthInfoUri="
				+ getAuthInfoUri + "]";
	}
	



}
