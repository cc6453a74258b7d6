/*
 * Validates logins without calling a remote server by handing the request's token to a
 * TokenService loaded from configuration. init must create that service and a LogService before
 * use. getExistToken searches the request parameter, request attribute, cookie and session in that
 * order. isValidLogin passes whatever it finds to the token service and turns an absent token or
 * any verification exception into false.
 */
package hmon.agent.filter.sso.validate;

import hmon.agent.filter.log.LogService;
import hmon.agent.filter.token.TokenService;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncidentLoginValidator implements LoginValidator {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private TokenService tokenService;
	private LogService logService;

	/**
	 * @param tokenService
	 *            the tokenService to set
	 */
	public void setTokenService(TokenService tokenService) {
		this.tokenService = tokenService;
	}

	/**
	 * @return the tokenService
	 */
	public TokenService getTokenService() {
		return tokenService;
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

	public void init(Map<String, String> configDatas) {
		this.tokenService = (TokenService) ClassUtil.createInstanceAndInit("hmon.sso.tokenServiceClassName",
				configDatas);
		this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);
	}

	public String getExistToken(HttpServletRequest req) {
		String token = req.getParameter("LOGIN_TOKEN");
		if(token != null){
			logger.debug("로그인 토큰 Request Parameter에서 찾음.");
		}
		if (token == null || token.trim().length() == 0) {
			// A token stored as a request attribute is consulted after the parameter and before
			// cookies and session.
			token = (String)req.getAttribute("LOGIN_TOKEN");
			if (token != null) {
				logger.debug("로그인 토큰 Request Attribute에서 찾음.");
			}
		}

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
			if(token != null){
				logger.debug("로그인 토큰 Cookie에서 찾음.");
			}
		}

		// As in the cookie step, each later source is tried only while the token is still null or
		// blank.
		if (token == null || token.trim().length() == 0) {
			token = (String) WebUtils.getSessionAttributeByName(req, "LOGIN_TOKEN");
			if(token != null){
				logger.debug("로그인 토큰 Session에서 찾음.");
			}
		}
		
		if(token == null){
			logger.debug("로그인 토큰 RequestParam, Cookie, Session에서 찾을 수 없음.");
		}
		
		return token;
	}

	public boolean isValidLogin(HttpServletRequest req, HttpServletResponse res) {
		boolean result = false;
		String token = getExistToken(req);
		// Only null skips verification; a blank string is still passed to verifyToken.
		if (token != null) {
			try {
				result = tokenService.verifyToken(req, token);
			} catch (Exception e) {
				// Errors are logged and reported but not rethrown, so result stays false and the
				// caller treats the login as invalid.
				logger.warn("토큰 유효성 검사도중 에러 발생.", e);
				logService.sendMessage(null, "warn", "AGENT_TOKEN_VALIDATION_FAIL", "토큰 유효성 검사도중 에러 발생", req, e);
			}
		}

		logger.debug("장애모드용 임시 로그인토큰의 유효성 검사결과 : " + result);
		return result;
	}

}
