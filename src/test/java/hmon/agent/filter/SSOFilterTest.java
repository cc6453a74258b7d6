/*
 * Tests the filter's normal mode against the SsoServerStub that AgentTestSupport starts. It covers
 * startup, SSO login redirects, app hand-over pages, the login response, token lookup from
 * parameter, cookie or session, logout, admin URIs, the re-login after 401, the user-id validator,
 * log delivery and debug dumps. Tokens from sso.issueToken pass the server's check, while made-up
 * strings such as "forged" or "unknown" do not. Each test starts its own filter. Assertions read
 * the mock response's redirect, forward, content or cookies, and whether the chain received the
 * request.
 */
package hmon.agent.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletResponse;

import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

/**
 * 정상모드(통합인증서버 연계)의 작업들.
 */
public class SSOFilterTest extends AgentTestSupport {

	/**
	 * Servlet at the end of the chain that only sets 401, used to trigger the filter's handling of
	 * unauthorized responses.
	 */
	private static final Servlet UNAUTHORIZED_APP = new HttpServlet() {
		private static final long serialVersionUID = 1L;

		@Override
		public void service(ServletRequest req, ServletResponse res) {
			((HttpServletResponse) res).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		}
	};

	private String loginRedirectPrefix() {
		// systemId=EXAMPLE comes from the example config and is the first pair in every login
		// redirect.
		return ssoAddress() + "/sso/login?systemId=EXAMPLE&";
	}

	@Test
	public void startsFromWebXmlInitParamOrFromCode() throws Exception {
		SSOFilter fromWebXml = startFilter();
		assertTrue(fromWebXml.isInitialized());
		// 디폴트 설정의 loginReqUri 위에 시스템 설정의 호스트와 포트가 합쳐진다.
		assertTrue(doFilter(fromWebXml, get("/protected/index.jsp"), new MockFilterChain()).getRedirectedUrl().startsWith(loginRedirectPrefix()));

		SSOFilter fromCode = new SSOFilter();
		// initAgent takes the default config path and the system config path directly, with no
		// FilterConfig involved.
		fromCode.initAgent("example/hmon-agent.properties", writeConfig().getPath());
		assertTrue(doFilter(fromCode, get("/protected/index.jsp"), new MockFilterChain()).getRedirectedUrl().startsWith(loginRedirectPrefix()));

		// 점이 없는 호스트명도 시작된다.
		assertTrue(startFilter("hmon.sso.server.host=ssohost").isInitialized());

		SSOFilter withoutConfig = new SSOFilter();
		// Without the systemConfigFilePath init param, init does not throw and leaves the filter
		// uninitialized.
		withoutConfig.init(new MockFilterConfig());
		assertFalse(withoutConfig.isInitialized());
	}

	@Test
	public void protectedUriWithoutValidTokenIsSentToSsoLogin() throws Exception {
		SSOFilter filter = startFilter();
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse res = doFilter(filter, get("/protected/index.jsp", "a", "1", "LOGIN_TOKEN", "unknown"), chain);

		// A null recorded request means the chain was never called.
		assertNull(chain.getRequest());
		// The parameter order is fixed. The rejected token is passed on and TEMPORARY_LOGIN_TOKEN
		// is empty. loginRequestedUri drops LOGIN_TOKEN but keeps a=1, then the client IP and the
		// encoded response address follow.
		assertEquals(loginRedirectPrefix() + "LOGIN_TOKEN=unknown&TEMPORARY_LOGIN_TOKEN=&loginRequestedUri=%2Fprotected%2Findex.jsp%3Fa%3D1"
				+ "&clientIp=127.0.0.1&loginResAddress=http%3A%2F%2Flocalhost", res.getRedirectedUrl());

		MockFilterChain excluded = new MockFilterChain();
		// Under the example config, /protected/public/ is excluded and /index.html is not
		// included, so both reach the chain without a token.
		doFilter(filter, get("/protected/public/notice.html"), excluded);
		assertNotNull(excluded.getRequest());
		MockFilterChain notIncluded = new MockFilterChain();
		doFilter(filter, get("/index.html"), notIncluded);
		assertNotNull(notIncluded.getRequest());
	}

	@Test
	public void redirectFailureIsReportedAsAgentException() throws Exception {
		MockHttpServletResponse committed = new MockHttpServletResponse();
		// A committed response makes the login redirect fail, and the filter reports that as
		// AgentException with the message checked below.
		committed.setCommitted(true);
		try {
			startFilter().doFilter(get("/protected/index.jsp"), committed, new MockFilterChain());
			throw new AssertionError("AgentException 없음");
		} catch (AgentException e) {
			assertEquals("통합인증 웹으로의 로그인 리다이렉트 페이지 생성도중 에러발생.", e.getMessage());
		}
	}

	@Test
	public void appClientGetsAppHandOverPageFromSsoServerTemplate() throws Exception {
		SSOFilter filter = startFilter();
		MockHttpServletRequest android = get("/protected/index.jsp");
		// A user agent naming both Android and HMON_APP gets the hand-over page built from the
		// server's template. The page carries the app link, the Android path and the package name.
		android.addHeader("User-Agent", "Mozilla/5.0 (Linux; Android 14) HMON_APP");
		String page = doFilter(filter, android, new MockFilterChain()).getContentAsString();
		assertTrue(page, page.contains("통합인증서버 템플릿"));
		assertTrue(page, page.contains("href=\"hmonapp://login?systemId=EXAMPLE&loginRequestedUri=/protected/index.jsp&loginResAddress="));
		assertTrue(page, page.contains(ssoAddress() + "/sso/app/android"));
		assertTrue(page, page.contains("com.example.hmon"));

		// runAppMode=true selects the app page for a plain iPhone browser too, here with the iOS
		// path.
		MockHttpServletRequest runAppMode = get("/protected/index.jsp", "runAppMode", "true");
		runAppMode.addHeader("User-Agent", "Mozilla/5.0 (iPhone)");
		page = doFilter(filter, runAppMode, new MockFilterChain()).getContentAsString();
		assertTrue(page, page.contains(ssoAddress() + "/sso/app/ios"));
	}

	@Test
	public void appTemplateFallsBackToLocalFileWhenSsoServerFails() throws Exception {
		// Pointing the template URL at a missing server path makes the filter use its local
		// template file instead.
		SSOFilter filter = startFilter("hmon.sso.appForwardTemplateUrl=/sso/no-such-template.html");
		MockHttpServletRequest app = get("/protected/index.jsp");
		app.addHeader("User-Agent", "HMON_APP");
		String page = doFilter(filter, app, new MockFilterChain()).getContentAsString();
		assertTrue(page, page.contains("앱 열기 (com.example.hmon)"));
	}

	@Test
	public void loginResponseKeepsTokenAndForwardsToCreateDomainSession() throws Exception {
		// Issued by the server, so validation succeeds and yields user kim.
		String token = sso.issueToken("kim");
		SSOFilter filter = startFilter();
		MockHttpServletRequest req = get("/login-res-hmon-agent.hmon", "LOGIN_TOKEN", token, "loginRequestedUri", "/protected/index.jsp?a=1");
		MockHttpServletResponse res = doFilter(filter, req, new MockFilterChain());

		assertEquals("/createDomainSession.jsp", res.getForwardedUrl());
		assertEquals("kim", req.getAttribute("AUTH_KEY"));
		assertEquals("kim", ((Map<?, ?>) req.getAttribute("AUTH_INFO")).get("NAME"));
		assertEquals("/protected/index.jsp?a=1", req.getAttribute("loginRequestedUri"));
		assertEquals(token, req.getSession().getAttribute("LOGIN_TOKEN"));
		// By default the token is kept both in the session and in a LOGIN_TOKEN cookie.
		assertEquals(token, res.getCookie("LOGIN_TOKEN").getValue());

		// 쿠키 사용 안함이면 세션에만 남는다.
		SSOFilter noCookie = startFilter("hmon.sso.cookie.use=false");
		res = doFilter(noCookie, get("/login-res-hmon-agent.hmon", "LOGIN_TOKEN", token), new MockFilterChain());
		assertEquals("/createDomainSession.jsp", res.getForwardedUrl());
		assertNull(res.getCookie("LOGIN_TOKEN"));

		// 검증에 실패한 토큰이면 다시 로그인 요청.
		res = doFilter(filter, get("/login-res-hmon-agent.hmon", "LOGIN_TOKEN", "forged"), new MockFilterChain());
		assertTrue(res.getRedirectedUrl().startsWith(loginRedirectPrefix()));
	}

	@Test
	public void validTokenFromParameterCookieOrSessionReachesApplication() throws Exception {
		String token = sso.issueToken("lee");
		SSOFilter filter = startFilter();

		MockFilterChain byParameter = new MockFilterChain();
		// Each of the three sources alone is enough to reach the application.
		doFilter(filter, get("/protected/index.jsp", "LOGIN_TOKEN", token), byParameter);
		assertNotNull(byParameter.getRequest());

		MockHttpServletRequest withCookie = get("/protected/index.jsp");
		withCookie.setCookies(new Cookie("LOGIN_TOKEN", token));
		MockFilterChain byCookie = new MockFilterChain();
		doFilter(filter, withCookie, byCookie);
		assertNotNull(byCookie.getRequest());

		MockHttpServletRequest withSession = get("/protected/index.jsp");
		withSession.getSession().setAttribute("LOGIN_TOKEN", token);
		MockFilterChain bySession = new MockFilterChain();
		doFilter(filter, withSession, bySession);
		assertNotNull(bySession.getRequest());

		MockFilterChain temporary = new MockFilterChain();
		// A TEMPORARY_LOGIN_TOKEN parameter sends even a valid token back to SSO login, and both
		// values are carried on.
		MockHttpServletResponse res = doFilter(filter, get("/protected/index.jsp", "LOGIN_TOKEN", token, "TEMPORARY_LOGIN_TOKEN", "t"), temporary);
		assertNull(temporary.getRequest());
		assertTrue(res.getRedirectedUrl().startsWith(loginRedirectPrefix() + "LOGIN_TOKEN=" + token + "&TEMPORARY_LOGIN_TOKEN=t&"));
	}

	@Test
	public void logoutClearsAgentStateAndGoesToSsoLogout() throws Exception {
		SSOFilter filter = startFilter();
		MockHttpServletRequest req = get("/logout-hmon-agent.hmon", "closeWindow", "true");
		MockHttpSession session = (MockHttpSession) req.getSession();
		session.setAttribute("LOGIN_TOKEN", "t");
		session.setAttribute("AUTH_KEY", "kim");
		// A non-agent attribute, used to show that logout removes only the agent's keys.
		session.setAttribute("APP_DATA", "kept");
		req.setCookies(new Cookie("LOGIN_TOKEN", "t"));
		MockHttpServletResponse res = doFilter(filter, req, new MockFilterChain());

		// closeWindow is passed through to the SSO logout address.
		assertEquals(ssoAddress() + "/sso/logout?closeWindow=true", res.getRedirectedUrl());
		assertNull(session.getAttribute("LOGIN_TOKEN"));
		assertNull(session.getAttribute("AUTH_KEY"));
		assertEquals("kept", session.getAttribute("APP_DATA"));
		assertEquals(0, res.getCookie("LOGIN_TOKEN").getMaxAge());

		MockHttpServletRequest app = get("/logout-hmon-agent.hmon");
		app.addHeader("User-Agent", "HMON_APP");
		// An app user agent gets a LOGOUT page linking to the app's logout scheme instead of a
		// redirect.
		String page = doFilter(filter, app, new MockFilterChain()).getContentAsString();
		assertTrue(page, page.contains("<title>LOGOUT</title>"));
		assertTrue(page, page.contains("hmonapp://logout?\""));
	}

	@Test
	public void adminUrisAnswerAndChangeAgentState() throws Exception {
		SSOFilter filter = startFilter();
		// Turning on an agent that is already on is refused with a message, not an error status.
		assertEquals("에이전트 Turn On 실패(Turn Off 상태가 아님)", doFilter(filter, get("/on-hmon-agent.hmon"), null).getContentAsString());
		assertEquals("에이전트 Turn Off 성공", doFilter(filter, get("/off-hmon-agent.hmon"), null).getContentAsString());

		MockFilterChain unchecked = new MockFilterChain();
		doFilter(filter, get("/protected/index.jsp"), unchecked);
		// While off, protected URIs go straight to the application.
		assertNotNull(unchecked.getRequest());

		assertEquals("에이전트 Turn On 성공", doFilter(filter, get("/on-hmon-agent.hmon"), null).getContentAsString());
		assertTrue(doFilter(filter, get("/protected/index.jsp"), new MockFilterChain()).getRedirectedUrl().startsWith(loginRedirectPrefix()));
		assertEquals("에이전트 Reload 성공", doFilter(filter, get("/reload-hmon-agent.hmon"), null).getContentAsString());
		// Reload leaves the filter initialized.
		assertTrue(filter.isInitialized());

		// 허용되지 않은 IP에서는 상태를 바꾸지 못한다.
		MockHttpServletRequest remote = get("/off-hmon-agent.hmon");
		remote.setRemoteAddr("10.1.2.3");
		// A caller outside the allowed addresses gets 403 and the state is left unchanged.
		assertEquals(HttpServletResponse.SC_FORBIDDEN, doFilter(filter, remote, null).getStatus());
		assertTrue(filter.isInitialized());
		// allowedIps takes a comma list, and the space after the comma is tolerated.
		assertEquals("에이전트 Turn Off 성공", doFilter(startFilter("hmon.admin.allowedIps=127.0.0.1, 10.1.2.3"), remote, null).getContentAsString());
	}

	@Test
	public void unauthorizedApplicationLogsInAgainWithValidToken() throws Exception {
		SSOFilter filter = startFilter();
		MockHttpServletRequest req = get("/protected/index.jsp", "a", "1");
		req.setCookies(new Cookie("LOGIN_TOKEN", sso.issueToken("choi")));
		// The cookie token is valid but the app answers 401. The filter then logs the user in
		// again by forwarding to /createDomainSession.jsp with the original URI and query.
		MockHttpServletResponse res = doFilter(filter, req, new MockFilterChain(UNAUTHORIZED_APP));
		assertEquals("/createDomainSession.jsp", res.getForwardedUrl());
		assertEquals("choi", req.getAttribute("AUTH_KEY"));
		assertEquals("/protected/index.jsp?a=1", req.getAttribute("loginRequestedUri"));

		// Without any token, a 401 leads to the SSO login redirect instead.
		res = doFilter(filter, get("/public.jsp"), new MockFilterChain(UNAUTHORIZED_APP));
		assertTrue(res.getRedirectedUrl().startsWith(loginRedirectPrefix()));
	}

	@Test
	public void userIdValidatorRetriesWithUserIdParameter() throws Exception {
		// Only the issuing matters here; the returned token value is never used.
		sso.issueToken("park");
		// The paramName list is tried in order. The empty userId is passed over and empNo=park is
		// used.
		SSOFilter filter = startFilter("hmon.sso.loginValidatorClassName=hmon.agent.filter.sso.validate.UserIdLoginValidator",
				"hmon.sso.userIdLoginValidator.paramName=userId, empNo");
		MockFilterChain known = new MockFilterChain();
		doFilter(filter, get("/protected/index.jsp", "userId", "", "empNo", "park"), known);
		assertNotNull(known.getRequest());

		MockFilterChain unknown = new MockFilterChain();
		doFilter(filter, get("/protected/index.jsp", "empNo", "nobody"), unknown);
		// An id the server never issued a token for keeps the request from the application.
		assertNull(unknown.getRequest());
	}

	@Test
	public void logServiceSendsEventsToAdminHostOfHmonDomain() throws Exception {
		for (String host : new String[] { "hmon.test", "devhmon.test" }) {
			SSOFilter filter = startFilter("hmon.sso.server.host=" + host);
			doFilter(filter, get("/off-hmon-agent.hmon"), null);
			// Log delivery is checked for both host names, one after the other.
			String log = awaitLog("/off-hmon-agent.hmon");
			assertTrue(log, log.contains("\"event\":\"AGENT_STATUS_CHANGE\""));
			assertTrue(log, log.contains("\"system_id\":\"EXAMPLE\""));
			assertTrue(log, log.contains("GET http://localhost/off-hmon-agent.hmon"));
			// Clearing the received logs keeps the second host's check from matching the first
			// host's log.
			sso.getReceivedLogs().clear();
		}
	}

	private String awaitLog(String text) throws InterruptedException {
		// Logs arrive asynchronously, so this polls up to 100 times at 50 ms, about five seconds,
		// before failing.
		for (int i = 0; i < 100; i++) {
			for (String log : sso.getReceivedLogs()) {
				if (log.contains(text)) {
					return log;
				}
			}
			Thread.sleep(50);
		}
		throw new AssertionError("관리도구 로그가 도착하지 않음");
	}

	@Test
	public void debugModeLogsEachRequestDump() throws Exception {
		// The debug parameter alone prints nothing; only hmon.debug.enable=true writes the dump to
		// System.err.
		assertFalse(stderrOf(startFilter(), get("/protected/index.jsp", "debug", "off")).contains("RequestDump"));
		String log = stderrOf(startFilter("hmon.debug.enable=true"), get("/protected/index.jsp", "debug", "on"));
		assertTrue(log, log.contains("SSOFilter Debug용 RequestDump\nGET http://localhost/protected/index.jsp?debug=on"));
	}

	private String stderrOf(SSOFilter filter, MockHttpServletRequest req) throws Exception {
		PrintStream original = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// An autoflushing UTF-8 stream keeps the Korean dump text intact. System.err is restored
		// in finally, even if the filter throws.
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			doFilter(filter, req, new MockFilterChain());
		} finally {
			System.setErr(original);
		}
		return captured.toString("UTF-8");
	}
}
