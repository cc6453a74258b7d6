<%@ page contentType="text/html;charset=UTF-8" %><%
	// 애플리케이션 세션이 없으면 401. 에이전트가 유효한 토큰으로 다시 로그인시킨다.
	Object userId = session.getAttribute("USER_ID");
	if (userId == null) {
		response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
		return;
	}
	String user = userId.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
%><!DOCTYPE html>
<html>
<head><meta charset="UTF-8"><title>보호된 페이지</title></head>
<body>
	<p>로그인 사용자 : <b id="user"><%= user %></b></p>
	<a href="<%= request.getContextPath() %>/logout-hmon-agent.hmon">로그아웃</a>
</body>
</html>
