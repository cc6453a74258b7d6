/*
 * Ships agent log events to an admin log endpoint over HTTP. init reads the system id and the
 * profile-specific SSO server host and port, derives the endpoint URL, and decides whether sending
 * is enabled; sendMessage then builds a LogReqInfo with the request dump and stack trace,
 * serializes it to JSON, and posts it asynchronously. init must run first: until it does,
 * enableLogService stays false and every sendMessage call does nothing. Responses and failures are
 * only logged and never reach the caller.
 */
package hmon.agent.filter.log;

import com.fasterxml.jackson.databind.ObjectMapper;

import hmon.agent.filter.config.ConfigConstants;
import hmon.agent.filter.util.WebUtils;

import java.nio.charset.Charset;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.concurrent.ListenableFuture;
import org.springframework.util.concurrent.ListenableFutureCallback;
import org.springframework.web.client.AsyncRestTemplate;

/**
 * 로깅 클래스
 */
public class DefaultLogService implements LogService {
	private Logger logger = LoggerFactory.getLogger(getClass());
	private String LOG_SYSTEM_ID;
	private String LOG_SERVER_HOST;
	private String LOG_SERVER_PORT;
	private String LOG_SERVICE_URL;
	private String LOG_API = "/api/logs/agent";
	private boolean enableLogService = false;
	private AsyncRestTemplate asyncRestTemplate = new AsyncRestTemplate();

	@Override
	public void init(Map<String, String> configDatas) {
		String agentProfile = configDatas.get(ConfigConstants.SSO_SERVER_PROFILE);
		LOG_SYSTEM_ID = configDatas.get(ConfigConstants.SYSTEM_ID);
		LOG_SERVER_HOST = getProfileValue(configDatas, ConfigConstants.SSO_SERVER_HOST, agentProfile);
		LOG_SERVER_PORT = getProfileValue(configDatas, ConfigConstants.SSO_SERVER_PORT, agentProfile);
		LOG_SERVICE_URL = getAdminServerHost();
	}
	
	/**
	 * Looks up "key.profile" first (e.g. "hmon.sso.server.host.dev"). A missing or blank value
	 * falls back to the plain key, so a null profile looks up "key.null" and then the plain key.
	 */
	private String getProfileValue(Map<String, String> configDatas, String key, String profile) {
		String value = configDatas.get(key+ "." + profile);
		if (value != null && value.trim().length() > 0) {
			return value.trim();
		} else {
			return configDatas.get(key);
		}
	}
	
	// logIp를 구해서 관리도구로 바꾸기
	private String getAdminServerHost() {
		LOG_SERVICE_URL = LOG_SERVER_HOST + ":" + LOG_SERVER_PORT + LOG_API;
		// Localhost endpoints skip the admin-host rewrite.
		if (!LOG_SERVICE_URL.startsWith("http://localhost") && !LOG_SERVICE_URL.startsWith("localhost")) {
			int beginIndex = 0;
			if (LOG_SERVER_HOST.startsWith("http://") || LOG_SERVER_HOST.startsWith("https://")) {
				beginIndex = LOG_SERVER_HOST.lastIndexOf("/") + 1;
			}
			// A host with no dot is taken whole.
			int endIndex = LOG_SERVER_HOST.indexOf(".");
			if (endIndex < 0) endIndex = LOG_SERVER_HOST.length();
			String domain = LOG_SERVER_HOST.substring(beginIndex, endIndex);
			if (domain.equals("devhmon")) {
				LOG_SERVICE_URL = LOG_SERVICE_URL.replaceAll("devhmon", "devhmonadmin");
			} else if (domain.equals("hmon")) {
				LOG_SERVICE_URL = LOG_SERVICE_URL.replaceAll("hmon", "hmonadmin");
			}
		}
		if (!LOG_SERVICE_URL.startsWith("http")) LOG_SERVICE_URL = "http://" + LOG_SERVICE_URL;
		// Admin URLs over http or https turn logging on.
		if (LOG_SERVICE_URL.matches("https?://(dev)?hmonadmin.*")) {
			enableLogService = true;
		}
		return LOG_SERVICE_URL;
	}
	
	/**
	 * request dump와 스택트레이스를 포함한 로그 정보를 관리도구로 비동기 전송
	 */
	@Override
	public void sendMessage(String userId, String logLevel, String event, String message, HttpServletRequest req, Exception exception) {

		if (enableLogService) {
			try {
				LogReqInfo logReqInfo = new LogReqInfo();
				// Null user id and message are sent as empty strings rather than JSON nulls.
				if (userId == null) userId = "";
				logReqInfo.setUser_id(userId);
				logReqInfo.setLevel(logLevel); // INFO, ERROR, WARN, DEBUG로 넣어야함
				logReqInfo.setEvent(event);
				if (message == null) message = "";
				logReqInfo.setMessage(message);
				logReqInfo.setSystem_id(LOG_SYSTEM_ID);
				// Status is always reported as "200", whatever the event.
				logReqInfo.setStatus("200");
				logReqInfo.setRequest_dump(WebUtils.getRequestDump(req));
				logReqInfo.setLog(getStackTrace(exception));

				ObjectMapper objectMapper = new ObjectMapper();
				String logInfoJson = objectMapper.writeValueAsString(logReqInfo);
				HttpHeaders headers = new HttpHeaders();
				MediaType mediaType = new MediaType("application", "json", Charset.forName("UTF-8"));
				headers.setContentType(mediaType);
				HttpEntity<String> entity = new HttpEntity<>(logInfoJson, headers);
				// exchange returns at once, so the servlet request thread never waits on the log
				// server; the outcome arrives in the callback.
				ListenableFuture<ResponseEntity<LogResInfo>> responseEntityListenableFuture = asyncRestTemplate.exchange(LOG_SERVICE_URL, HttpMethod.POST, entity, LogResInfo.class);
				responseEntityListenableFuture.addCallback(new ListenableFutureCallback<ResponseEntity<LogResInfo>>() {
					@Override
					public void onSuccess(ResponseEntity<LogResInfo> logResInfoResponseEntity) {
						LogResInfo logResInfo = logResInfoResponseEntity.getBody();
						logger.debug("관리도구 로그 호출 성공 : {}", logResInfo.getId());
					}
					
					@Override
					public void onFailure(Throwable e) {
						// Runs on the callback thread, so the failure is logged here.
						logger.warn("관리도구 로그 호출 실패", e);
					}
				});
			} catch (Exception e){
				// Errors while building, serializing or submitting the request are logged and
				// swallowed, so logging never breaks request handling.
				logger.warn("관리도구 로그 호출중 에러.", e);
			}
	
		}
		
	}
	
	/**
	 * exception을 스트링형식으로 바꾸기
	 *
	 * @param exception
	 * @return
	 */
	private String getStackTrace(Exception exception) {
		// A null exception leaves the log field empty.
		if(exception == null) return "";
		StringBuilder sb = new StringBuilder();
		// The first line reads like "class java.lang.X: msg", because Class.toString adds the
		// "class " prefix. Each frame follows as "\tat frame", and only the top-level exception's
		// frames are written.
		sb.append(exception.getClass() + ": " + exception.getMessage() + "\n");
		StackTraceElement[] stackTrace = exception.getStackTrace();
		for(StackTraceElement stackTraceElement : stackTrace) {
			sb.append("\tat " + stackTraceElement.toString() + "\n");
		}
		return sb.toString();
	}
	
}
