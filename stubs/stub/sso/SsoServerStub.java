/*
 * Serves sign-in pages and a JSON check API on the loopback address, sharing one in-memory map
 * from issued token to user ID. A login request without an id shows a form that carries systemId,
 * loginRequestedUri and loginResAddress along as hidden fields. With an id, it stores a random
 * UUID token, sets it as a cookie, and redirects to loginResAddress (or the configured system
 * address) plus loginResUri, with the token and requested URI. Tokens stay valid until logout
 * removes the one named in the cookie, or until the process ends; issueToken lets tests add one
 * directly. Verification answers true or false by token, or by user ID when the request names the
 * parameter holding it. Posted agent logs are kept in order and answered with their running count.
 */
package stub.sso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in (stubs/) for the integrated authentication (SSO) server and the admin log API; see
 * README. A plain sign-in service to run and test the agent against, not the real server, and not
 * part of the packaged jar. JDK only, so it starts from its source file:
 * java stubs/stub/sso/SsoServerStub.java [port] [loginResUri] [system address]
 * It serves the SSO paths of default-config.properties on the loopback address.
 */
public class SsoServerStub {
	private static final String SSO_COOKIE = "SSO_TOKEN";
	private static final String APP_TEMPLATE = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>_STATUS_</title></head>\n"
			+ "<body><p>통합인증 앱으로 이동합니다. (통합인증서버 템플릿, _SERVER_ADDRESS_)</p>\n"
			+ "<a id=\"app\" href=\"_SCHEME_URL_?_QUERY_STRING_\">_PACKAGE_NAME_</a>\n"
			+ "<a id=\"download\" href=\"_APP_DOWNLOAD_URL_\">앱 다운로드</a></body></html>\n";

	private final HttpServer server;
	private final String loginResUri;
	private final String systemAddress;
	/** 발급한 토큰 -> 사용자 ID */
	private final Map<String, String> liveTokens = new ConcurrentHashMap<String, String>();
	private final List<String> receivedLogs = new CopyOnWriteArrayList<String>();

	public static void main(String[] args) throws IOException {
		SsoServerStub stub = new SsoServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 9090,
				args.length > 1 ? args[1] : "/login-res-hmon-agent.hmon", args.length > 2 ? args[2] : "http://localhost:8080");
		System.out.println("SSO 서버 stand-in 시작 : http://localhost:" + stub.getPort() + "/sso/login");
	}

	public SsoServerStub(int port, String loginResUri, String systemAddress) throws IOException {
		this.loginResUri = loginResUri;
		this.systemAddress = systemAddress;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/sso/login", this::login);
		server.createContext("/sso/logout", this::logout);
		server.createContext("/sso/api/token/verify", this::verifyToken);
		server.createContext("/sso/api/auth-info", this::authInfo);
		server.createContext("/sso/app-forward-template.html", exchange -> send(exchange, 200, "text/html", APP_TEMPLATE));
		server.createContext("/api/logs/agent", this::agentLog);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public String issueToken(String userId) {
		String token = UUID.randomUUID().toString();
		liveTokens.put(token, userId);
		return token;
	}

	/** 관리도구 로그 API로 받은 본문들 */
	public List<String> getReceivedLogs() {
		return receivedLogs;
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String id = params.get("id");
		if (id == null || id.trim().isEmpty()) {
			StringBuilder form = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>통합인증 로그인</title></head><body>\n");
			form.append("<h1>통합인증 로그인 (stand-in)</h1>\n");
			if (id != null) {
				form.append("<p class=\"alert\">아이디를 입력하세요.</p>\n");
			}
			form.append("<form method=\"get\" action=\"/sso/login\">\n");
			for (String name : new String[] { "systemId", "loginRequestedUri", "loginResAddress" }) {
				if (params.containsKey(name)) {
					form.append("<input type=\"hidden\" name=\"" + name + "\" value=\"" + escapeHtml(params.get(name)) + "\">\n");
				}
			}
			form.append("아이디 <input type=\"text\" name=\"id\"> <button type=\"submit\">로그인</button>\n</form></body></html>\n");
			send(exchange, 200, "text/html", form.toString());
			return;
		}
		String token = issueToken(id.trim());
		String address = params.containsKey("loginResAddress") ? params.get("loginResAddress") : systemAddress;
		String requestedUri = params.containsKey("loginRequestedUri") ? params.get("loginRequestedUri") : "";
		exchange.getResponseHeaders().add("Set-Cookie", SSO_COOKIE + "=" + token + "; Path=/");
		exchange.getResponseHeaders().add("Location", address + loginResUri + "?LOGIN_TOKEN=" + encode(token) + "&loginRequestedUri=" + encode(requestedUri));
		send(exchange, 302, "text/plain", "");
	}

	private void logout(HttpExchange exchange) throws IOException {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair[0].equals(SSO_COOKIE) && pair.length == 2) {
					liveTokens.remove(pair[1]);
				}
			}
		}
		exchange.getResponseHeaders().add("Set-Cookie", SSO_COOKIE + "=; Max-Age=0; Path=/");
		boolean closeWindow = "true".equals(params(exchange).get("closeWindow"));
		send(exchange, 200, "text/html", "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>통합인증 로그아웃</title></head><body>"
				+ "<p>로그아웃 되었습니다.</p>" + (closeWindow ? "<script>window.close();</script>" : "") + "</body></html>\n");
	}

	/**
	 * 토큰 검증. 사용자 ID 검증 형식(hmon.sso.userIdLoginValidator.paramName)이면 그 사용자의 유효한 토큰이 있는지 본다.
	 */
	private void verifyToken(HttpExchange exchange) throws IOException {
		Map<String, String> params = params(exchange);
		String userIdParamName = params.get("hmon.sso.userIdLoginValidator.paramName");
		boolean valid;
		if (userIdParamName != null) {
			valid = liveTokens.containsValue(params.get(userIdParamName));
		} else {
			valid = params.get("LOGIN_TOKEN") != null && liveTokens.containsKey(params.get("LOGIN_TOKEN"));
		}
		send(exchange, 200, "application/json", String.valueOf(valid));
	}

	private void authInfo(HttpExchange exchange) throws IOException {
		String token = params(exchange).get("LOGIN_TOKEN");
		String userId = token == null ? null : liveTokens.get(token);
		if (userId == null) {
			send(exchange, 404, "application/json", "{}");
			return;
		}
		String id = userId.replace("\\", "\\\\").replace("\"", "\\\"");
		send(exchange, 200, "application/json", "{\"ID\":\"" + id + "\",\"NAME\":\"" + id + "\"}");
	}

	private void agentLog(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buff = new byte[1024];
		for (int len = in.read(buff); len > -1; len = in.read(buff)) {
			body.write(buff, 0, len);
		}
		String log = new String(body.toByteArray(), "UTF-8");
		receivedLogs.add(log);
		System.out.println("관리도구 로그 수신 (Host: " + exchange.getRequestHeaders().getFirst("Host") + ") : " + log);
		send(exchange, 200, "application/json", "{\"id\":" + receivedLogs.size() + "}");
	}

	private static Map<String, String> params(HttpExchange exchange) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] nameValue = pair.split("=", 2);
				params.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}

	private static String escapeHtml(String value) {
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
		byte[] bytes = body.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
