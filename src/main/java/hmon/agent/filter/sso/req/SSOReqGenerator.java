package hmon.agent.filter.sso.req;

import hmon.agent.filter.config.Initializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface SSOReqGenerator extends Initializable {
	/**
	 * Returns true when the request should be handled as a logout rather than a login.
	 */
	boolean isLogoutRequest(HttpServletRequest req);


	/**
	 * 사용자가 로그인요청을 하였을 때 적절한 Redirect 주소(통합인증 로그인 페이지) 생성.
	 * 
	 * @param req
	 * @param res
	 */
	void generateLoginRequest(HttpServletRequest req, HttpServletResponse res);

	/**
	 * Counterpart of generateLoginRequest that sends the user to the SSO logout page.
	 */
	void generateLogoutRequest(HttpServletRequest req, HttpServletResponse res);
}
