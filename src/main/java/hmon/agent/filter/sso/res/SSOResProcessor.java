package hmon.agent.filter.sso.res;

import hmon.agent.filter.config.Initializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 통합인증웹으로부터 받는 응답을 처리하는 인터페이스
 */
public interface SSOResProcessor extends Initializable {
	/**
	 * 개요 
	 *  - 현재 요청이 SSO 로그인 응답인지 판별
	 * @param req HttpServletRequest 객체
	 */
	public boolean isLoginResponse(HttpServletRequest req);

	/**
	 * 개요 
	 * 	- SSO 로그인 응답으로 전달받은 토큰으로 연계시스템의 로그인 후처리를 수행
	 * @param req <code>HttpServletRequest</code> 객체
	 * @param res <code>HttpServletResponse</code> 객체
	 * @param token 로그인 토큰
	 */
	public boolean processLogin(HttpServletRequest req, HttpServletResponse res, final String token);
}
