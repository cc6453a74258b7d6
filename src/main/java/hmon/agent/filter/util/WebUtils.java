/*
 * Stateless static helpers over the servlet API, covering request dumps and URIs, URL encoding,
 * cookies, sessions, time and IPv4 numbers. No method keeps state, so each can be called alone and
 * in any order.
 */
package hmon.agent.filter.util;

import hmon.agent.filter.AgentException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class WebUtils {

	/**
	 * 요청 라인과 헤더를 문자열로 만든다. 요청이 없으면 빈 문자열.
	 */
	public static String getRequestDump(HttpServletRequest req) {
		if (req == null) {
			return "";
		}
		StringBuilder dump = new StringBuilder();
		// getRequestURL carries no query string, so the query is appended separately. For example,
		// a GET with query a=1 starts the dump with "GET <url>?a=1", followed by the client IP
		// line.
		dump.append(req.getMethod()).append(" ").append(req.getRequestURL());
		if (req.getQueryString() != null) {
			dump.append("?").append(req.getQueryString());
		}
		dump.append("\nclientIp : ").append(getClientIP(req));
		Enumeration<String> headerNames = req.getHeaderNames();
		// A container may return null for header names, hence the check. Each header becomes one
		// "name : value" line, and getHeader shows only the first value of a repeated header.
		while (headerNames != null && headerNames.hasMoreElements()) {
			String name = headerNames.nextElement();
			dump.append("\n").append(name).append(" : ").append(req.getHeader(name));
		}
		return dump.toString();
	}

	/**
	 * UTF-8로 URL 인코딩한다. null이면 빈 문자열.
	 */
	public static String encodeUrl(String value) {
		if (value == null) {
			return "";
		}
		try {
			// UTF-8 is a charset every Java platform must support, so this catch exists only to
			// satisfy the checked exception.
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new AgentException(e);
		}
	}

	/**
	 * 요청 URI에 쿼리 파라미터를 붙여 반환한다. namesLeftOut에 있는 파라미터는 제외한다.
	 */
	public static String createRequestedUriWithQueryParams(HttpServletRequest req, String... namesLeftOut) throws UnsupportedEncodingException {
		StringBuilder uri = new StringBuilder(req.getRequestURI());
		String queryString = req.getQueryString();
		if (queryString != null) {
			List<String> leftOut = Arrays.asList(namesLeftOut);
			String separator = "?";
			// Example: query a=1&LOGIN_TOKEN=x&&b with LOGIN_TOKEN left out gives /uri?a=1&b. The
			// empty piece between && is dropped by the length check. Names are compared after
			// decoding, but kept pieces are appended raw. A malformed percent escape in a name
			// makes URLDecoder throw IllegalArgumentException.
			for (String param : queryString.split("&")) {
				String name = URLDecoder.decode(param.split("=", 2)[0], "UTF-8");
				if (param.length() > 0 && !leftOut.contains(name)) {
					uri.append(separator).append(param);
					separator = "&";
				}
			}
		}
		return uri.toString();
	}

	public static void expireCookie(HttpServletResponse res, Cookie cookie) {
		// The passed cookie object itself is changed. Max age 0 expires it at once, and the path
		// is set to "/" for every cookie expired here.
		cookie.setValue("");
		cookie.setMaxAge(0);
		cookie.setPath("/");
		res.addCookie(cookie);
	}

	/**
	 * 지금부터 오늘 자정까지 남은 초.
	 */
	public static int getValidSecondsUntilToday() {
		LocalDateTime midnight = LocalDate.now().plusDays(1).atStartOfDay();
		// Example: at 23:59:30 this returns 30, and at exactly midnight it returns 86400.
		// getSeconds drops any fraction of a second.
		return (int) Duration.between(LocalDateTime.now(), midnight).getSeconds();
	}

	public static String getClientIP(HttpServletRequest req) {
		return req.getRemoteAddr();
	}

	/**
	 * IPv4 주소를 숫자로 바꾼다. IPv4 형식이 아니면 -1.
	 */
	public static long convertIp2Long(String ip) {
		try {
			String[] octets = ip.trim().split("\\.");
			if (octets.length != 4) {
				return -1;
			}
			long result = 0;
			for (String octet : octets) {
				result = (result << 8) + Long.parseLong(octet);
			}
			return result;
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * 세션이 없으면 새로 만들지 않고 null을 반환한다.
	 */
	public static Object getSessionAttributeByName(HttpServletRequest req, String name) {
		// getSession(false) keeps this lookup from creating a session as a side effect.
		HttpSession session = req.getSession(false);
		if (session == null) {
			return null;
		}
		return session.getAttribute(name);
	}

	public static String getCurrentDomainWithContextPath(HttpServletRequest req) {
		StringBuilder domain = new StringBuilder();
		domain.append(req.getScheme()).append("://").append(req.getServerName());
		int port = req.getServerPort();
		if (port != 80 && port != 443) {
			domain.append(":").append(port);
		}
		return domain.append(req.getContextPath()).toString();
	}

	public static boolean isRequestFromAndroid(String userAgent) {
		// Case-insensitive substring match; a null user agent counts as not Android.
		return userAgent != null && userAgent.toLowerCase().contains("android");
	}
}
