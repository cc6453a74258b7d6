/*
 * Exercises the filter's incident mode against the in-memory user tables. It covers switching the
 * mode on and off through admin URIs, falling into it when the SSO server port is closed, and
 * returning once a server listens there. It also covers the agent's own login form, submit, OTP
 * and logout handling. Class setup inserts the users, the OTP-exempt address range and the OTP
 * flags the login tests depend on. Each test starts its own filter from a fresh config file, using
 * helpers that enter incident mode, post login forms and pull out the page's alert text.
 */
package hmon.agent.filter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

import stub.sso.SsoServerStub;

/**
 * 장애모드: 수동 전환, 통합인증서버 장애시 전환과 복구, 자체 로그인 폼/제출/로그아웃.
 */
public class IncidentModeTest extends AgentTestSupport {
	private static final String DEFAULT_ALERT = "예기치 못한 오류로 인해 임시로그인 페이지로 전환합니다.";

	@BeforeClass
	public static void insertUsers() throws Exception {
		// Sets the OTP number that later submits treat as valid for otpuser; it must be set before
		// any filter checks an OTP.
		System.setProperty("motp.stub.number.otpuser", "123456");
		// Uses the same DB_URL as the filter config, so these rows are what the filter reads.
		// JUnit 4 runs the superclass class setup first, so the SSO server is already up here.
		try (Connection conn = DriverManager.getConnection(DB_URL, "sa", ""); Statement stmt = conn.createStatement()) {
			// PERSG '3' marks gone, whom the login rejects as a retired user; hong and otpuser
			// carry '1'.
			stmt.execute("INSERT INTO ZHRT_COMM_INSA (BUKRS, ENAME, ZCESID, ZCESPW, PERSG) VALUES "
					+ "('1000', '홍길동', 'hong', 'pw1', '1'), ('1000', '퇴사자', 'gone', 'pw3', '3'), ('1000', '오티피', 'otpuser', 'pw2', '1')");
			stmt.execute("INSERT INTO SA_HANMI.V_TEMP_PERNR (KNAME, GW_ID, USER_PASSWD) VALUES ('협력사', 'partner1', 'pw4')");
			stmt.execute("INSERT INTO CES_COMM_USER_IP (IP_SEQ, BUKRS, TYP_CD, START_IP, END_IP) VALUES (1, '1000', 'OTP', '10.1.0.0', '10.1.255.255')");
			// Only otpuser and partner1 carry 'Y'. hong has 'N', so hong never gets an OTP prompt.
			stmt.execute("INSERT INTO OTP_USERID (USERID, USER_FLAG) VALUES ('otpuser', 'Y'), ('partner1', 'Y'), ('hong', 'N')");
		}
	}

	private static SSOFilter startIncidentFilter(String... overrides) throws Exception {
		SSOFilter filter = startFilter(overrides);
		// A null chain works because admin URIs are answered by the filter itself; reaching the
		// chain would throw NullPointerException.
		assertEquals("장애모드 Turn On 성공", doFilter(filter, get("/incident-on-hmon-agent.hmon"), null).getContentAsString());
		return filter;
	}

	private static MockHttpServletResponse submit(SSOFilter filter, String remoteAddr, String... params) throws Exception {
		MockHttpServletRequest req = new MockHttpServletRequest("POST", "/login-submit-hmon-agent.hmon");
		req.setRemoteAddr(remoteAddr);
		// Every submit asks to return to the same URI with a query, which the login-res redirect
		// later carries encoded.
		req.addParameter("loginRequestedUri", "/protected/index.jsp?a=1");
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
		}
		return doFilter(filter, req, null);
	}

	private static String alertOf(MockHttpServletResponse res) throws Exception {
		String page = res.getContentAsString();
		// Takes the text between the first alert paragraph tag and the next closing tag. Without
		// an alert paragraph, indexOf returns -1, so the text taken is wrong or substring throws.
		int start = page.indexOf("<p class=\"alert\">") + "<p class=\"alert\">".length();
		return page.substring(start, page.indexOf("</p>", start));
	}

	private static int closedPort() throws Exception {
		// Binds an ephemeral port and closes it at once, leaving a port nothing listens on. Filter
		// calls to it then fail as they would with the SSO server down.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Test
	public void incidentModeTurnsOnAndOffByHand() throws Exception {
		SSOFilter filter = startIncidentFilter();
		// A second turn-on is refused with a message rather than an error status. A protected page
		// then gets the incident login form with the default alert.
		assertEquals("장애모드 Turn On 실패(이미 장애모드로 동작중)", doFilter(filter, get("/incident-on-hmon-agent.hmon"), null).getContentAsString());
		assertEquals(DEFAULT_ALERT, alertOf(doFilter(filter, get("/protected/index.jsp"), new MockFilterChain())));

		assertEquals("장애모드 Turn Off 성공", doFilter(filter, get("/incident-off-hmon-agent.hmon"), null).getContentAsString());
		assertEquals("장애모드 Turn Off 실패(이미 정상모드로 복구되었음)", doFilter(filter, get("/incident-off-hmon-agent.hmon"), null).getContentAsString());
		// Once off, the same page is redirected to the SSO server's login again.
		assertTrue(doFilter(filter, get("/protected/index.jsp"), new MockFilterChain()).getRedirectedUrl().startsWith(ssoAddress() + "/sso/login?"));
	}

	@Test
	public void ssoServerFailureTurnsToIncidentModeAndRecoveryReturnsToNormal() throws Exception {
		int port = closedPort();
		SSOFilter filter = startFilter("hmon.sso.server.port=" + port);
		// The first request to the closed port already gets the incident form instead of a
		// redirect.
		assertEquals(DEFAULT_ALERT, alertOf(doFilter(filter, get("/protected/index.jsp"), new MockFilterChain())));

		SsoServerStub recovered = new SsoServerStub(port, "/login-res-hmon-agent.hmon", "http://localhost");
		try {
			String redirectedUrl = null;
			// Polls once a second for up to 30 seconds; the first response carrying a redirect
			// shows the filter is back in normal mode. If none arrives, redirectedUrl stays null
			// and the substring below fails the test with NullPointerException.
			for (int i = 0; i < 30 && redirectedUrl == null; i++) {
				Thread.sleep(1000);
				redirectedUrl = doFilter(filter, get("/protected/index.jsp"), new MockFilterChain()).getRedirectedUrl();
			}
			// Only the part up to and including '?' is compared, because the query holds
			// per-request values.
			assertEquals("http://localhost:" + port + "/sso/login?", redirectedUrl.substring(0, redirectedUrl.indexOf('?') + 1));
		} finally {
			recovered.stop();
		}
	}

	@Test
	public void ssoServerFailureTurnsAgentOffWhenConfigured() throws Exception {
		// With turnOffAgent=true, a server failure makes the filter pass the request to the
		// application and leaves it uninitialized.
		SSOFilter filter = startFilter("hmon.sso.server.port=" + closedPort(), "hmon.sso.incident.turnOffAgent=true");
		MockFilterChain chain = new MockFilterChain();
		doFilter(filter, get("/protected/index.jsp"), chain);
		assertNotNull(chain.getRequest());
		assertFalse(filter.isInitialized());

		// 401 응답 뒤의 재검사 도중 에이전트가 꺼져도 애플리케이션을 다시 호출하지 않는다.
		SSOFilter afterChain = startFilter("hmon.sso.server.port=" + closedPort(), "hmon.sso.incident.turnOffAgent=true");
		// An array lets the lambda count calls, since a captured local must be effectively final.
		int[] calls = { 0 };
		doFilter(afterChain, get("/public.jsp"), (rq, rs) -> {
			calls[0]++;
			((HttpServletResponse) rs).setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		});
		assertEquals(1, calls[0]);
		assertFalse(afterChain.isInitialized());
	}

	@Test
	public void repeatedSsoServerFailuresKeepOneRecoveryThread() throws Exception {
		// turnOnIncidentMode=false keeps the filter in normal mode, so each request tries the
		// closed port again and could start another recovery thread.
		SSOFilter filter = startFilter("hmon.sso.server.port=" + closedPort(), "hmon.sso.incident.turnOnIncidentMode=false");
		// The alive threads seen beforehand are subtracted, so threads left by other tests do not
		// count.
		Set<Thread> before = recoveryThreads();
		doFilter(filter, get("/protected/index.jsp"), new MockFilterChain());
		doFilter(filter, get("/protected/index.jsp"), new MockFilterChain());
		Set<Thread> started = recoveryThreads();
		started.removeAll(before);
		assertEquals(1, started.size());
		doFilter(filter, get("/off-hmon-agent.hmon"), null); // 복구 스레드 종료
	}

	private static Set<Thread> recoveryThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matched by class and only while alive, so finished recovery threads are ignored.
			if (thread instanceof SSOFilter.RecoveryTimerThread && thread.isAlive()) {
				threads.add(thread);
			}
		}
		return threads;
	}

	@Test
	public void protectedUriWithoutValidIncidentTokenGetsLoginForm() throws Exception {
		SSOFilter filter = startIncidentFilter("hmon.uri.includes=/app/protected/**");
		MockHttpServletRequest req = get("/app/protected/index.jsp", "a", "1", "LOGIN_TOKEN", "not-a-des-token");
		req.setContextPath("/app");
		String page = doFilter(filter, req, new MockFilterChain()).getContentAsString();
		// The form posts to the submit URI under the /app context path.
		assertTrue(page, page.contains("action=\"/app/login-submit-hmon-agent.hmon\""));
		// The hidden field keeps the full original URI and query, including the rejected
		// LOGIN_TOKEN.
		assertTrue(page, page.contains("value=\"/app/protected/index.jsp?a=1&LOGIN_TOKEN=not-a-des-token\""));
		assertTrue(page, page.contains(DEFAULT_ALERT));
	}

	@Test
	public void regularUserLogsInWithIncidentToken() throws Exception {
		SSOFilter filter = startIncidentFilter();
		MockHttpServletResponse res = submit(filter, "127.0.0.1", "id", "hong", "pw", "pw1");
		String redirectedUrl = res.getRedirectedUrl();
		// A successful submit redirects to the agent's own login-res URI. The new token comes
		// first and the encoded requested URI comes last.
		assertTrue(redirectedUrl, redirectedUrl.startsWith("/login-res-hmon-agent.hmon?LOGIN_TOKEN="));
		assertTrue(redirectedUrl, redirectedUrl.endsWith("&loginRequestedUri=%2Fprotected%2Findex.jsp%3Fa%3D1"));
		// The token is the value between the first '=' and the first '&', decoded because the
		// redirect carries it URL-encoded.
		String token = URLDecoder.decode(redirectedUrl.substring(redirectedUrl.indexOf('=') + 1, redirectedUrl.indexOf('&')), "UTF-8");

		MockHttpServletRequest loginRes = get("/login-res-hmon-agent.hmon", "LOGIN_TOKEN", token, "loginRequestedUri", "/protected/index.jsp?a=1");
		res = doFilter(filter, loginRes, new MockFilterChain());
		// Replaying login-res with that token behaves like the normal-mode login response. It
		// forwards to /createDomainSession.jsp with the user and URI as request attributes and
		// keeps the token in the session.
		assertEquals("/createDomainSession.jsp", res.getForwardedUrl());
		assertEquals("hong", loginRes.getAttribute("AUTH_KEY"));
		assertEquals("/protected/index.jsp?a=1", loginRes.getAttribute("loginRequestedUri"));
		assertEquals(token, loginRes.getSession().getAttribute("LOGIN_TOKEN"));

		MockHttpServletRequest withCookie = get("/protected/index.jsp");
		// Only the LOGIN_TOKEN cookie from that response authenticates this request.
		withCookie.setCookies(res.getCookie("LOGIN_TOKEN"));
		MockFilterChain chain = new MockFilterChain();
		doFilter(filter, withCookie, chain);
		assertNotNull(chain.getRequest());

		// 다른 토큰 키(hmon.sso.token.key)를 쓰는 에이전트는 이 토큰을 받지 않는다.
		MockFilterChain otherKey = new MockFilterChain();
		doFilter(startIncidentFilter("hmon.sso.token.key=OTHER_KEY"), withCookie, otherKey);
		// A null request here means that filter did not pass the request to its application.
		assertNull(otherKey.getRequest());
	}

	@Test
	public void otpIsCheckedForOtpUsersOutsideOtpIpRanges() throws Exception {
		SSOFilter filter = startIncidentFilter();
		assertEquals("OTP 번호가 입력되지 않았습니다.", alertOf(submit(filter, "10.9.9.9", "id", "otpuser", "pw", "pw2")));
		assertEquals("유효하지 않은 OTP 번호입니다.", alertOf(submit(filter, "10.9.9.9", "id", "otpuser", "pw", "pw2", "otp", "654321")));
		assertNotNull(submit(filter, "10.9.9.9", "id", "otpuser", "pw", "pw2", "otp", "123456").getRedirectedUrl());
		// 등록된 OTP 대역 안에서는 OTP를 묻지 않는다.
		assertNotNull(submit(filter, "10.1.255.255", "id", "otpuser", "pw", "pw2").getRedirectedUrl());
		assertEquals("OTP 번호가 입력되지 않았습니다.", alertOf(submit(filter, "10.2.0.0", "id", "otpuser", "pw", "pw2")));
	}

	@Test
	public void partnerUserIsCheckedInPartnerTableWithoutOtp() throws Exception {
		SSOFilter filter = startIncidentFilter();
		// partner=on checks partner1 in V_TEMP_PERNR. No OTP is asked, even though partner1 has
		// flag 'Y' and the address is outside the range.
		assertNotNull(submit(filter, "10.9.9.9", "id", "partner1", "pw", "pw4", "partner", "on").getRedirectedUrl());
		assertEquals("비밀번호가 일치하지 않습니다.", alertOf(submit(filter, "10.9.9.9", "id", "partner1", "pw", "x", "partner", "on")));
	}

	@Test
	public void failedLoginShowsFormWithReason() throws Exception {
		SSOFilter filter = startIncidentFilter();
		// Unknown id, wrong password and retired user each yield a distinct alert on the re-shown
		// form.
		assertEquals("사용자를 찾을 수 없습니다. 아이디를 확인해주세요.", alertOf(submit(filter, "127.0.0.1", "id", "nobody", "pw", "pw1")));
		assertEquals("비밀번호가 일치하지 않습니다.", alertOf(submit(filter, "127.0.0.1", "id", "hong", "pw", "wrong")));
		assertEquals("퇴사한 사용자입니다.", alertOf(submit(filter, "127.0.0.1", "id", "gone", "pw", "pw3")));
	}

	@Test
	public void incidentLogoutClearsLoginAndAppliesLogoutAction() throws Exception {
		MockHttpServletRequest req = logoutRequest();
		// With no logoutAction set, incident logout shows the login form with the default alert.
		MockHttpServletResponse res = doFilter(startIncidentFilter(), req, null);
		assertEquals(DEFAULT_ALERT, alertOf(res));
		assertNull(req.getSession().getAttribute("LOGIN_TOKEN"));
		assertNull(req.getSession().getAttribute("AUTH_KEY"));
		// Max age 0 shows an expiring LOGIN_TOKEN cookie was sent back.
		assertEquals(0, res.getCookie("LOGIN_TOKEN").getMaxAge());

		// The logoutAction prefix picks the response: raw: writes the text, redirect: redirects to
		// the path and forward: forwards to it.
		assertEquals("로그아웃 되었습니다.", doFilter(startIncidentFilter("hmon.sso.incident.logoutAction=raw:로그아웃 되었습니다."), logoutRequest(), null).getContentAsString());
		assertEquals("/bye.jsp", doFilter(startIncidentFilter("hmon.sso.incident.logoutAction=redirect:/bye.jsp"), logoutRequest(), null).getRedirectedUrl());
		assertEquals("/bye.jsp", doFilter(startIncidentFilter("hmon.sso.incident.logoutAction=forward:/bye.jsp"), logoutRequest(), null).getForwardedUrl());
	}

	/**
	 * Builds a fresh logged-in request each time, since each filter run clears its session and
	 * expires its cookie.
	 */
	private static MockHttpServletRequest logoutRequest() {
		MockHttpServletRequest req = get("/logout-hmon-agent.hmon");
		MockHttpSession session = (MockHttpSession) req.getSession();
		session.setAttribute("LOGIN_TOKEN", "t");
		session.setAttribute("AUTH_KEY", "hong");
		req.setCookies(new Cookie("LOGIN_TOKEN", "t"));
		return req;
	}
}
