/*
 * Shared setup for the filter tests: one SsoServerStub per test class, a temporary system config
 * built from the example file, and helpers that start an SSOFilter through an init parameter and
 * run one request through it. Every helper reads the stub's port, so all of them need
 * startSsoServer to have run first.
 */
package hmon.agent.filter;

import hmon.agent.filter.util.WebUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.FilterChain;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import stub.sso.SsoServerStub;

/**
 * 통합인증서버 stand-in을 띄우고, example의 시스템 설정으로 web.xml처럼 SSOFilter를 시작한다.
 */
public abstract class AgentTestSupport {
	/**
	 * H2 in Oracle mode. DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections,
	 * so rows a test inserts stay visible to the filter's own connections.
	 */
	protected static final String DB_URL = "jdbc:h2:mem:incident;MODE=Oracle;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:hmon/agent/filter/login/incident-schema.sql'";

	protected static SsoServerStub sso;

	@BeforeClass
	public static void startSsoServer() throws IOException {
		// Port 0 is passed here; the actual port is read back through getPort wherever an address
		// or config line needs it.
		sso = new SsoServerStub(0, "/login-res-hmon-agent.hmon", "http://localhost");
	}

	@AfterClass
	public static void stopSsoServer() {
		sso.stop();
	}

	/** example/hmon-agent.properties 뒤에 stand-in 포트, 메모리 DB, overrides를 덧붙인 설정 파일 */
	protected static File writeConfig(String... overrides) throws IOException {
		// Added lines come after the example file's lines. Properties.load keeps the last value of
		// a repeated key, so the port, data source and overrides replace the example's settings.
		List<String> lines = new ArrayList<String>(Files.readAllLines(Paths.get("example/hmon-agent.properties"), StandardCharsets.UTF_8));
		lines.add("hmon.sso.server.port=" + sso.getPort());
		// Removing the leading "jdbc:" and prefixing "jdbc:oracle:" gives the filter an
		// Oracle-style URL that still names this same H2 database.
		lines.add("hmon.sso.dataSource.url=jdbc:oracle:" + DB_URL.substring("jdbc:".length()));
		lines.addAll(Arrays.asList(overrides));
		File file = File.createTempFile("hmon-agent", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		return file;
	}

	protected static SSOFilter startFilter(String... overrides) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("systemConfigFilePath", writeConfig(overrides).getPath());
		SSOFilter filter = new SSOFilter();
		filter.init(config);
		return filter;
	}

	/** 파라미터를 쿼리스트링과 파라미터 양쪽에 담은 GET 요청 */
	protected static MockHttpServletRequest get(String uri, String... params) {
		MockHttpServletRequest req = new MockHttpServletRequest("GET", uri);
		StringBuilder query = new StringBuilder();
		// Params are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException.
		// Names go in raw and values are encoded, so ("a","1","b","x y") gives the query
		// a=1&b=x+y.
		for (int i = 0; i < params.length; i += 2) {
			req.addParameter(params[i], params[i + 1]);
			query.append(query.length() == 0 ? "" : "&").append(params[i]).append("=").append(WebUtils.encodeUrl(params[i + 1]));
		}
		if (query.length() > 0) {
			req.setQueryString(query.toString());
		}
		return req;
	}

	protected static MockHttpServletResponse doFilter(SSOFilter filter, MockHttpServletRequest req, FilterChain chain) throws Exception {
		MockHttpServletResponse res = new MockHttpServletResponse();
		// A UTF-8 response lets getContentAsString return the Korean page text intact.
		res.setCharacterEncoding("UTF-8"); // web.xml의 CharacterEncodingFilter 역할
		filter.doFilter(req, res, chain);
		return res;
	}

	protected String ssoAddress() {
		return "http://localhost:" + sso.getPort();
	}
}
