<%@ page contentType="text/html;charset=UTF-8" %><%
	// 에이전트가 전달한 AUTH_KEY로 애플리케이션 세션을 만들고 원래 요청한 페이지로 이동한다.
	session.setAttribute("USER_ID", request.getAttribute("AUTH_KEY"));
	String requestedUri = (String) request.getAttribute("loginRequestedUri");
	if (requestedUri == null || !requestedUri.startsWith("/") || requestedUri.startsWith("//")) {
		requestedUri = request.getContextPath() + "/protected/";
	}
	response.sendRedirect(requestedUri);
%>
