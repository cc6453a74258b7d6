/*
 * Issues and reads an encrypted login token. generateToken joins a random UUID, the user id, the
 * BUKRS value and a Base64 MD5 digest of the id plus tokenKey with '|' separators, then
 * DES-encrypts and Base64-encodes the result. verifyToken and getTokenValue decrypt with the same
 * tokenKey and split on '|'; one recomputes the digest and the other rebuilds a CesUser. init must
 * run first, because the generate, verify and read methods depend on tokenKey, and the failure
 * path of generateToken depends on logService.
 */
package hmon.agent.filter.token;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.log.LogService;
import hmon.agent.filter.login.auth.AuthInfo;
import hmon.agent.filter.login.auth.CesUser;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.EncryptUtils;
import hmon.agent.filter.util.WebUtils;
import hmon.sso.SSOConstant;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IncidentTokenService implements TokenService {
	
	private String tokenKey; // 토큰 암호화 키(hmon.sso.token.key)
	private String cookieDomain;
	private LogService logService;

	public LogService getLogService() {
		return logService;
	}

	@Override
	public void init(Map<String, String> configDatas) {
		cookieDomain = configDatas.get("hmon.sso.cookie.domain");
		tokenKey = configDatas.get("hmon.sso.token.key");
		// The log service class is named by hmon.sso.logServiceClassName and is initialized with
		// the same config map before it is assigned.
		logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);
	}
	
	@Override
	public String generateToken(HttpServletRequest req, AuthInfo authInfo) {
		String token;
		try {
			// Token layout before encryption: uuid|id|BUKRS|digest
			token = UUID.randomUUID().toString();
			token += "|" + authInfo.getId();
			token += "|" + authInfo.get("BUKRS");
			// The digest ties the id to tokenKey, so verifyToken can recompute it from the
			// decrypted id alone.
			token += "|" + EncryptUtils.hashWithMD5Base64(authInfo.getId() + tokenKey);
			token = EncryptUtils.encryptWithDesEcbPkcs5Base64(tokenKey, token);
		} catch (Exception e) {
			// Any failure is logged under the user's id and rethrown as AgentException, so no
			// partial token is returned.
			logService.sendMessage(authInfo.getId(), "error", "AGENT_TOKEN_GENERATION_FAIL", "토큰 생성 중 에러", req, e);
			throw new AgentException("토큰 생성중 에러", e);
		}
		return token;
	}

	@Override
	public void storeTokenValue(HttpServletRequest req, HttpServletResponse res, String incidentToken, AuthInfo authInfo) {
		// Expires each request cookie named by SSOConstant.LOGIN_TOKEN_KEY through
		// WebUtils.expireCookie; getCookies returns null when the request carries no cookies,
		// hence the null check.
		Cookie[] cookies = req.getCookies();
		if(cookies != null && cookies.length > 0){
			for(Cookie cookie : cookies){
				if(cookie.getName().equals(SSOConstant.LOGIN_TOKEN_KEY)){
					WebUtils.expireCookie(res, cookie);
				}
			}
		}
	}

	@Override
	public boolean verifyToken(HttpServletRequest req, String token) {
		String decryptedToken = EncryptUtils.decryptWithDesEcbPkcs5Base64(tokenKey, token);
		// Splitting on the escaped pipe yields [uuid, id, BUKRS, digest], so index 1 is the id and
		// index 3 the digest written by generateToken.
		String[] split = decryptedToken.split("\\|");
		String id = split[1];
		String digest = split[3];
		// The digest is recomputed from the decrypted id and tokenKey and matched with endsWith
		// against the stored one.
		if(digest.endsWith(EncryptUtils.hashWithMD5Base64(id + tokenKey))){
			return true;
		}
		return false;
	}

	@Override
	public AuthInfo getTokenValue(HttpServletRequest req, String token) {
		String decryptedToken = EncryptUtils.decryptWithDesEcbPkcs5Base64(tokenKey, token);
		String[] split = decryptedToken.split("\\|");
		String id = split[1];
		String bukrs = split[2];
		// The rebuilt user carries only ID and BUKRS, the two token fields besides the UUID and
		// the digest.
		Map<String,Object> user = new HashMap<String,Object>(); 
		user.put("ID", id);
		user.put("BUKRS", bukrs);
		CesUser cesUser = new CesUser();
		cesUser.setUserInfo(user);
		return cesUser;
	}	
}
