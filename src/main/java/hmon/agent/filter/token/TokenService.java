/*
 * Contract for the agent filter's token handling: init, inherited from Initializable, receives the
 * config map, after which tokens are generated from an AuthInfo, handled against the response,
 * verified, and turned back into an AuthInfo.
 */
package hmon.agent.filter.token;

import hmon.agent.filter.config.Initializable;
import hmon.agent.filter.login.auth.AuthInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface TokenService extends Initializable {
	public String generateToken(HttpServletRequest req, AuthInfo authInfo); 
	public void storeTokenValue(HttpServletRequest req, HttpServletResponse res, String token, AuthInfo authInfo);
	public boolean verifyToken(HttpServletRequest req, String token);
	public AuthInfo getTokenValue(HttpServletRequest req, String token);
}
