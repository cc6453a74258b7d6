package hmon.agent.filter.sso.validate;

import hmon.agent.filter.config.Initializable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface LoginValidator extends Initializable {
	
	/**
	 * 현재 로그인을 할 수 있는 토큰값이 있는지 찾아 반환함.
	 * @param req
	 * @return 찾은 로그인 토큰, 없으면 null
	 */
	public String getExistToken(HttpServletRequest req);
	
	/**
	 * getExistToken 에서 반환되는 로그인 토큰의 유효성 여부를 체크함.
	 * @param req
	 * @param res
	 * @return 유효한 로그인이면 true
	 */
	public boolean isValidLogin(HttpServletRequest req, HttpServletResponse res);
	
}
