package hmon.agent.filter.login;

import hmon.agent.filter.config.Initializable;
import hmon.agent.filter.login.auth.AuthInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 사용자 로그인 여부를 결정하는 인터페이스
 */
public interface LoginService extends Initializable {
    /**
     * 로그인 폼 생성
     * 생성된 로그인 폼을 응답으로 출력
     * @param req 요청객체
     * @param res 응답객체
     */
    void generateLoginForm(HttpServletRequest req, HttpServletResponse res);

    /**
     * Id, Password 인증.
     * @param req 요청객체
     * @param id Id 값
     * @param password Password 값
     * @return 인증정보
     */
    AuthInfo verifyAuth(HttpServletRequest req, String id, String password);

    /**
     * 로그인 공통 후처리.
     * - 로그인 상태 세션/쿠키 유지
     * - 이동될 도메인 처리로 포워드 처리
     * @param req 요청객체
     * @param res 응답객체
     * @param token SSO Token값
     * @return 로그인 정상처리 여부
     */
    boolean processLogin(HttpServletRequest req, HttpServletResponse res, String token);

    /**
     * 로그아웃 처리
     * <p>
     * 로그아웃 공통 후처리
     * - 로그인 상태 세션/쿠키 제거
     * @param req 요청객체
     * @param res 응답객체
     */
    void logout(HttpServletRequest req, HttpServletResponse res);
    
    /**
     * 아이피체크
     * @param ip 클라이언트아이피
     */
    boolean isInProducingLineIP(String ip);
    
    /**
     * OTP 사용자 구분
     * @param id 사용자 아이디
     */
	boolean isOtpUser(String id);
}
