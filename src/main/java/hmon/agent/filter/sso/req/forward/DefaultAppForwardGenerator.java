/*
 * Builds the HTML page that hands a browser over to the sign-on mobile app for login or logout.
 * init reads configuration: it creates the log service, builds a template URL from the server's
 * host, port, context path and template URI, and loads the HTML template from that URL or else
 * from a file or classpath resource. It also fixes systemId and decides whether login should come
 * back to the current domain. Each generate call fills the template's placeholder tokens from
 * ServerInfo, a query string and the client's OS, then writes the page as text/html. Failures are
 * logged through the log service and rethrown as AgentException, so init must run before either
 * generate method.
 */
package hmon.agent.filter.sso.req.forward;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.config.ConfigConstants;
import hmon.agent.filter.log.LogService;
import hmon.agent.filter.sso.req.ServerInfo;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultAppForwardGenerator implements ForwardGenerator {
	/**
	 * When this request parameter is present, its value chooses the download link instead of
	 * User-Agent detection.
	 */
	private static final String RUN_APP_MODE_OS_KEY_PARAM_KEY = "runAppModeOS";
	private Logger logger = LoggerFactory.getLogger(getClass());
	private static final String RESPONSE_CONTENT_TYPE = "text/html";
	/**
	 * These tokens are used as replaceAll patterns; they contain only letters and underscores, so
	 * they match literally.
	 */
	private static final String TEMPLATE_SERVER_ADDRESS = "_SERVER_ADDRESS_";
	private static final String TEMPLATE_SCHEME_URL = "_SCHEME_URL_";
	private static final String TEMPLATE_PACKAGE_NAME = "_PACKAGE_NAME_";
	private static final String TEMPLATE_APP_DOWNLOAD_URL = "_APP_DOWNLOAD_URL_";
	private static final String TEMPLATE_QUERY_STRING = "_QUERY_STRING_";
	private static final String TEMPLATE_STATUS = "_STATUS_";
	private String systemId;
	private String appReqTemplate;
	/**
	 * When true, the login query string carries loginResAddress set to the current domain and
	 * context path.
	 */
	private boolean needToReturnCurrentDomain = false;
	private LogService logService;

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	public String getSystemId() {
		return this.systemId;
	}

	public void setAppReqTemplate(String appReqTemplate) {
		this.appReqTemplate = appReqTemplate;
	}
	public String getAppReqTemplate() {
		return this.appReqTemplate;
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


	//==================================================================
	// 초기화 메소드
	//------------------------------------------------------------------
	private String getProfileValue(Map<String, String> configDatas, String key, String profile) {
		String value = configDatas.get(key + "." + profile);
		if(value != null && value.trim().length() > 0) {
			return value.trim();
		} else {
			return configDatas.get(key);
		}
	}
	@Override
	public void init(Map<String, String> configDatas) {
		String agentProfile = configDatas.get("hmon.sso.server.profile");
		// The log service is built by ClassUtil from the class named under
		// "hmon.sso.logServiceClassName"; the catch blocks in both generate methods depend on it.
		this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);

		// SSO 서버 정보 설정
		StringBuilder buff = new StringBuilder();
		// SSO 서버 호스트 주소 설정
		String host = getProfileValue(configDatas, "hmon.sso.server.host", agentProfile);
		// Same host, port and context-path rules as ServerInfo.getAddress, but a null host throws
		// here during init.
		if(host.startsWith("http://") || host.startsWith("https://")) {
			buff.append(host);
		} else {
			buff.append("http://");
			buff.append(host);
		}
		// SSO 서버 Port 설정
		String port = getProfileValue(configDatas, "hmon.sso.server.port", agentProfile);
		if(port != null && port.trim().length() > 0 && !"80".equals(port)) {
			buff.append(":");
			buff.append(port);
		}
		// SSO 서버 contextPath 설정
		String contextPath = getProfileValue(configDatas, "hmon.sso.server.contextPath", agentProfile);
		if(contextPath != null && contextPath.trim().length() > 1) {
			buff.append(contextPath);
		}

		// StringBuilder appends a missing URI as "null", so templateUrl is never null;
		// initAppReqTemplate therefore always tries the URL first and reaches the file only after
		// that attempt fails.
		String templateUri = configDatas.get("hmon.sso.appForwardTemplateUrl");
		buff.append(templateUri);
		String templateUrl = buff.toString();

		String templatePath = configDatas.get("hmon.sso.appForwardTemplate");
		initAppReqTemplate(templateUrl, templatePath);

		// 시스템 식별자 설정
		systemId = configDatas.get("hmon.system.id");

		// SSO 연동 후 리턴URL 설정
		if(Boolean.valueOf(configDatas.get(ConfigConstants.SSO_RES_RETURN_CURRENT_DOMAIN))) {
			setNeedToReturnCurrentDomain(true);
		}

		// 로컬 개발환경의 경우
		if(!needToReturnCurrentDomain) {
			// 로컬 개발환경의 경우 현재 컨텍스트에서 오도록 강제 설정.
			String profile = System.getProperty(SPRING_PROFILE);
			// A "local" profile in the JVM system property named by SPRING_PROFILE forces the
			// return to the current domain.
			if("local".equalsIgnoreCase(profile)) {
				logger.debug("스프링 프로파일을 로컬로 인식해 통합인증 연동후 현재 컨텍스트로 되돌아 오도록 설정함.");
				setNeedToReturnCurrentDomain(true);
			}
		}
	}


	//==================================================================
	// 로그인 페이지 유도 메소드
	//------------------------------------------------------------------
	@Override
	public void generateLoginForward(HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo) {
		try {
			StringBuilder queryString = new StringBuilder();
			// 시스템 식별자
			queryString.append("systemId=" + WebUtils.encodeUrl(systemId));
			// 로그인 요청 URI 노출
			queryString.append("&loginRequestedUri=");
			// When the current request is itself the login response URI, loginRequestedUri stays
			// empty. A null login response URI makes endsWith throw, and that error ends up as
			// AgentException.
			if(!req.getRequestURI().endsWith(serverInfo.getLoginResUri())) {
				// 로그인 요청 URI 노출
				queryString.append(WebUtils.createRequestedUriWithQueryParams(req));
			}
			// SSO 서버 연동 후 리턴URL 노출
			if(needToReturnCurrentDomain) {
				// Example result: "systemId=SYS1&loginRequestedUri=/app/page?x=1&loginResAddress="
				// followed by the encoded current address.
				queryString.append("&loginResAddress=" + WebUtils.encodeUrl(WebUtils.getCurrentDomainWithContextPath(req)));
			}

			String template = getValueBindedTemplate("login", queryString.toString(), req, res, serverInfo);
			logger.debug("통합인증 앱으로의 로그인 전환 페이지 템플릿.\n" + template);

			// The content type is set before getWriter is obtained, because the servlet API
			// ignores encoding changes after that point.
			res.setContentType(RESPONSE_CONTENT_TYPE);
			PrintWriter writer = res.getWriter();
			writer.write(template);
		} catch (Exception e) {
			logService.sendMessage(null, "error",
					"AGENT_EXCEPTION",
					"통합인증 앱으로의 로그인 전환페이지 생성도중 에러발생",
					req, e);
			throw new AgentException("통합인증 앱으로의 로그인 전환페이지 생성도중 에러발생.", e);
		}
	}


	/**
	 * Fills each token in turn. Action "login" gives scheme prefix + "login" and status "LOGIN".
	 * replaceAll reads "$" and "\" in replacement values as group references, and a null setting
	 * such as packageName throws NullPointerException.
	 */
	private String getValueBindedTemplate(String action, String queryString, HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo) {
		String template = appReqTemplate.replaceAll(TEMPLATE_SERVER_ADDRESS, serverInfo.getAddress());
		template = template.replaceAll(TEMPLATE_SCHEME_URL, serverInfo.getAppSchemePrefix() + action);
		template = template.replaceAll(TEMPLATE_PACKAGE_NAME, serverInfo.getPackageName());
		template = template.replaceAll(TEMPLATE_QUERY_STRING, queryString);
		template = template.replaceAll(TEMPLATE_STATUS, action.toUpperCase());

		String osName = req.getParameter(RUN_APP_MODE_OS_KEY_PARAM_KEY);
		if(osName != null) {
			// Any non-null value other than "ANDROID" (case-insensitive), including an empty one,
			// selects the iOS link.
			if("ANDROID".equalsIgnoreCase(osName)) {
				logger.debug("Request Parameter에 runAppModeOS 값(ANDROID)이 설정되어 앱모드로 동작.");
				template = template.replaceAll(TEMPLATE_APP_DOWNLOAD_URL, serverInfo.getAndroidDownloadUrl());
			} else {
				logger.debug("Request Parameter에 runAppModeOS 값(IOS)이 설정되어 앱모드로 동작.");
				template = template.replaceAll(TEMPLATE_APP_DOWNLOAD_URL, serverInfo.getIosDownloadUrl());
			}
		} else {
			// Without the parameter, any User-Agent not detected as Android gets the iOS download
			// link.
			if(WebUtils.isRequestFromAndroid(req.getHeader(USER_AGENT_HEADER))) {
				template = template.replaceAll(TEMPLATE_APP_DOWNLOAD_URL, serverInfo.getAndroidDownloadUrl());
			} else {
				template = template.replaceAll(TEMPLATE_APP_DOWNLOAD_URL, serverInfo.getIosDownloadUrl());
			}
		}

		return template;
	}


	//==================================================================
	// 로그아웃 페이지 유도 메소드
	//------------------------------------------------------------------
	@Override
	public void generateLogoutForward(HttpServletRequest req, HttpServletResponse res, ServerInfo serverInfo) {
		try {
			res.setContentType(RESPONSE_CONTENT_TYPE);

			// Logout passes an empty query string, so _QUERY_STRING_ is removed and the status
			// becomes "LOGOUT".
			String template = getValueBindedTemplate("logout", "", req, res, serverInfo);
			logger.debug("통합인증 앱으로의 로그아웃 전환 페이지 템플릿.\n" + template);

			PrintWriter writer = res.getWriter();
			writer.write(template);
		} catch (Exception e) {
			logService.sendMessage(null, "error",
					"AGENT_EXCEPTION",
					"통합인증 앱으로의 로그아웃 전환페이지 생성도중 에러발생",
					req, e);
			throw new AgentException("통합인증 앱으로의 로그아웃 전환페이지 생성도중 에러발생.", e);
		}
	}


	/**
	 * Tries the URL first and returns on success. On any failure, or when the URL is null, it only
	 * logs a warning and falls through to the path, which is read as a file if it exists and
	 * otherwise as a context-classloader resource.
	 */
	public void initAppReqTemplate(String appTemplateUrl, String appReqTemplatePath) {
		InputStream is = null;
		try {
			if(appTemplateUrl != null) {
				URL url = new URL(appTemplateUrl);
				URLConnection connection = url.openConnection();

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buff = new byte[64];
				is = connection.getInputStream();
				// Reads in 64-byte chunks until read returns -1; a zero-length read just loops
				// again.
				int len = is.read(buff);
				while(len > -1) {
					baos.write(buff, 0, len);
					len = is.read(buff);
				}

				// Decoding only after all bytes are collected keeps multibyte UTF-8 characters
				// intact when they straddle chunk boundaries.
				appReqTemplate = new String(baos.toByteArray(), "UTF-8");
				logger.debug("통합인증 앱전환용 템플릿 로딩(URL).\n" + appReqTemplate);
				return;
			}
		} catch (Exception e) {
			logger.warn("URL로 부터 통합인증 앱전환용 템플릿 로드에 실패했습니다. "
					+ "로컬파일을 이용해 템플릿 초기화를 시도합니다. "
					+ "TemplateUrl : " + appTemplateUrl, e);
		} finally {
			// This finally block runs even after the early return, so the URL stream is closed on
			// both success and failure.
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					logger.warn("URL로 부터 통합인증 앱전환용 템플릿 로드에 실패했습니다. "
							+ "로컬파일을 이용해 템플릿 초기화를 시도합니다. "
							+ "TemplateUrl : " + appTemplateUrl, e);
				}
			}
		}

		is = null;
		InputStreamReader isr = null;
		try {
			StringBuilder templateBuff = new StringBuilder();

			File templateFile = new File(appReqTemplatePath);
			// If the file does not exist and the resource is missing, the stream is null and the
			// reader constructor throws; a null path throws in the File constructor. Both cases
			// become AgentException.
			if(templateFile.exists()) {
				is = new FileInputStream(templateFile);
			} else {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(appReqTemplatePath);
			}

			// The reader decodes UTF-8 itself, so 64-char reads never split a character.
			isr = new InputStreamReader(is, "UTF-8");
			char[] cbuf = new char[64];
			int len = isr.read(cbuf);
			while(len > -1) {
				templateBuff.append(cbuf, 0, len);
				len = isr.read(cbuf);
			}

			appReqTemplate = templateBuff.toString();
			logger.debug("통합인증 앱전환용 템플릿 로딩(FILE).\n" + appReqTemplate);
		} catch (Exception e) {
			throw new AgentException("통합인증 앱전환용 템플릿 파일 로딩중 에러 발생.", e);
		} finally {
			// Closing the reader also closes the underlying stream; the later close then has no
			// effect.
			if(isr != null) {
				try {
					isr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
