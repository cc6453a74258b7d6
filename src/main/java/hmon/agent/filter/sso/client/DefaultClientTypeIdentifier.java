/*
 * Classifies a client as APP when its User-Agent contains the configured app header string, and as
 * WEB otherwise. Version values are also read from the config.
 */
package hmon.agent.filter.sso.client;

import java.util.Map;

public class DefaultClientTypeIdentifier implements ClientTypeIdentifier{
	private String appHeader;

	private float androidVersion;

	private float iosVersion;

	@Override
	public ClientType identifyClientType(String userAgent) {
		// A null agent, or an unset or blank header, always yields WEB. For example, header "XApp"
		// makes "Mozilla XApp/2" an APP.
		if((userAgent != null) && (this.appHeader != null) && (this.appHeader.trim().length() != 0)){
			if (userAgent.indexOf(this.appHeader) > -1) {
				return ClientType.APP;
			}
			return ClientType.WEB;
		}
		return ClientType.WEB;
	}

	@Override
	public void init(Map<String, String> configDatas) {
		this.appHeader = configDatas.get("hmon.system.app.header");
		String aVersion = configDatas.get("hmon.system.app.android.version");
		// An absent or blank value leaves the field at 0, and a non-numeric value makes init throw
		// NumberFormatException.
		if(aVersion != null && !aVersion.trim().isEmpty()){
			this.androidVersion = Float.valueOf(aVersion);
		}
		String iVersion = configDatas.get("hmon.system.app.ios.version");
		if(iVersion != null && !iVersion.trim().isEmpty()){
			this.iosVersion = Float.valueOf(iVersion);
		}
		
	}

}
