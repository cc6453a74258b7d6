/*
 * Builds browser redirects from this agent to the integrated-authentication web server, for login
 * and for logout. init reads the system id, the log service and the return-to-current-domain flag
 * from the config map, and it must run before either generate method, because both use the fields
 * it sets. The login forward builds a URL-encoded query from the system id, the incoming token
 * parameters, the originally requested URI and the client IP. Both methods redirect to the server
 * address plus the matching URI, and any failure is sent to the log service and rethrown as
 * AgentException.
 */
package hmon.agent.filter.sso.req.forward;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.config.ConfigConstants;
import hmon.agent.filter.log.LogService;
import hmon.agent.filter.sso.req.ServerInfo;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

/**
 * <pre>
 * 개요 
 *   - 연계시스템에서 통합인증웹으로의 리다이렉트 가능한 파라미터들을 포함한 로그인 리다이렉트 페이지를 생성함
 * 상세 
 * 		- 연계시스템에서 통합인증웹으로 리다이렉트할 URL을 생성함
 *      - 클라이언트가 접속하는 URI를 계산하여 로그인 후 되돌아갈 URI로 전달
 *      - 클라이언트의 IP를 통합인증웹으로 전달
 *      - 필요한 경우 통합인증웹으로 리다이렉트시 되돌아올 주소 지정
 * </pre>
 */
public class DefaultWebForwardGenerator implements ForwardGenerator {
	private Logger logger = LoggerFactory.getLogger(getClass());

	/** 시스템ID */
	private String systemId;
	
	/** 통합인증 연동 후 현재 도메인+컨텍스트 주소로 되돌아오도록 할지 여부 */
	private boolean needToReturnCurrentDomain = false;
	
	/** 에러 로그 전송 서비스 객체 */
	private LogService logService;
	
	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setNeedToReturnCurrentDomain(boolean needToReturnCurrentDomain) {
		this.needToReturnCurrentDomain = needToReturnCurrentDomain;
	}

	public boolean isNeedToReturnCurrentDomain() {
		return needToReturnCurrentDomain;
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
		this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);
		// Boolean.valueOf gives false for a missing key or any text other than "true" in any case,
		// so the default of false stays.
		if (Boolean.valueOf(configDatas.get(ConfigConstants.SSO_RES_RETURN_CURRENT_DOMAIN))) {
			setNeedToReturnCurrentDomain(true);
		}
		
		// The Spring profile is checked only when config left the flag off; for example,
		// -Dspring.profiles.active=LOCAL turns it on because the match ignores case.
		if (!this.needToReturnCurrentDomain) {
			String profile = System.getProperty(SPRING_PROFILE);
			if ("local".equalsIgnoreCase(profile)) {
				logger.debug("스프링 프로파일을 로컬로 인식해 통합인증 연동후 현재 컨텍스트로 되돌아 오도록 설정함.");
				setNeedToReturnCurrentDomain(true);
			}
		}
	}

	@Override
	public void generateLoginForward(HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo) {
		try {
			StringBuilder queryString = new StringBuilder();
			queryString.append("systemId=" + WebUtils.encodeUrl(this.systemId));
			queryString.append("&LOGIN_TOKEN=" + WebUtils.encodeUrl(req.getParameter("LOGIN_TOKEN")));
			queryString.append("&TEMPORARY_LOGIN_TOKEN=" + WebUtils.encodeUrl(req.getParameter("TEMPORARY_LOGIN_TOKEN")));
			queryString.append("&loginRequestedUri="
					+ WebUtils.encodeUrl(WebUtils.createRequestedUriWithQueryParams(req, "LOGIN_TOKEN", "loginResAddress", "TEMPORARY_LOGIN_TOKEN")));
			queryString.append("&clientIp=" + WebUtils.getClientIP(req));

			// Only when the flag is set is the current domain plus context path sent as
			// loginResAddress.
			if (this.needToReturnCurrentDomain) {
				queryString.append("&loginResAddress=" + WebUtils.encodeUrl(WebUtils.getCurrentDomainWithContextPath(req)));
			}

			String redirectTo = serverInfo.getAddress() + serverInfo.getLoginReqUri() + "?" + queryString;
			logger.debug("통합인증 웹으로의 로그인 리다이렉트. " + redirectTo);
			res.setStatus(HttpStatus.MOVED_PERMANENTLY.value());
			res.sendRedirect(redirectTo);
		} catch (Exception e) {
			// The user id is passed as null because no authentication result exists yet at this
			// point.
			logService.sendMessage(null, "error", "AGENT_EXCEPTION", "통합인증 웹으로의 로그인 리다이렉트 페이지 생성도중 에러발생", req, e);
			throw new AgentException("통합인증 웹으로의 로그인 리다이렉트 페이지 생성도중 에러발생.", e);
		}
	}

	@Override
	public void generateLogoutForward(HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo) {
		try {
			StringBuilder queryString = new StringBuilder();

			String closeWindow = req.getParameter("closeWindow");
			// Only the text "true" (in any case) adds closeWindow; otherwise the query stays empty
			// and the URL ends with a bare "?".
			if (Boolean.valueOf(closeWindow)) {
				queryString.append("closeWindow=true");
			}

			// This targets the logout response URI of the server info, not a logout request URI.
			String redirectTo = serverInfo.getAddress() + serverInfo.getLogoutResUri() + "?" + queryString;
			logger.debug("통합인증 웹으로의 로그아웃 리다이렉트. " + redirectTo);
			res.setStatus(HttpStatus.MOVED_PERMANENTLY.value());
			res.sendRedirect(redirectTo);
		} catch (Exception e) {
			logService.sendMessage(null, "error", "AGENT_EXCEPTION", "통합인증 웹으로의 로그아웃 리다이렉트 페이지 생성도중 에러발생", req, e);
			throw new AgentException("통합인증 웹으로의 로그아웃 리다이렉트 페이지 생성도중 에러발생.", e);
		}
	}
}
