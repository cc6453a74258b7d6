/*
 * Decides whether an HTTP request carries a valid login by asking a remote verification endpoint
 * over HTTP. init must run first: it creates the server description and a log sink from
 * configuration, then fixes a URL template whose five query variables are filled on each call from
 * a map. isValidLogin rejects requests that carry a temporary token; otherwise it finds the token
 * through getExistToken (parameter, cookie, session) and returns the endpoint's boolean.
 * isServerActive reuses the same template as a reachability probe.
 */
package hmon.agent.filter.sso.validate;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.log.LogService;
import hmon.agent.filter.sso.req.ServerInfo;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * Login 여부를 검사하는 Login Validator. LoginValidator 중 제일 기본이 되는 LoginValidator로,
 * 임시토큰유무 판단, 토큰 유효성 검사를 포함함.
 */
public class DefaultLoginValidator implements LoginValidator {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private ServerInfo serverInfo;
	private String systemId;
	/**
	 * URI template built once in init from serverInfo; calling setServerInfo later does not
	 * rebuild it.
	 */
	private String tokenVerifyUrl;
	private LogService logService;
	/**
	 * One RestTemplate instance is shared by every request this validator handles.
	 */
	private RestTemplate restTemplate = new RestTemplate();

	public DefaultLoginValidator() {
	}

	public void setServerInfo(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the serverInfo
	 */
	public ServerInfo getServerInfo() {
		return serverInfo;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	/**
	 * @return the systemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * @param logService
	 *            the logService to set
	 */
	public void setLogService(LogService logService) {
		this.logService = logService;
	}

	/**
	 * @return the logService
	 */
	public LogService getLogService() {
		return logService;
	}

	@Override
	public void init(Map<String, String> configDatas) {
		// serverInfo
		serverInfo = (ServerInfo) ClassUtil.createInstanceAndInit("hmon.sso.serverInfoClassName",
				configDatas);

		systemId = configDatas.get("hmon.system.id");

		// 로그인 토큰 검증 API URL
		tokenVerifyUrl = String.format("%s%s" + "?%s={%s}" + "&%s={%s}" + "&%s={%s}" + "&%s={%s}" + "&%s={%s}",
				serverInfo.getAddress(), serverInfo.getTokenVerifyUri(), "LOGIN_TOKEN",
				"LOGIN_TOKEN", "systemId", "systemId",
				"clientIp", "clientIp", "userIp",
				"userIp", "loginRequestedUri",
				"loginRequestedUri"

		);

		// logService
		this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName",
				configDatas);
	}

	@Override
	public boolean isValidLogin(HttpServletRequest req, HttpServletResponse res) {

		try {

			// 임시 토큰이 존재하면 토큰유효성 검사를 실패시켜 다시 로그인 하도록 한다.
			if (isExistTemporaryToken(req)) {
				logger.debug("파라미터에 임시토큰이 존재해 통합인증을 통해 재로그인 하도록 토큰 유효성 검사 실패를 리턴함.");
				return false;
			}

			String token = getExistToken(req);
			String clientIp = WebUtils.getClientIP(req);

			// The keys must cover every variable in tokenVerifyUrl; the client IP is sent as both
			// clientIp and userIp.
			Map<String, String> params = new HashMap<String, String>();
			params.put("LOGIN_TOKEN", token);
			params.put("systemId", systemId);
			params.put("clientIp", clientIp);
			params.put("userIp", clientIp);
			params.put("loginRequestedUri", req.getRequestURI());

			boolean result = restTemplate.getForObject(tokenVerifyUrl, Boolean.class, params);
			logger.debug("토큰 유효성 검사 결과 : " + result);

			return result;

		} catch (Exception e) {
			// Any exception from the token lookup, the HTTP call or the response is reported to
			// logService and then rethrown wrapped, so callers get an AgentException rather than
			// false.
			logService.sendMessage(null, "warn", "AGENT_TOKEN_VALIDATION_FAIL", "토큰 유효성 검사도중 에러 발생", req, e);
			throw new AgentException("토큰 유효성 검사도중 에러 발생.", e);
		}

	}

	/**
	 * "TEMPORARY_LOGIN_TOKEN" 파라메터로 임시 토큰이 전달되었는지 여부
	 */
	private boolean isExistTemporaryToken(HttpServletRequest req) {
		String temporaryLoginToken = req.getParameter("TEMPORARY_LOGIN_TOKEN");
		// A parameter made only of whitespace counts as absent.
		if (temporaryLoginToken != null && temporaryLoginToken.trim().length() != 0) {
			return true;
		}else{
			return false;
		}
	}

	public boolean isServerActive() {
		boolean result = false;
		try {
			// 체크를 위한 임시값을 부여
			// 임시값을 부여하지 않을 경우 null 예외가 발생할 수 있음.

			String check = "check";

			Map<String, String> params = new HashMap<String, String>();
			params.put("LOGIN_TOKEN", check);
			params.put("systemId", check);
			params.put("loginRequestedUri", check);
			params.put("clientIp", check);
			params.put("userIp", check);

			// The response value is ignored: a reachable server answering either true or false
			// makes the result true, and only an exception leaves it false.
			restTemplate.getForObject(tokenVerifyUrl, Boolean.class, params);
			
			result = true;
		} catch (Exception e) {
			logger.error("통합인증시스템 Health Check 도중 에러 발생", e);
			logService.sendMessage(null, "error", "AGENT_EXCEPTION", "통합인증시스템 Health Check 도중 에러 발생", null, e);
		}
		return result;
	}

	@Override
	public String getExistToken(HttpServletRequest req) {
		String token = req.getParameter("LOGIN_TOKEN");
		if (token != null) {
			logger.debug("로그인 토큰 Request Parameter에서 찾음.");
		}
		// A blank parameter value falls through to the cookies, where the first cookie named
		// LOGIN_TOKEN wins.
		if (token == null || token.trim().length() == 0) {
			Cookie[] cookies = req.getCookies();
			if (cookies != null && cookies.length > 0) {
				for (Cookie cookie : cookies) {
					if (cookie.getName().equals("LOGIN_TOKEN")) {
						token = cookie.getValue();
						break;
					}
				}
			}
			if (token != null) {
				logger.debug("로그인 토큰 Cookie에서 찾음.");
			}
		}

		// The session is the last source and its value replaces any blank one found earlier, so
		// the method can return null, or a blank string only if the session holds one.
		if (token == null || token.trim().length() == 0) {
			token = (String) WebUtils.getSessionAttributeByName(req, "LOGIN_TOKEN");
			if (token != null) {
				logger.debug("로그인 토큰 Session에서 찾음.");
			}
		}

		if (token == null) {
			logger.debug("로그인 토큰 RequestParam, Cookie, Session에서 찾을 수 없음.");
		}

		return token;
	}

}
