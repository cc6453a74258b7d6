/*
 * Guards web requests with single sign-on checks. Each request is tested in a fixed order: logout,
 * IP-restricted agent control URIs, incident-mode login submission, a login response from the
 * authentication server, and a protected URI; only validated requests reach the filter chain. The
 * validators, generators and services it calls are built from merged property files by initAgent,
 * so init or initAgent(String...) must run before requests arrive. Two shared flags steer every
 * branch: initialized switches the agent on or off, and normalMode picks between server validation
 * and local incident-mode login. Repeated validation errors change those flags and start a
 * RecoveryTimerThread that polls the server and restores them.
 */
package hmon.agent.filter;

import hmon.agent.filter.log.LogService;
import hmon.agent.filter.login.LoginService;
import hmon.agent.filter.login.auth.AuthInfo;
import hmon.agent.filter.otp.OtpService;
import hmon.agent.filter.otp.OtpValidationResult;
import hmon.agent.filter.pattern.UriPatternChecker;
import hmon.agent.filter.sso.req.SSOReqGenerator;
import hmon.agent.filter.sso.res.DefaultSSOResProcessor;
import hmon.agent.filter.sso.res.SSOResProcessor;
import hmon.agent.filter.sso.validate.DefaultLoginValidator;
import hmon.agent.filter.sso.validate.LoginValidator;
import hmon.agent.filter.token.TokenService;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.PropertiesReader;
import hmon.agent.filter.util.WebUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.AntPathMatcher;

public class SSOFilter implements Filter {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private final String INCIDENT_ACTION_TYPE_RAW = "raw";

	private final String INCIDENT_ACTION_TYPE_REDIRECT = "redirect";

	private final String INCIDENT_ACTION_TYPE_FORWARD = "forward";

	/**
	 * Matches a URI ending in one of the five control actions followed by -hmon-agent.hmon, e.g.
	 * /app/reload-hmon-agent.hmon. /app/login-submit-hmon-agent.hmon does not match, so the
	 * incident login form is not IP-restricted.
	 */
	private final Pattern ADMIN_URI_PATTERN = Pattern.compile(".*/(on|off|reload|incident-on|incident-off)-hmon-agent\\.hmon");

	/**
	 * True while tokens are checked against the authentication server. False in incident mode,
	 * where incidentLoginValidator and loginService handle login locally. Written by request
	 * threads and by RecoveryTimerThread.
	 */
	private boolean normalMode = true;

	/**
	 * Holds the health-check thread started by enableIncidentMode. The turn-off handlers interrupt
	 * and clear it so it cannot later switch the agent back on.
	 */
	private RecoveryTimerThread recoveryTimerThread = null;

	/**
	 * Read from hmon.sso.incident.turnOffAgent and checked before turnOnIncidentModeWhenIncident,
	 * so when both are true a server failure turns the agent off rather than entering incident
	 * mode.
	 */
	private boolean turnOffAgentWhenIncident;

	private boolean turnOnIncidentModeWhenIncident;

	/**
	 * Number of extra validation attempts retryIsValidLogin makes after the first attempt in
	 * doFilter has thrown.
	 */
	private final int RETRY_COUNT = 3;

	/**
	 * Seconds RecoveryTimerThread sleeps between health checks; it is multiplied by 1000 for
	 * Thread.sleep, so 10 gives 10000 ms.
	 */
	private final int delayTime = 10;

	/**
	 * False until initFilter completes. While false, doFilter passes most requests straight to the
	 * chain. Also flipped by the on/off control URIs, enableIncidentMode and RecoveryTimerThread.
	 */
	private boolean initialized = false;

	/**
	 * Property file paths kept so a reload request can re-read the same files.
	 */
	private String[] configFileList;

	private UriPatternChecker uriPatternChecker;

	private SSOReqGenerator ssoReqGenerator;

	private SSOResProcessor ssoResProcessor;

	private LoginValidator loginValidator;

	private boolean enableDebug = false;

	private LoginService loginService;

	private TokenService tokenService;

	private LoginValidator incidentLoginValidator;

	private LogService logService;

	private OtpService otpService;

	/**
	 * Raw hmon.sso.incident.logoutAction value in the form type:content, parsed on each use by
	 * doLogoutActionIfNeed.
	 */
	private String incidentLogoutAction;

	/**
	 * Client addresses allowed to call the control URIs, split from the comma-separated
	 * hmon.admin.allowedIps value.
	 */
	private List<String> adminAllowedIps;


	public UriPatternChecker getUriPatternChecker() {
		return uriPatternChecker;
	}

	public void setUriPatternChecker(UriPatternChecker uriPatternChecker) {
		this.uriPatternChecker = uriPatternChecker;
	}

	public SSOReqGenerator getSsoReqGenerator() {
		return ssoReqGenerator;
	}

	public void setSsoReqGenerator(SSOReqGenerator ssoReqGenerator) {
		this.ssoReqGenerator = ssoReqGenerator;
	}

	public SSOResProcessor getSsoResProcessor() {
		return ssoResProcessor;
	}

	public void setSsoResProcessor(SSOResProcessor ssoResProcessor) {
		this.ssoResProcessor = ssoResProcessor;
	}

	public LoginValidator getLoginValidator() {
		return loginValidator;
	}

	public void setLoginValidator(LoginValidator loginValidator) {
		this.loginValidator = loginValidator;
	}

	public LoginService getLoginService() {
		return loginService;
	}

	public void setLoginService(LoginService loginService) {
		this.loginService = loginService;
	}

	public OtpService getOtpService() {
		return otpService;
	}

	public void setOtpService(OtpService otpService) {
		this.otpService = otpService;
	}

	/**
	 * Called by RecoveryTimerThread to leave incident mode once the server answers.
	 */
	public void setNormalMode(boolean normalMode) {
		this.normalMode = normalMode;
	}

	/**
	 * Read by RecoveryTimerThread for its sleep interval.
	 */
	public int getDelayTime() {
		return delayTime;
	}


	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain) throws IOException, ServletException {

		HttpServletRequest req = (HttpServletRequest) servletRequest;
		HttpServletResponse res = (HttpServletResponse) servletResponse;

		String requestURI = req.getRequestURI();

		// 로그아웃 처리 검사.
		if (this.ssoReqGenerator.isLogoutRequest(req)) {
			logger.debug("에이전트 필터의 로그아웃 Request URI : " + requestURI);
			// Reached even while the agent is off, so a configured incident logout action can
			// still answer the request.
			generateLogoutRequest(req, res);
			return;
		}

		// 에이전트 관리 URI는 허용된 IP(hmon.admin.allowedIps)에서만 호출할 수 있다. IPv6 주소의 []는 떼고 비교한다.
		if (ADMIN_URI_PATTERN.matcher(requestURI).matches() && !adminAllowedIps.contains(WebUtils.getClientIP(req).replaceAll("^\\[|\\]$", ""))) {
			// For a client address [::1] the regex strips the brackets to ::1 before the list
			// lookup. A matching control URI from an unlisted address gets 403 without reaching
			// any handler.
			res.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}

		// 에이전트 ON 상태 변경.
		if (requestURI.endsWith("/on-hmon-agent.hmon")) {
			// Handled before the initialized check because this control URI must work while the
			// agent is off. Reload, off and the incident URIs below are passed to the chain while
			// the agent is off.
			turnOnAgent(servletResponse, req);
			return;
		}

		if (!initialized) {
			// 로그아웃 처리후에도 필터가 동작하도록 로그아웃 처리후에 initialize 여부를 판단한다.
			logger.debug("에이전트 필터동작이 정지됨.");
			chain.doFilter(servletRequest, servletResponse);
			return;
		}

		// 디버깅 모드인경우 Request Dump를 로그에 남긴다.
		if (enableDebug) {
			logger.debug("SSOFilter Debug용 RequestDump\n" + WebUtils.getRequestDump(req));
		}

		// 에이전트 재구동.
		if (requestURI.endsWith("/reload-hmon-agent.hmon")) {
			reloadAgent(servletResponse, req);
			return;
		}

		// 에이전트 Off 상태 변경.
		if (requestURI.endsWith("/off-hmon-agent.hmon")) {
			turnOffAgent(servletResponse, req);
			return;
		}

		// 장애모드로 상태 변경.
		if (requestURI.endsWith("/incident-on-hmon-agent.hmon")) {
			turnOnIncidentMode(servletResponse, req);
			return;
		}

		// 장애모드를 종료하고 정상모드로 상태 변경.
		if (requestURI.endsWith("/incident-off-hmon-agent.hmon")) {
			turnOffIncidentMode(servletResponse, req);
			return;
		}

		// 장애모드시 로그인 폼페이지 제출 처리
		if (requestURI.endsWith("/login-submit-hmon-agent.hmon") && (!normalMode)) {
			// Only taken in incident mode; in normal mode this URI falls through to the checks
			// below.
			processIncidentLogin(req, res);
			return;
		}

		// 통합인증서버에서 호출인경우(로그인 결과 처리 페이지)
		if (this.ssoResProcessor.isLoginResponse(req)) {
			logger.debug("에이전트 필터의 로그인 Response URI : " + requestURI);
			boolean validLogin = false;
			try {
				// A thrown error in normal mode triggers up to RETRY_COUNT further attempts, which
				// may switch the mode or turn the agent off. In incident mode the error simply
				// leaves validLogin false.
				validLogin = isValidLogin(req, res);
			} catch (Exception e) {
				if (normalMode) {
					logger.warn("토큰 유효성 검사도중 에러 발생, 재시도", e);
					validLogin = retryIsValidLogin(req, res); // 정상모드일때 재시도
				} else {
					logger.warn("토큰 유효성 검사도중 에러 발생", e);
				}
			}

			// SSO 에러 등으로 실패한 경우.
			if (!validLogin) {
				// 로그인 검증 실패한 경우에는 로그인 요청 페이지로 Redirect한다.
				logger.warn("토큰 유효성 검증 결과 실패. 로그인 요청 페이지 생성.");
				generateLoginRequest(req, res);
				return;
			}

			// When processLogin returns false, the request continues into the protected-URI check
			// below instead of ending here.
			if (processLogin(req, res)) // 로그인 처리 완료시 후처리 페이지로 이동.
				return;

		}

		// 대상 페이지에 대한 처리
		if (this.uriPatternChecker.isTargetUri(requestURI)) {
			logger.debug("에이전트 필터의 로그인여부 확인대상 URI : " + requestURI + " / 필터 정상모드 : " + normalMode);
			boolean validLogin = false;
			try {
				validLogin = isValidLogin(req, res);
			} catch (Exception e) {
				if (normalMode) {
					logger.warn("토큰 유효성 검사도중 에러 발생, 재시도", e);
					validLogin = retryIsValidLogin(req, res); // 정상모드일때 재시도
				} else {
					logger.warn("토큰 유효성 검사도중 에러 발생", e);
				}
			}

			// Checked again because the retry above can call enableIncidentMode, which turns the
			// agent off when hmon.sso.incident.turnOffAgent is set. The request then passes
			// through unchecked.
			if (!initialized) {
				logger.debug("에이전트 필터동작이 정지됨.");
				chain.doFilter(servletRequest, servletResponse);
				return;
			}

			if (!validLogin && !normalMode) {
				// Gives incident-mode tokens a second chance when validation failed. This matters
				// when the retry above has just switched to incident mode, since the first check
				// then used the normal validator.
				validLogin = this.incidentLoginValidator.isValidLogin(req, res);
				logger.debug("토큰 유효성 검증에 실패하고 장애모드로 변경돼서 해당 토큰이 장애모드용 토큰인지 한번 더 확인. 확인 결과 : " + validLogin);
			}

			// SSO 에러 등으로 실패한 경우.
			if (!validLogin) {
				// 로그인 검증 실패한 경우에는 로그인 요청 페이지로 Redirect한다.
				logger.warn("토큰 유효성 검증 결과 실패. 로그인 요청 페이지 생성.");
				generateLoginRequest(req, res);
				return;
			}
			chain.doFilter(req, res);
		} else {
			logger.debug("에이전트 필터의 로그인여부 제외대상 URI : " + requestURI);
			chain.doFilter(req, res);
		}

		// Unauthorization으로 상태 코드가 반환된 경우 처리.
		if (HttpServletResponse.SC_UNAUTHORIZED == res.getStatus()) {
			// Runs after the chain for both protected and excluded URIs. An application answer of
			// 401 therefore triggers a fresh validation and a direct re-login with the existing
			// token.
			boolean validLogin = false;
			try {
				validLogin = isValidLogin(req, res);
			} catch (Exception e) {
				if (normalMode) {
					logger.warn("토큰 유효성 검사도중 에러 발생, 재시도", e);
					validLogin = retryIsValidLogin(req, res); // 정상모드일때 재시도
				} else {
					logger.warn("토큰 유효성 검사도중 에러 발생", e);
				}
			}

			if (!initialized) { // 대상 페이지는 이미 위에서 처리되었으므로 다시 호출하지 않는다.
				logger.debug("에이전트 필터동작이 정지됨.");
				return;
			}

			if (!validLogin) {
				logger.info("시스템 세션이상으로 재로그인 요청.");
				generateLoginRequest(req, res);
				return;
			}
			// With a valid token the login is replayed directly; only if that replay reports
			// failure is the user sent to a new login request.
			if (!unauthorizedProcessLogin(req, res)) {
				logger.info("시스템 세션이상으로 재로그인 요청.");
				generateLoginRequest(req, res);
				return;
			}
		}
	}

	/**
	 * Handles the incident-mode login form. It verifies id and pw with loginService and checks the
	 * otp parameter unless partner is on. It then creates a token, stores it through tokenService
	 * and in the session, and redirects to the login response URI with LOGIN_TOKEN and
	 * loginRequestedUri in the query. Every failure, including any exception from these steps,
	 * re-shows the login form with _ALERT_MESSAGE_ set and sends a warning through logService.
	 */
	private void processIncidentLogin(HttpServletRequest req, HttpServletResponse res) {
		String userId = req.getParameter("id"); // 사용자 인증처리시 사용할 사용자ID
		String userPassword = req.getParameter("pw"); // 사용자 인증처리시 사용할 사용자 패스워드
		try {
			AuthInfo authInfo = this.loginService.verifyAuth(req, userId, userPassword);
				if (authInfo != null) { // 사용자 존재시 인증처리 계속 수행. 사용자 미존재시 사용자 존재하지 않다는 메시지 발생하고 폼페이지 재표시

					boolean partnerLogin = "on".equals(req.getParameter("partner")); // 파트너 로그인여부.
					// 파트너 로그인이 아닌경우 OTP 체크
					if (!partnerLogin) {
						String otpNumber = req.getParameter("otp");
						OtpValidationResult otpValidationResult = this.otpService.verifyOtp(req, authInfo, otpNumber);
						if (!otpValidationResult.isValidOtp()) {
							req.setAttribute("_ALERT_MESSAGE_",
									otpValidationResult.getErrorMessage());
							this.loginService.generateLoginForm(req, res); // OTP 유효성 검증 실패하면 폼페이지 재표시
							logService.sendMessage(userId, "warn", "AGENT_OTP_VALIDATION_FAIL", "OTP 검증 실패", req, new AgentException(otpValidationResult.getErrorMessage()));
							return;
						}
					}
					// 로그인 토큰 생성.
					String incidentToken = tokenService.generateToken(req, authInfo);
					logger.debug("장애모드용 임시토큰 생성");
					tokenService.storeTokenValue(req, res, incidentToken, authInfo);
					req.getSession().setAttribute("LOGIN_TOKEN", incidentToken); // 생성한 로그인 토큰값을 세션에 넣어둔다.
					// Requires the configured response processor to be a DefaultSSOResProcessor.
					// Any other type makes this cast throw, which the catch below turns into the
					// login form with the exception message.
					String loginResUri = ((DefaultSSOResProcessor) this.ssoResProcessor).getServerInfo().getLoginResUri();
					res.sendRedirect(loginResUri + "?" + "LOGIN_TOKEN" + "=" + WebUtils.encodeUrl(incidentToken) + "&" + "loginRequestedUri" + "=" + WebUtils.encodeUrl(req.getParameter("loginRequestedUri")));
					logger.debug("장애모드 로그인 처리 완료 로그인 후처리 페이지로 리다이렉트 : " + loginResUri);
				} else {
					req.setAttribute("_ALERT_MESSAGE_","유효한 사용자가 존재하지 않습니다.");
					this.loginService.generateLoginForm(req, res);
					logService.sendMessage(userId, "warn", "AGENT_LOGIN_FAIL", "유효한 사용자가 존재하지 않음", req, null);
				}

		} catch (Exception e) {
				logger.warn("사용자 인증 실패.", e);
				req.setAttribute("_ALERT_MESSAGE_",e.getMessage());
				this.loginService.generateLoginForm(req, res); // 인증이 실패한 경우에는 오류 메시지와 함께 폼페이지 출력
				logService.sendMessage(userId, "warn", "AGENT_LOGIN_FAIL", "사용자 인증 실패", req, e);
				return;
		}
	}

	/**
	 * Leaves incident mode on request. The running recovery thread is stopped first so it cannot
	 * later run its own restore. Either way, answers with a plain text status and reports it
	 * through logService.
	 */
	private void turnOffIncidentMode(ServletResponse servletResponse, HttpServletRequest req) throws IOException {
		if (!normalMode) {
			if (recoveryTimerThread != null && recoveryTimerThread.isAlive()) {  // 복구 스레드가 실행중이면 제거
				logger.info("장애모드 복구 스레드가 동작중이므로 종료합니다.");
				recoveryTimerThread.interrupt();
				recoveryTimerThread = null;
			}
			normalMode = true;
			servletResponse.getWriter().write("장애모드 Turn Off 성공");
			logService.sendMessage(null, "info", "AGENT_STATUS_CHANGE", "장애모드 Turn Off 성공", req, null);
		} else {
			logger.info("장애모드 Turn Off 실패(이미 정상모드로 복구되었음)");
			servletResponse.getWriter().write("장애모드 Turn Off 실패(이미 정상모드로 복구되었음)");
			logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "장애모드 Turn Off 실패(이미 정상모드로 복구되었음)", req, null);
		}
	}

	/**
	 * Enters incident mode manually. No recovery thread is started here, so normal mode returns
	 * through the incident-off URI or a thread started by a later enableIncidentMode call.
	 */
	private void turnOnIncidentMode(ServletResponse servletResponse, HttpServletRequest req) throws IOException {
		if (normalMode) {
			normalMode = false;
			servletResponse.getWriter().write("장애모드 Turn On 성공");
			logger.info("장애모드 Turn On 성공");
			logService.sendMessage(null, "info", "AGENT_STATUS_CHANGE", "장애모드 Turn On 성공", req, null);
		} else {
			logger.info("이미 장애모드로 동작중");
			servletResponse.getWriter().write("장애모드 Turn On 실패(이미 장애모드로 동작중)");
			logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "장애모드 Turn On 실패(이미 장애모드로 동작중)", req, null);
		}
	}

	/**
	 * Turns the agent off and stops the recovery thread, since that thread would otherwise set
	 * initialized back to true when the server recovers.
	 */
	private void turnOffAgent(ServletResponse servletResponse, HttpServletRequest req) throws IOException {

		try {
			if (initialized) {
				initialized = false;
				if (recoveryTimerThread != null && recoveryTimerThread.isAlive()) {  // 복구 스레드가 실행중이면 제거
					logger.info("장애모드 복구 스레드가 동작중이므로 종료합니다.");
					recoveryTimerThread.interrupt();
					recoveryTimerThread = null;
				}
				servletResponse.getWriter().write("에이전트 Turn Off 성공");
				logService.sendMessage(null, "info", "AGENT_STATUS_CHANGE", "에이전트 Turn Off 성공", req, null);
			} else {
				servletResponse.getWriter().write("에이전트 Turn Off 실패(Turn On 상태가 아님)");
				logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "에이전트 Turn Off 실패(Turn On 상태가 아님)", req, null);
			}
		} catch (Exception e) {
			logger.warn("에이전트 Turn Off 실패 : " + e.getMessage(), e);
			logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "에이전트 Turn Off 실패", req, e);
		}
	}

	/**
	 * Turns the agent back on without reloading configuration, so the components from the last
	 * initFilter run are used.
	 */
	private void turnOnAgent(ServletResponse servletResponse, HttpServletRequest req) throws IOException {
		try {
			if (!initialized) {
				initialized = true;
				servletResponse.getWriter().write("에이전트 Turn On 성공");
				logService.sendMessage(null, "info", "AGENT_STATUS_CHANGE", "에이전트 Turn On 성공", req, null);
			} else {
				servletResponse.getWriter().write("에이전트 Turn On 실패(Turn Off 상태가 아님)");
				logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "에이전트 Turn On 실패(Turn Off 상태가 아님)", req, null);
			}
		} catch (Exception e) {
			logger.warn("에이전트 Turn On 실패 : " + e.getMessage(), e);
			logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "에이전트 Turn On 실패", req, e);
		}
	}

	/**
	 * Re-reads configFileList and rebuilds the components. doFilter reaches this only while
	 * initialized is true.
	 */
	private void reloadAgent(ServletResponse servletResponse, HttpServletRequest req) throws IOException {
		try {
			initAgent();
			servletResponse.getWriter().write("에이전트 Reload 성공");
			logService.sendMessage(null, "info", "AGENT_STATUS_CHANGE", "에이전트 Reload 성공", req, null);
		} catch (Exception e) {
			logger.warn("에이전트 Reload 실패 : " + e.getMessage(), e);
			logService.sendMessage(null, "warn", "AGENT_STATUS_CHANGE", "에이전트 Reload 실패", req, e);
		}
	}

	/**
	 * Reacts to repeated validation errors according to the two incident flags, then starts a
	 * recovery thread if none is alive. Being synchronized, concurrent failing requests start at
	 * most one thread here. When neither flag is set the agent state is left as is, but the thread
	 * still starts and sets both flags true once the server answers.
	 */
	private synchronized void enableIncidentMode(HttpServletRequest req) {
		// 장애모드 동작 방식에 따라 에이전트를 OFF하거나 장애모드 전환처리
		if (turnOffAgentWhenIncident) {
			logger.error("통합인증서버 장애발생(에이전트 필터 Turn Off)");
			logService.sendMessage(null, "error", "AGENT_EXCEPTION", "통합인증서버 장애발생(에이전트 필터 Turn Off)", req, null);
			initialized = false; // 장애발생시 에이전트 OFF
		} else if (turnOnIncidentModeWhenIncident) {
			logger.error("통합인증서버 장애발생(에이전트 장애모드 전환)");
			logService.sendMessage(null, "error", "AGENT_EXCEPTION", "통합인증서버 장애발생(에이전트 장애모드 전환)", req, null);
			normalMode = false; // 장애발생시 에이전트 장애모드로 전환
		}
		if (recoveryTimerThread == null || !recoveryTimerThread.isAlive()) { // 복구 스레드는 하나만 동작시킨다.
			recoveryTimerThread = new RecoveryTimerThread(this);
			recoveryTimerThread.start();
		}
	}

	/**
	 * Makes up to RETRY_COUNT attempts and returns the first result that does not throw, even if
	 * it is false. isNormalMode records that some attempt completed; if all three throw,
	 * enableIncidentMode runs and false is returned. Example: throw, throw, true returns true
	 * after two reported failures with no mode change.
	 */
	private boolean retryIsValidLogin(HttpServletRequest req, HttpServletResponse res) {
		boolean validLogin = false;
		boolean isNormalMode = false;
		for (int i = 0; i < RETRY_COUNT; i++) {
			try {
				logger.warn("{}회 재시도 중...", i + 1);
				validLogin = isValidLogin(req, res);
				isNormalMode = true;
				break; // 재검사 시 오류가 발생하지 않으면 반복 중지.
			} catch (Exception e) {
				logger.warn("토큰 유효성 검사도중 에러 발생 (" + (i + 1) + "회 재시도)", e);
				logService.sendMessage(null, "warn", "AGENT_TOKEN_VALIDATION_FAIL", "토큰 유효성 검사도중 에러 발생 (" + (i + 1) + "회 재시도)", req, e);
			}
		}

		if (!isNormalMode) {
			enableIncidentMode(req);
		}

		return validLogin;
	}

	/**
	 * Chooses the validator by the current mode. Exceptions from it propagate to the callers in
	 * doFilter, which decide whether to retry.
	 */
	private boolean isValidLogin(HttpServletRequest req, HttpServletResponse res) {
		if (normalMode)
			return this.loginValidator.isValidLogin(req, res);
		else
			return this.incidentLoginValidator.isValidLogin(req, res);
	}

	/**
	 * Replays login after the application returned 401, using the token already held by the
	 * current mode's validator. Normal mode goes through ssoResProcessor, incident mode through
	 * loginService. The result tells doFilter whether a login request is still needed.
	 */
	private boolean unauthorizedProcessLogin(HttpServletRequest req, HttpServletResponse res) throws UnsupportedEncodingException {
		// 통합인증서버로 리다이렉트 하지 않고 기존 토큰값으로 바로 로그인 한다.
		if (normalMode) {
			logger.info("시스템 세션이상으로 재로그인 요청. 유효한 토큰값이 있어 통합인증으로 전환되지 않고 직접 로그인시도.");
			String token = this.loginValidator.getExistToken(req); // 다시 로그인시도시 동일한 토큰값으로 로그인하도록 기존 토큰값 사용
			String requestedUri = WebUtils.createRequestedUriWithQueryParams(req);
			req.setAttribute("loginRequestedUri", requestedUri); // 재로그인 후에 기존 URL로 리다이렉트 시키기 위해서 현재의 요청 URL을 요청 속성에 담아둔다.

			return this.ssoResProcessor.processLogin(req, res, token);
		} else {
			logger.info("시스템 세션이상으로 재로그인 요청. 유효한 토큰값이 있어 직접 로그인시도.");
			String token = this.incidentLoginValidator.getExistToken(req); // 다시 로그인시도시 동일한 토큰값으로 로그인하도록 기존 토큰값 사용

			String requestedUri = WebUtils.createRequestedUriWithQueryParams(req);
			req.setAttribute("loginRequestedUri", requestedUri); // 재로그인 후에 기존 URL로 리다이렉트 시키기 위해서 현재의 요청 URL을 요청 속성에 담아둔다.
			return this.loginService.processLogin(req, res, token);
		}
	}

	/**
	 * Logs out according to the mode. Normal mode sends the logout request to the authentication
	 * server; incident mode logs out locally, then runs the configured logout action or shows the
	 * login form. While the agent is off, the configured action is tried first and ends the method
	 * if it handles the response.
	 */
	private void generateLogoutRequest(HttpServletRequest req, HttpServletResponse res) {
		if (!initialized) { // 필터가 동작중이 아닌경우에도 설정된 장애모드 로그아웃 동작은 처리.
			boolean result = doLogoutActionIfNeed(req, res);
			if (result) // 로그아웃 동작을 처리하지 못한 경우에는 아래의 코드를 계속 수행한다.
				return;
		}
		if (normalMode) {
			this.ssoReqGenerator.generateLogoutRequest(req, res);
		} else {
			this.loginService.logout(req, res);

			// 장애모드 로그아웃 동작 처리
			if (!doLogoutActionIfNeed(req, res)) {
				this.loginService.generateLoginForm(req, res);
			}
		}
	}

	/**
	 * Returns true only when it wrote the response. The value is split at its first colon, e.g.
	 * forward:/logout.jsp gives type forward and content /logout.jsp, and the type is compared
	 * ignoring case. A blank value, no colon, an unknown type or an exception all return false, so
	 * the caller falls back to its own logout response.
	 */
	private boolean doLogoutActionIfNeed(HttpServletRequest req, HttpServletResponse res) {
		if (this.incidentLogoutAction == null || this.incidentLogoutAction.trim().length() == 0)
			return false;

		try {
			int posColon = this.incidentLogoutAction.indexOf(":");
			if (posColon < 0)
				return false;

			String actionType = this.incidentLogoutAction.substring(0, posColon);
			String actionContent = this.incidentLogoutAction.substring(posColon + 1);
			if (INCIDENT_ACTION_TYPE_RAW.equalsIgnoreCase(actionType)) {
				PrintWriter writer = res.getWriter();
				writer.write(actionContent);
				return true;
			} else if (INCIDENT_ACTION_TYPE_REDIRECT.equalsIgnoreCase(actionType)) {
				res.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
				res.sendRedirect(actionContent);
				return true;
			} else if (INCIDENT_ACTION_TYPE_FORWARD.equalsIgnoreCase(actionType)) {
				RequestDispatcher dispatcher = req.getRequestDispatcher(actionContent);
				dispatcher.forward(req, res);
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			logger.error("장애모드 로그아웃 동작처리 도중 에러 발생 : " + e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Starts a new login: a request to the authentication server in normal mode, the local login
	 * form in incident mode.
	 */
	private void generateLoginRequest(HttpServletRequest req, HttpServletResponse res) {
		if (normalMode) {
			logger.warn("유효한 토큰이 존재하지 않아 통합인증으로 로그인 요청합니다.");
			this.ssoReqGenerator.generateLoginRequest(req, res);
		} else {
			this.loginService.generateLoginForm(req, res);
		}
	}

	/**
	 * Completes a login on the login response path with the token the mode's validator already
	 * holds. doFilter stops when this returns true.
	 */
	private boolean processLogin(HttpServletRequest req, HttpServletResponse res) {
		if (normalMode) {
			String token = this.loginValidator.getExistToken(req);
			return this.ssoResProcessor.processLogin(req, res, token);
		} else {
			String token = this.incidentLoginValidator.getExistToken(req);
			return loginService.processLogin(req, res, token);
		}
	}

	/**
	 * Loads configuration only when the systemConfigFilePath init parameter is non-blank.
	 * Otherwise every component stays null until initAgent(String...) supplies file paths.
	 */
	@Override
	public void init(FilterConfig config) throws ServletException {

		String configPath = config.getInitParameter("systemConfigFilePath");
		if (configPath != null && configPath.trim().length() > 0) {
			this.configFileList = new String[]{configPath};
			initAgent();
		}
	}

	/**
	 * Replaces the file list and reloads. A null or empty argument is ignored and the current
	 * configuration kept.
	 */
	public void initAgent(String... configFiles) {
		if (configFiles != null && configFiles.length > 0) {
			this.configFileList = configFiles;
			initAgent();
		}
	}

	/**
	 * Merges the bundled default properties with the configured files, file values winning, and
	 * hands the result to initFilter. An IOException while reading leaves the previously loaded
	 * components and flags unchanged.
	 */
	private void initAgent() {
		try {
			if (this.configFileList == null || this.configFileList.length == 0) {
				logger.error("디폴트 에이전트 프로퍼티 파일 로드중 에러발생. 설정파일의 위치가 지정되지 않았습니다.");
				initialized = false;
			}

			Map<String, String> configDatas = loadConfigDatas();

			Properties properties = PropertiesReader.readProperties("hmon/agent/filter/config/default-config.properties");
			Map<String, String> defaultConfigDatas = PropertiesReader.convertPropertiesToMap(properties);
			defaultConfigDatas.putAll(configDatas); // 설정파일의 값이 디폴트 값을 덮어씀
			initFilter(defaultConfigDatas);

		} catch (IOException e) {
			logger.error("디폴트 에이전트 프로퍼티 파일 로드중 에러발생. 에이전트 필터가 정상동작 하지 않을 수 있습니다.", e);
			if (logService != null) // 최초 초기화에서는 아직 logService가 없다.
				logService.sendMessage(null, "error", "AGENT_INIT_FAIL", "디폴트 에이전트 프로퍼티 파일 로드중 에러발생", null, e);
		}
	}

	/**
	 * Reads each file in order into one map, so a key in a later file replaces the same key from
	 * an earlier one.
	 */
	private Map<String, String> loadConfigDatas() throws IOException {
		Map<String, String> configDatas = new HashMap<String, String>();
		for (String path : this.configFileList) {
			Properties properties = PropertiesReader.readProperties(path);
			configDatas.putAll(PropertiesReader.convertPropertiesToMap(properties));
		}
		return configDatas;
	}

	/**
	 * Builds each component through ClassUtil from the class name stored under its key and reads
	 * the flags; initialized becomes true only after every step succeeds. If a step throws, fields
	 * set before it keep their new values and later ones keep their previous values. The catch
	 * does not change initialized.
	 */
	private void initFilter(Map<String, String> configDatas) {

		try {
			logger.debug("시스템 에이전트 필터 초기화. 파라미터 정보 : " + configDatas);

			this.adminAllowedIps = Arrays.asList(configDatas.get("hmon.admin.allowedIps").trim().split("\\s*,\\s*"));

			this.uriPatternChecker = (UriPatternChecker) ClassUtil.createInstanceAndInit("hmon.uri.patternCheckerClassName", configDatas);

			this.ssoReqGenerator = (SSOReqGenerator) ClassUtil.createInstanceAndInit("hmon.sso.reqGeneratorClassName", configDatas);

			this.ssoResProcessor = (SSOResProcessor) ClassUtil.createInstanceAndInit("hmon.sso.resProcessorClassName", configDatas);

			this.loginValidator = (LoginValidator) ClassUtil.createInstanceAndInit("hmon.sso.loginValidatorClassName", configDatas);

			enableDebug = Boolean.valueOf(configDatas.get("hmon.debug.enable"));

			this.loginService = (LoginService) ClassUtil.createInstanceAndInit("hmon.sso.loginServiceClassName", configDatas);

			this.tokenService = (TokenService) ClassUtil.createInstanceAndInit("hmon.sso.tokenServiceClassName", configDatas);

			this.incidentLoginValidator = (LoginValidator) ClassUtil.createInstanceAndInit("hmon.sso.incidentLoginValidatorClassName", configDatas);

			this.otpService = (OtpService) ClassUtil.createInstanceAndInit("hmon.sso.otpServiceClassName", configDatas);

			this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);

			// Boolean.valueOf yields false for a missing or non-true value, so both incident
			// reactions are off unless configured.
			this.turnOffAgentWhenIncident = Boolean.valueOf(configDatas.get("hmon.sso.incident.turnOffAgent"));

			this.turnOnIncidentModeWhenIncident = Boolean.valueOf(configDatas.get("hmon.sso.incident.turnOnIncidentMode"));

			this.incidentLogoutAction = configDatas.get("hmon.sso.incident.logoutAction");

			initialized = true; // 필터 설정 로딩이 완료되면 필터가 동작하도록 설정
			logger.info("에이전트 필터로딩완료.");
		} catch (Exception e) {
			logger.error("시스템 에이전트 필터 초기화중 에러가 발생했습니다. 에이전트가 동작하지 않도록 설정됩니다.", e);
			if (logService != null) // 최초 초기화에서는 아직 logService가 없다.
				logService.sendMessage(null, "error", "AGENT_INIT_FAIL", "시스템 에이전트 필터 초기화중 에러 발생", null, e);
		}
	}

	public static boolean testUriMatch(String pattern, String uri) {
		AntPathMatcher matcher = new AntPathMatcher();
		return matcher.match(pattern, uri);
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Health-check thread started by enableIncidentMode. As an inner class it uses the filter's
	 * logger and logService.
	 */
	public class RecoveryTimerThread extends Thread {

		private SSOFilter ssoFilter;

		public RecoveryTimerThread(SSOFilter ssoFilter) {
			this.ssoFilter = ssoFilter;
		}

		/**
		 * Sleeps delayTime seconds, then asks the validator whether the authentication server is
		 * active. On the first active answer it restores normal mode, turns the agent on and ends.
		 * Requires loginValidator to be a DefaultLoginValidator for the cast below.
		 */
		@Override
		public void run() {

			logger.info("통합인증시스템 Health Check 스레드 시작");

			try {
				// If the interrupt arrives while the server check runs and the server is still
				// down, the loop exits here without an exception.
				while (!Thread.currentThread().isInterrupted()) {
					logger.info(ssoFilter.getDelayTime() + "초 후 통합인증시스템 확인");
					Thread.sleep(ssoFilter.getDelayTime() * 1000);

					boolean isServerActive = ((DefaultLoginValidator) ssoFilter.getLoginValidator()).isServerActive();

					if (isServerActive) {
						logger.info("통합인증시스템 정상");
						ssoFilter.setNormalMode(true);
						ssoFilter.setInitialized(true);
						break;
					} else {
						logger.info("통합인증시스템 장애");
					}
				}
			} catch (InterruptedException e) {
				// An interrupt from turnOffAgent or turnOffIncidentMode arrives here during sleep,
				// so a deliberate stop is also logged and reported as an error.
				logger.error("통합인증시스템 Health Check 스레드 에러 발생 : {}", e.getMessage());
				logService.sendMessage(null, "error", "AGENT_EXCEPTION", "통합인증시스템 Health Check 스레드 에러 발생", null, e);
			}

			logger.info("통합인증시스템 Health Check 스레드 종료");
		}
	}

}
