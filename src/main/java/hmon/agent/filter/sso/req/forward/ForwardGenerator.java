package hmon.agent.filter.sso.req.forward;

import hmon.agent.filter.config.Initializable;
import hmon.agent.filter.sso.req.ServerInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 개요
 *   - 연계시스템에서 통합인증웹으로의 리다이렉트 가능한 파라미터들을 포함한 로그인 리다이렉트 페이지를 생성하는 인터페이스
 * 상세
 *   - 로그인, 로그아웃의 각각의 페이지를 생성(URL을 리다이렉션으로 돌려줌)
 */
public interface ForwardGenerator extends Initializable {
	/** 스프링 프로파일(로컬프로파일 확인용) */
	static final String SPRING_PROFILE = "spring.profiles.active";

	/** HTTP의 User-Agent헤더 */
	static final String USER_AGENT_HEADER = "User-Agent";
	
	/**
	 * 개요
	 * 	- 통합인증웹으로 로그인 리다이렉트하기 위한 포워딩 생성함수
	 * @param req <code>HttpServletRequest</code> 객체
	 * @param res <code>HttpServletResponse</code> 객체
	 * @param serverInfo <code>ServerInfo</code> 객체
	 */
	void generateLoginForward(HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo);

	/**
	 * 개요
	 * 	- 통합인증웹으로 로그아웃 리다이렉트하기 위한 포워딩 생성함수
	 * @param req <code>HttpServletRequest</code> 객체
	 * @param res <code>HttpServletResponse</code> 객체
	 * @param serverInfo <code>ServerInfo</code> 객체
	 */
	void generateLogoutForward(HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo);
}
