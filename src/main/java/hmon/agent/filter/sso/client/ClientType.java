package hmon.agent.filter.sso.client;

/**
 * Anything not recognised as an app is treated as WEB.
 */
public enum ClientType {
	// 사용자가 사용하고 있는 에이전트가 WEB(브라우져) 인지, App 인지 구분하는 값
	WEB, APP;
}
