/*
 * Adds a user-ID fallback to the parent's token check. When the parent returns false, it takes the
 * first configured request parameter holding a non-blank value and asks the same verification
 * endpoint with that ID, the parameter name and the client IP in place of a token. The parameter
 * names come from a comma-separated setting read in init, which first runs the parent init because
 * the URL is built from getServerInfo and getSystemId.
 */
package hmon.agent.filter.sso.validate;

import hmon.agent.filter.log.LogService;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.client.RestTemplate;

/**
 * 토큰 검증에 실패한 경우, 설정된 Request Parameter의 사용자 ID로 통합인증서버에 유효성을 다시 검사하는 LoginValidator.
 */
public class UserIdLoginValidator extends DefaultLoginValidator {

	private Logger logger = LoggerFactory.getLogger(getClass());
	private String idKeyNames;
	/**
	 * Trimmed parameter names in configured order; the list stays empty when the setting is
	 * absent, which disables the fallback.
	 */
	private List<String> idKeyNameList = new ArrayList<String>();
	private LogService logService;

	public UserIdLoginValidator() {
		super();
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
		super.init(configDatas);
		this.idKeyNames = configDatas.get("hmon.sso.userIdLoginValidator.paramName");
		if (idKeyNames != null) {
			String[] split = idKeyNames.split(",");
			for (String param : split) {
				idKeyNameList.add(param.trim());
			}
		}
		// Sets this class's own logService field; the parent keeps the one its own init created.
		logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);
	}

	public boolean isValidLogin(HttpServletRequest req, HttpServletResponse res) {
		// An AgentException thrown by the parent propagates, because this call sits outside the
		// try below.
		boolean result = super.isValidLogin(req, res);
		if (!result) {
			try {
				StringBuilder queryParams = new StringBuilder();
				// Only the first name with a non-blank value is used. For example, names [empNo,
				// userId] and a request with userId=abc give
				// "&userId=abc&hmon.sso.userIdLoginValidator.paramName=userId".
				for (String paramName : idKeyNameList) {
					String paramValue = req.getParameter(paramName);
					if (paramValue != null && paramValue.trim().length() != 0) {
						queryParams.append("&");
						queryParams.append(paramName);
						queryParams.append("=");
						queryParams.append(WebUtils.encodeUrl(paramValue));
						queryParams.append("&");
						queryParams.append("hmon.sso.userIdLoginValidator.paramName");
						queryParams.append("=");
						queryParams.append(paramName);
						break;
					}
				}

				// No configured parameter had a value, so the parent's false is returned without a
				// remote call.
				if (queryParams.length() == 0) {
					return result;
				}

				queryParams.append("&");
				queryParams.append("clientIp");
				queryParams.append("=");
				queryParams.append(WebUtils.getClientIP(req));

				queryParams.append("&");
				queryParams.append("userIp");
				queryParams.append("=");
				queryParams.append(WebUtils.getClientIP(req));

				RestTemplate restTemplate = new RestTemplate();

				// This URL is concatenated by hand rather than expanded from a template; only the
				// ID value is URL-encoded.
				String url = new StringBuilder().append(getServerInfo().getAddress()).append(getServerInfo().getTokenVerifyUri()).append("?").append("systemId").append("=")
						.append(getSystemId()).append(queryParams.toString()).toString();

				result = restTemplate.getForObject(url, Boolean.class);
				logger.debug("RequestParam LoginValidator를 이용해 유효성 검증. 결과 : " + result+" / url : "+url);
			} catch (Exception e) {
				// Failures leave result false and are reported, not rethrown.
				logger.warn("RequestParam LoginValidator를 이용한 유효성 검증도중 에러발생.", e);
				logService.sendMessage(null, "warn", "AGENT_TOKEN_VALIDATION_FAIL", "RequestParam LoginValidator를 이용한 유효성 검증도중 에러발생", req, e);
			}
		}
		return result;
	}

}
