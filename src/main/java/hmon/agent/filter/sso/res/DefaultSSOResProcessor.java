package hmon.agent.filter.sso.res;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.log.LogService;
import hmon.agent.filter.sso.req.ServerInfo;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * <pre>
 * 개요 
 * 	 - 통합인증웹으로부터 받게되는 로그인 응답에 대한 처리를 처리하는 Processor
 * 상세 
 *   - 현재 요청 URI가 로그인 응답 URI로 끝나는지로 로그인 응답 여부를 판단함
 * </pre>
 */
public class DefaultSSOResProcessor implements SSOResProcessor {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/** loginToken 키 */
	private static final String LOGIN_TOKEN = "LOGIN_TOKEN";
	
	/** 시스템ID */
	private String systemId;
	/** SSO서버 주소정보 객체 */
	private ServerInfo serverInfo;
	/** 에이전트 세션 생성 URI */
	private String createDomainSessionUri;
	/** 쿠키 저장여부 */
	private boolean useCookie = false;
	/** 쿠키 도메인 */
	private String cookieDomain;
	/** 인증정보를 찾아오는 API의 URL */
	private String getAuthKeyUrl;
	
	/** 로그 전송 서비스 객체 */
	private LogService logService;

	private RestTemplate restTemplate = new RestTemplate();

	public ServerInfo getServerInfo() {
		return this.serverInfo;
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getCreateDomainSessionUri() {
		return this.createDomainSessionUri;
	}

	public void setCreateDomainSessionUri(String createDomainSessionUri) {
		this.createDomainSessionUri = createDomainSessionUri;
	}

	public void setLogService(LogService logService) {
		this.logService = logService;
	}

	public LogService getLogService() {
		return logService;
	}

	@Override
	public void init(Map<String, String> configDatas) {
		this.systemId = configDatas.get("hmon.system.id");
		this.serverInfo = (ServerInfo) ClassUtil.createInstanceAndInit("hmon.sso.serverInfoClassName", configDatas);
		this.createDomainSessionUri = configDatas.get("hmon.uri.createDomainSession");
		this.useCookie = Boolean.valueOf(configDatas.get("hmon.sso.cookie.use"));
		this.cookieDomain = configDatas.get("hmon.sso.cookie.domain");

		this.getAuthKeyUrl = String.format("%s%s?%s={%s}&%s={%s}&%s={%s}", this.serverInfo.getAddress(), this.serverInfo.getGetAuthInfoUri(),
		        "LOGIN_TOKEN", "LOGIN_TOKEN", "systemId", "systemId", "clientIp", "clientIp");

		this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);
	}

	@Override
	public boolean isLoginResponse(HttpServletRequest req) {
		return req.getRequestURI().endsWith(serverInfo.getLoginResUri());
	}

	@Override
	public boolean processLogin(HttpServletRequest req, HttpServletResponse res, String token) {
		Map<String, String> authInfo = null;
		try {
			String clientIp = WebUtils.getClientIP(req);

			Map<String, String> params = new HashMap<String, String>();
			params.put("LOGIN_TOKEN", token);
			params.put("systemId", systemId);
			params.put("clientIp", clientIp);

			authInfo = restTemplate.getForObject(getAuthKeyUrl, Map.class, params);
			String authKey = authInfo.get("ID");

			// 세션에 저장
			HttpSession session = req.getSession();
			session.setAttribute("LOGIN_TOKEN", token);

			// 필요한 경우 쿠키에 저장
			if (this.useCookie) {
				createCookie(req, res, token);
			}

			// Forward 대상에 전달할 Attribute 설정
			req.setAttribute("AUTH_KEY", authKey);
			req.setAttribute("AUTH_INFO", authInfo);
			req.setAttribute("LOGIN_TOKEN", token);
			req.setAttribute("loginRequestedUri", getRequestedUri(req));

			// 에이전트 세션 생성을 위한 Forward
			RequestDispatcher dispatcher = req.getRequestDispatcher(createDomainSessionUri);
			dispatcher.forward(req, res);

			logger.debug("통합인증 로그인후 연계시스템의 로그인 후처리 완료. 전달받은 인증정보 : " + authInfo + " / 에이전트 세션 생성후 이동될 경로 : "
			        + createDomainSessionUri);
			return true;
		} catch (Exception e) {
			String id = null;
			if (authInfo != null) {
				id = authInfo.get("ID");
			}
			logService.sendMessage(id, "error", "AGENT_EXCEPTION", "통합인증 로그인후 연계시스템의 로그인 후처리 실행도중 에러 발생", req, e);
			throw new AgentException("통합인증 로그인후 연계시스템의 로그인 후처리 실행도중 에러 발생.", e);
		}
	}

	/**
	 * 개요
	 * 	- 클라이언트가 원래 요청했던 URI를 request의 attribute, 없으면 parameter에서 찾아 반환함.
	 */
	private String getRequestedUri(HttpServletRequest req) {
		String requestedUri = (String) req.getAttribute("loginRequestedUri");
		if (requestedUri == null) {
			requestedUri = req.getParameter("loginRequestedUri");
		}
		return requestedUri;
	}

	/**
	 * <pre>
	 * 개요 
	 *   - 인증 정보 확인이 끝난 경우 토큰값을 쿠키에 저장함
	 * 상세 
	 *   - 요청에 있던 같은 이름의 쿠키는 만료시킴
	 * </pre>
	 * @param req
	 * @param res
	 * @param token
	 */
	private void createCookie(HttpServletRequest req, HttpServletResponse res, String token) {
		Cookie newCookie = new Cookie(LOGIN_TOKEN, token);
		newCookie.setMaxAge(WebUtils.getValidSecondsUntilToday());
		newCookie.setDomain(cookieDomain != null ? cookieDomain : req.getServerName());
		newCookie.setPath("/");
		res.addCookie(newCookie);

		Cookie[] cookies = req.getCookies();
		if (cookies != null && cookies.length > 0) {
			for (Cookie cookie : cookies) {
				// 동일한 이름으로 쿠키 만료
				if (cookie.getName().equals(LOGIN_TOKEN)) {
					WebUtils.expireCookie(res, cookie);
				}
			}
		}
	}
}
