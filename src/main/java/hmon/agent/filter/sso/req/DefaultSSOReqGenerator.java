package hmon.agent.filter.sso.req;

import hmon.agent.filter.sso.client.ClientType;
import hmon.agent.filter.sso.client.ClientTypeIdentifier;
import hmon.agent.filter.sso.req.forward.ForwardGenerator;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <pre>
 * {@link SSOReqGenerator}의 디폴트 구현체.
 * 가능한 조건(Web Agent, App Agent, RunApp Mode Parameter)을 미리 정의되어 있음.
 * 
 * 로그아웃을 하기위한 호출은 현재 유저가 실재하는 시스템(Application)을 사용하는 시점이므로
 * Client Type(Web, App)을 반드시 판별하여 주어야한다
 * </pre>
 * 
 *
 */
public class DefaultSSOReqGenerator implements SSOReqGenerator{
	// 사용자의 Client Type App 여부 판단을 위해 부여된 User-Agent Header.
	private static final String USER_AGENT_HEADER = "User-Agent";

	// WEB 프로그램에서 App(Android, iOS)모드로 동작하기위해 쿼리파라메터로 넘기는 키 값
	private static final String RUN_APP_MODE_PARAM_KEY = "runAppMode";
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	private ServerInfo serverInfo;

	private String logoutReqUri;
	
	private ForwardGenerator appFrowardGenerator;

	private ForwardGenerator webForwardGenerator;

	private ClientTypeIdentifier typeIdentifier;

	/**
	 * @param appFrowardGenerator the appFrowardGenerator to set
	 */
	public void setAppFrowardGenerator(ForwardGenerator appFrowardGenerator) {
		this.appFrowardGenerator = appFrowardGenerator;
	}

	/**
	 * @param webForwardGenerator the webForwardGenerator to set
	 */
	public void setWebForwardGenerator(ForwardGenerator webForwardGenerator) {
		this.webForwardGenerator = webForwardGenerator;
	}

	/**
	 * <pre>
	 * 통합인증 시스템의 로그인서비스를 이용하기 위한 forward Page로 유저를 유도.
	 * Rule Set   : 
	 * 1. Recent Session, Coookie 삭제
	 * 2. User Agent 판별 및 Redirect
	 * 
	 * @see hmon.agent.filter.sso.req.SSOReqGenerator#generateLoginRequest(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 * </pre>
	 */
	@Override
	public void generateLoginRequest(HttpServletRequest req, HttpServletResponse res) {
		// 1. Recent Session, Coookie 삭제
		clearSession(req, res);
		// Login and logout both clear the session attributes and the LOGIN_TOKEN cookie before any
		// forward is generated.
		clearCookie(req, res);
		// 2. WEB Browser OR ANDROID OR iOS  판별
		boolean appMode = Boolean.valueOf(req.getParameter(RUN_APP_MODE_PARAM_KEY));
		// 2-1. runApp Parameter 무조건 우선
		if(appMode){
			// Reached only when runAppMode is "true" in any case; the User-Agent is then not
			// consulted.
			logger.debug("Request Parameter에 runAppMode 값이 true로 설정되어 앱모드로 동작. 통합인증 앱으로의 로그인요청.");
			appFrowardGenerator.generateLoginForward(req, res, serverInfo);
		}
		else{
			// 2-2. User Agent 판별
			String userAgent = req.getHeader(USER_AGENT_HEADER);
			// Without the runAppMode flag the identifier decides, so typeIdentifier must already
			// be set by init or setTypeIdentifier.
			ClientType clientType = typeIdentifier.identifyClientType(userAgent);
			// 2-2-1. Forward Generate(App)
			if(clientType.equals(ClientType.APP)){
				logger.debug("통합인증 앱으로의 로그인요청. User-Agent : "+userAgent);
				appFrowardGenerator.generateLoginForward(req, res, serverInfo);
			}
			// 2-2-2. Forward Generate(Web)
			else{
				logger.debug("통합인증 웹으로의 로그인요청. User-Agent : "+userAgent);
				webForwardGenerator.generateLoginForward(req, res, serverInfo);
			}
		}
	}
	
	/**
	 * @return the typeIdentifier
	 */
	public ClientTypeIdentifier getTypeIdentifier() {
		return typeIdentifier;
	}

	/**
	 * @param typeIdentifier the typeIdentifier to set
	 */
	public void setTypeIdentifier(ClientTypeIdentifier typeIdentifier) {
		this.typeIdentifier = typeIdentifier;
	}

	/**
	 * 로그아웃시, ClientType을 동적으로 판별해야함.
	 */
	@Override
	public void generateLogoutRequest(HttpServletRequest req, HttpServletResponse res) {
		// 1. Recent Session, Coookie remove
		clearSession(req, res);
		clearCookie(req, res);
		// 2. WEB Browser OR ANDROID OR iOS  판별
		// 2-1. User Agent 판별
		String userAgent = req.getHeader(USER_AGENT_HEADER);
		// Logout has no runAppMode override; only the User-Agent chooses between app and web.
		ClientType clientType = typeIdentifier.identifyClientType(userAgent);
		// 2-1-1. Forward Generate(App)
		if(clientType.equals(ClientType.APP)){
			logger.debug("통합인증 앱으로의 로그아웃요청. User-Agent : "+userAgent);
			appFrowardGenerator.generateLogoutForward(req, res, serverInfo);
		}
		// 2-1-2. Forward Generate(Web)
		else{
			logger.debug("통합인증 웹으로의 로그아웃요청. User-Agent : "+userAgent);
			webForwardGenerator.generateLogoutForward(req, res, serverInfo);
		}
		
	}

	private void clearCookie(HttpServletRequest req, HttpServletResponse res) {
		Cookie[] cookies = req.getCookies();
		// getCookies returns null when the request carries no cookies.
		if((cookies != null) && (cookies.length > 0)){
			logger.debug("통합인증 로그인을 위해 현재 에이전트의 쿠키정보 제거.");
			for(Cookie cookie : cookies){
				// Only LOGIN_TOKEN is expired, and other cookies are left untouched.
				if(cookie.getName().equals("LOGIN_TOKEN")){
					WebUtils.expireCookie(res, cookie);
				}
			}
		}
	}
	
	/**
	 * 요청 URI가 설정된 로그아웃 요청 Uri로 끝나는지 확인.
	 */
	@Override
	public boolean isLogoutRequest(HttpServletRequest req) {
		String requestURI= req.getRequestURI();
		// This is a suffix match, so with "/logout" configured both "/logout" and "/app/logout"
		// count, and the query string is not part of getRequestURI. hmon.uri.logoutReqUri must be
		// set because endsWith rejects null.
		return requestURI.endsWith(logoutReqUri);
	}

	@Override
	public void init(Map<String, String> configDatas) {
		this.logoutReqUri = configDatas.get("hmon.uri.logoutReqUri");
		// Each collaborator is created from a configured class name, replacing anything set
		// through the setters before init.
		this.serverInfo = (ServerInfo) ClassUtil.createInstanceAndInit("hmon.sso.serverInfoClassName", configDatas);
		this.typeIdentifier = (ClientTypeIdentifier) ClassUtil.createInstanceAndInit("hmon.client.typeIdentifierClassName", configDatas);
		this.appFrowardGenerator = (ForwardGenerator) ClassUtil.createInstanceAndInit("hmon.sso.appForwardClassName", configDatas);
		this.webForwardGenerator = (ForwardGenerator) ClassUtil.createInstanceAndInit("hmon.sso.webForwardClassName", configDatas);
	}

	/**
	 * @return the serverInfo
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * @param serverInfo the serverInfo to set
	 */
	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the appFrowardGenerator
	 */
	public ForwardGenerator getAppFrowardGenerator() {
		return appFrowardGenerator;
	}

	/**
	 * @return the webForwardGenerator
	 */
	public ForwardGenerator getWebForwardGenerator() {
		return webForwardGenerator;
	}

	private void clearSession(HttpServletRequest req, HttpServletResponse res) {
		// Passing false avoids creating a new session only to clear it.
		HttpSession session = req.getSession(false);
		if(session != null){
			logger.debug("통합인증 로그인을 위해 현재 에이전트의 세션정보 제거.");
			// Only these two attributes are removed, and the session itself stays valid.
			session.removeAttribute("LOGIN_TOKEN");
			session.removeAttribute("AUTH_KEY");
		}
	}

	public String getLogoutReqUri() {
		return logoutReqUri;
	}

	public void setLogoutReqUri(String logoutReqUri) {
		this.logoutReqUri = logoutReqUri;
	}
}
