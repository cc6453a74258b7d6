/*
 * Authenticates users for the agent filter against a database and renders an HTML login form from
 * a template that is loaded once at init. Credentials are checked either against the in-house
 * personnel table or, when the partner parameter is on, against a partner view. init must run
 * first: it reads the cookie domain, template path, forward URI and profile-dependent JDBC
 * settings, creates the token and log services, and caches the template. After a credential check,
 * processLogin turns a token into session, request and cookie state and forwards to the
 * domain-session URI, and logout removes that state. Each database method opens and closes its own
 * JDBC connection through DriverManager, using the shared settings.
 */
package hmon.agent.filter.login;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.log.LogService;
import hmon.agent.filter.login.auth.AuthInfo;
import hmon.agent.filter.login.auth.CesUser;
import hmon.agent.filter.login.auth.PartnerUser;
import hmon.agent.filter.token.TokenService;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * CES 사내 사용자 로그인 기능 수행
 */
public class IncidentLoginService implements LoginService {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    /**
     * PERSG value for which getCesUser records the resigned-user exception for a row instead of
     * checking that row's password.
     */
    private static final String RESIGNED_EMPLOYEE = "3";
    private final String RESPONSE_CONTENT_TYPE = "text/html;charset=UTF-8";
    /**
     * Appended to the request's context path to form the login form's submit target; e.g. context
     * /app gives /app/login-submit-hmon-agent.hmon.
     */
    private final String LOGIN_SUBMIT_URI = "/login-submit-hmon-agent.hmon";

    /**
     * Placeholders in the login template; getValueBindedTemplate replaces every occurrence of each
     * one with request-specific text.
     */
    public static final String TEMPLATE_LOGIN_SUBMIT = "_LOGIN_SUBMIT_";
    public static final String TEMPLATE_REQUESTED_URI = "_REQUESTED_URI_";
    public static final String TEMPLATE_ALERT_MESSAGE = "_ALERT_MESSAGE_";
    
    private String cookieDomain;
    private String loginTemplatePath;
    private String createDomainSessionUri;
    /**
     * Raw template text, read once in init and reused for every request; each request binds its
     * own copy, so this text stays unchanged.
     */
    private String loginHtmlTemplate;
    
    /**
     * JDBC settings resolved by initDBConfig from the active profile and shared by all four
     * database methods, each of which opens a new connection on every call.
     */
    private String dbDriverClassName;
    private String dbUrl;
    private String dbUserId;
    private String dbUserPassword;
    
    private TokenService tokenService;
    private LogService logService;

    /**
     * An injected service is replaced when init runs, because init always creates new token and
     * log services from configuration.
     */
    public void setTokenService(TokenService tokenService) {
        this.tokenService = tokenService;
    }

    public TokenService getTokenService() {
        return tokenService;
    }
    
    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    public LogService getLogService() {
        return logService;
    }

    @Override
    public void init(Map<String, String> configDatas) {
        // These keys are read without checks. A missing cookie domain later falls back to the
        // server name, while a missing template path makes getLoginForm fail.
        this.cookieDomain = configDatas.get("hmon.sso.cookie.domain");
        this.loginTemplatePath = configDatas.get("hmon.sso.loginTemplate");
        this.createDomainSessionUri = configDatas.get("hmon.uri.createDomainSession");
        
        // Each service is created through ClassUtil from its class-name key and the same config
        // map.
        this.tokenService = (TokenService) ClassUtil.createInstanceAndInit("hmon.sso.tokenServiceClassName", configDatas);
        this.logService = (LogService) ClassUtil.createInstanceAndInit("hmon.sso.logServiceClassName", configDatas);
        // The template path must be set above before this call, because getLoginForm reads it.
        loginHtmlTemplate = getLoginForm();
        initDBConfig(configDatas);
    }
    
    /**
     * Looks up key.profile first and returns it trimmed when it is not blank; otherwise it returns
     * the plain key's value untrimmed. E.g. profile dev and key hmon.sso.dataSource.url read
     * hmon.sso.dataSource.url.dev, and a blank or absent value falls back to
     * hmon.sso.dataSource.url. A null profile produces the suffix .null through string
     * concatenation.
     */
    private String getProfileValue(Map<String, String> configDatas, String key, String profile) {
    	String value = configDatas.get(key + "." + profile);
    	
    	if(value != null && value.trim().length() > 0) {
    		return value.trim();
    	} else {
    		return configDatas.get(key);
    	}
    }
    
    private void initDBConfig(Map<String, String> configDatas) {
    	// All four JDBC settings use the same profile, so driver, URL and credentials switch
    	// together.
    	String profile =  configDatas.get("hmon.sso.server.profile");

    	dbDriverClassName = getProfileValue(configDatas, "hmon.sso.dataSource.driver", profile);
        dbUrl = getProfileValue(configDatas, "hmon.sso.dataSource.url", profile);
        dbUserId = getProfileValue(configDatas, "hmon.sso.dataSource.id", profile);
        dbUserPassword = getProfileValue(configDatas, "hmon.sso.dataSource.pw", profile);
    }
    
    /**
     * Reads the whole template as UTF-8 text in 64-char chunks. Any failure, including a null
     * path, is wrapped in an AgentException, so init fails with it.
     */
    private String getLoginForm() {
        InputStream is  = null;
        InputStreamReader isr = null;
        
        try {
            StringBuilder templateBuff = new StringBuilder();

            // A file on disk takes precedence; otherwise the path is looked up as a resource of
            // the context class loader. If neither exists, the stream is null and the reader
            // constructor throws, and the catch wraps that exception.
            File templateFile = new File(loginTemplatePath);
            if(templateFile.exists()) {
                is = new FileInputStream(templateFile);
            } else {
                is = Thread.currentThread().getContextClassLoader().getResourceAsStream(loginTemplatePath);
            }

            isr = new InputStreamReader(is, "UTF-8");

            char[] cbuf = new char[64];
            for(int len=isr.read(cbuf); len>-1; len=isr.read(cbuf)) {
                templateBuff.append(cbuf, 0, len);
            }

            String loginForm = templateBuff.toString();
            logger.debug("에이전트 로그인 템플릿 파일 로딩.\n" + loginTemplatePath);
            return loginForm;
        } catch(Exception e) {
            throw new AgentException("에이전트 로그인 템플릿 파일 로딩중 에러 발생.", e);
        } finally {
            // Closing the reader also closes its stream; the second close covers the case where
            // the reader was never created. Close errors are ignored.
            if(isr != null) {try{isr.close();} catch(IOException e) {}}
            if(is != null) {try{is.close();} catch(IOException e) {}}
        }
    }
    
    /**
     * Builds the page for one request from the cached template: form action, return URI and alert
     * message. replaceAll processes each replacement as regex replacement text, so a '$' or '\' in
     * the inserted text is read as a group reference or an escape.
     */
    private String getValueBindedTemplate(HttpServletRequest req) {
        String bindedTemplate = loginHtmlTemplate;
        bindedTemplate = bindedTemplate.replaceAll(TEMPLATE_LOGIN_SUBMIT, req.getContextPath()+LOGIN_SUBMIT_URI);

        // If the return URI cannot be encoded, the warning is logged and the _REQUESTED_URI_
        // placeholder stays in the page unreplaced.
        try {
            // 로그인 성공후 다시 이동될 페이지정보 생성
            bindedTemplate = bindedTemplate.replaceAll(TEMPLATE_REQUESTED_URI, WebUtils.createRequestedUriWithQueryParams(req));
        } catch (UnsupportedEncodingException e) {
            logger.warn("LoginRequestedUri 생성도중 에러 : " + e.getMessage(), e);
        }

        // A non-empty alert that the caller set as a request attribute is shown; anything else
        // shows the fixed default message. The attribute is cleared in both branches, so it
        // appears only once per request. A non-String attribute fails the cast, and
        // generateLoginForm reports that as an AgentException.
        if(req.getAttribute(TEMPLATE_ALERT_MESSAGE) != null && !req.getAttribute(TEMPLATE_ALERT_MESSAGE).equals("")) {
            bindedTemplate = bindedTemplate.replaceAll(TEMPLATE_ALERT_MESSAGE, (String)req.getAttribute(TEMPLATE_ALERT_MESSAGE));

            req.setAttribute(TEMPLATE_ALERT_MESSAGE, null);
        }else{
            bindedTemplate = bindedTemplate.replaceAll(TEMPLATE_ALERT_MESSAGE, "예기치 못한 오류로 인해 임시로그인 페이지로 전환합니다.");
            req.setAttribute(TEMPLATE_ALERT_MESSAGE, null);
        }
        return bindedTemplate;
    }

    /**
     * Writes the bound page as UTF-8 HTML. The content type is set before getWriter so that the
     * writer uses that charset. Failures are reported to the log service without a user id and
     * then rethrown.
     */
    @Override
    public void generateLoginForm(HttpServletRequest req, HttpServletResponse res) {
        try {
        	String bindedTemplate = getValueBindedTemplate(req);
            logger.debug("로그인 템플릿.\n" + bindedTemplate);
            
            res.setContentType(RESPONSE_CONTENT_TYPE);
            PrintWriter writer = res.getWriter();
            writer.write(bindedTemplate);
        } catch(Exception e) {
            logService.sendMessage(null, "error", "AGENT_EXCEPTION", "로그인 템플릿 생성 오류 발생", req, e);
            throw new AgentException("로그인 템플릿 생성 오류 발생", e);
        }
    }
    
    /**
     * A partner parameter equal to on selects the partner view; any other value, or no value,
     * selects the in-house table. The result is null only when a lookup returns no map. Unknown
     * ids, wrong passwords and, for in-house users, resigned status arrive as an AgentException
     * from the lookups.
     */
    @Override
    public AuthInfo verifyAuth(HttpServletRequest req, String id, String password) {
    	if("on".equals(req.getParameter("partner"))){
    		Map<String, Object> user = getPartnerUser(id, password);
    		if(user != null && !user.isEmpty()) {
                PartnerUser partnerUser = new PartnerUser();
                partnerUser.setUserInfo(user);

                return partnerUser;
            } else {
                return null;
            }
    	}else {
    		//사내  통합 로그인 체크
            Map<String, Object> user = getCesUser(id, password);
            if(user != null && !user.isEmpty()) {
                CesUser cesUser = new CesUser();
                cesUser.setUserInfo(user);

                return cesUser;
            } else {
                return null;
            }
    	}
        
    }

    /**
     * Needs a token that the token service can resolve; a null authInfo fails at the ID lookup and
     * is reported like any other error. Session, request attributes and cookie are all set before
     * the forward, because the forward target reads these request attributes and a cookie added
     * after the response is committed is not sent.
     */
    @Override
    public boolean processLogin(HttpServletRequest req, HttpServletResponse res, String token) {
        AuthInfo authInfo = null;

        try {
            // 토큰값으로 인증정보 추출
            authInfo = tokenService.getTokenValue(req, token);

            // 인증정보에서 사용자 식별값 추출
            String authKey = (String)authInfo.get("ID");

            /*
             * 에이전트 로그인 처리함.
             * - LOGIN_TOKEN 정보 세션 유지
             * - LOGIN_TOKEN 쿠키에 토큰값 유지
             */
            HttpSession session = req.getSession();
            session.setAttribute("LOGIN_TOKEN", token);
            req.setAttribute("AUTH_KEY", authKey);
            req.setAttribute("AUTH_INFO", authInfo);
            req.setAttribute("LOGIN_TOKEN", token);
            // Keeps an attribute set earlier in this request, otherwise uses the posted
            // loginRequestedUri parameter, so the forward target knows where to send the user.
            req.setAttribute("loginRequestedUri", getRequestedUri(req));

            // 쿠키에 토큰값 지정
            Cookie newCookie = new Cookie("LOGIN_TOKEN", token);
            // The cookie lifetime comes from WebUtils.getValidSecondsUntilToday, and path / makes
            // the cookie visible to the whole domain.
            newCookie.setMaxAge(WebUtils.getValidSecondsUntilToday());
            // Without a configured domain, the cookie is bound to the host name that the request
            // was addressed to.
            newCookie.setDomain(cookieDomain != null ? cookieDomain : req.getServerName());
            newCookie.setPath("/");
            res.addCookie(newCookie);

            // 에이전트 도메인 세션 생성 경로로 포워드
            RequestDispatcher dispatcher = req.getRequestDispatcher(createDomainSessionUri);
            // createDomainSessionUri is resolved relative to this request. The debug log and the
            // true return happen only after the forwarded handler completes.
            dispatcher.forward(req, res);

            logger.debug("에이전트 로그인후 연계시스템의 로그인 후처리 완료. 전달받은 인증정보 : " + authInfo + " / 에이전트 세션 생성후 이동될 경로 : " + createDomainSessionUri);

            return true;
        } catch(Exception e) {
            // The id is logged when the token was already resolved; otherwise the error is
            // reported without one.
            String id = null;
            if(authInfo != null) {
                id = (String)authInfo.get("ID");
            }
            logService.sendMessage(id, "error", "AGENT_EXCEPTION", "에이전트 로그인후 연계시스템의 로그인 후처리 실행도중 에러 발생", req, e);
            throw new AgentException("에이전트 로그인후 연계시스템의 로그인 후처리 실행도중 에러 발생.", e);
        }
    }
    
    /**
     * 로그인대상 URI 추출
     * <p>
     * 로그인 성공시 목적지로 이동할 URI 추출. 요청 속성값이 없으면 요청 파라미터값을 사용한다
     * @param req 브라우저 요청객체
     * @return 사용자가 접속하고자 하는 URI
     */
    private String getRequestedUri(HttpServletRequest req) {
        String requestedUri = (String)req.getAttribute("loginRequestedUri");

        if(requestedUri == null) requestedUri = req.getParameter("loginRequestedUri");

        return requestedUri;
    }    

    /**
     * Clears the session attributes first, then expires the LOGIN_TOKEN cookies. Neither step
     * creates a session, and neither fails when nothing is present.
     */
    @Override
    public void logout(HttpServletRequest req, HttpServletResponse res) {
        clearSession(req, res);
        clearCookie(req, res);

    }
    
    /**
     * Loads every in-house row for the id, then checks status and password in Java. The subquery
     * picks the company code used for the id, with DECODE mapping 0100 to 1000; e.g. an id with
     * rows under both 0100 and 1000 yields the single code 1000, so only the 1000 rows are read.
     */
    private Map<String, Object> getCesUser(String id, String password) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List<Map<String, Object>> userList = new ArrayList<Map<String,Object>>();

        try{
            // Loads the driver class by name before each connection; the finally block closes
            // result set, statement and connection whatever happens.
            Class.forName(dbDriverClassName);
            conn = DriverManager.getConnection(dbUrl, dbUserId, dbUserPassword);
            String sql = "SELECT "
            		+ "BUKRS "
            		+ ",ENAME AS NAME "
            		+ ",ZCESID AS ID "
            		+ ",ZCESPW AS PASSWORD "
            		+ ",ZCESMAIL "
            		+ ",PERSG "
            		+ ",PERNR "
            		+ "FROM ZHRT_COMM_INSA "
            		+ "WHERE ZCESID = ? "
            		+ "AND BUKRS = ( "
            		+ "SELECT DISTINCT(DECODE(BUKRS,'0100','1000', BUKRS)) "
            		+ "FROM ZHRT_COMM_INSA "
            		+ "WHERE ZCESID = ?"
            		+") ORDER BY BUKRS";
      
            pstmt = conn.prepareStatement(sql);
            // The same id binds both placeholders: the outer filter and the subquery.
            pstmt.setString(1, id);
            pstmt.setString(2, id);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Map<String, Object> user = new HashMap<String, Object>();
                user.put("BUKRS", rs.getString("BUKRS"));
                user.put("NAME", rs.getString("NAME"));
                user.put("ID", rs.getString("ID"));
                user.put("PASSWORD", rs.getString("PASSWORD"));
                user.put("ZCESMAIL", rs.getString("ZCESMAIL"));
                user.put("PERSG", rs.getString("PERSG"));
                user.put("PERNR", rs.getString("PERNR"));
                userList.add(user);
            }
        }catch(Exception e){
            logger.error("verifyAuth 예외발생", e);
            throw new AgentException("사용자 조회 도중 에러가 발생했습니다.", e);
        }finally{
            // Close database resources
            if (rs != null) {
                try { rs.close(); } catch (SQLException se) { se.printStackTrace(); }
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException se) { se.printStackTrace(); }
            }
            if (conn != null) {
                try { conn.close(); } catch (SQLException sqle) { sqle.printStackTrace(); }
            }
        }

        // No row for the id throws the not-found exception. This throw is outside the try, so it
        // is not logged as a query error.
        if(userList == null || userList.size() == 0) {
            throw new AgentException("사용자를 찾을 수 없습니다. 아이디를 확인해주세요.");
        } else {
            AgentException ex = null;
            Map<String, Object> user = null;

            // Every row is examined. The last row that is not resigned and has a matching password
            // is returned, and one matching row wins over failures on the others. If no row
            // matches, the exception from the last failing row is thrown, so that row decides the
            // message.
            for(Map<String, Object> map : userList) {
            	
            	String status = (String) map.get("PERSG");
            	 if (RESIGNED_EMPLOYEE.equals(status)) {
                     	ex = new AgentException("퇴사한 사용자입니다.");
                     	continue;
            	 }
            	 
                String pw = (String)map.get("PASSWORD");

                // The comparison uses String.equals, so case and whitespace must match the stored
                // value exactly.
                if(!password.equals(pw)) {
                    ex = new AgentException("비밀번호가 일치하지 않습니다.");
                    continue;
                }
                user = map;
            }

            if(user != null) {
                return user;
            } else if(ex != null) {
                throw ex;
            }

            return null;
        }
   
        
    }
    
    /**
     * Follows the same flow as getCesUser, against a view reached through an Oracle database link
     * and keyed by GW_ID. It reads only name, id and password and has no status check, so the last
     * row with a matching password is returned.
     */
    private Map<String, Object> getPartnerUser(String id, String password) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        List<Map<String, Object>> userList = new ArrayList<Map<String,Object>>();

        try{
            Class.forName(dbDriverClassName);
            conn = DriverManager.getConnection(dbUrl, dbUserId, dbUserPassword);
            String sql = "SELECT "
            		+ "KNAME AS NAME "
            		+ ",GW_ID AS ID "
            		+ ",USER_PASSWD AS PASSWORD "
            		+ "FROM V_TEMP_PERNR@SA_HANMI "
            		+ "WHERE GW_ID = ?";
      
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, id);
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Map<String, Object> user = new HashMap<String, Object>();
                user.put("NAME", rs.getString("NAME"));
                user.put("ID", rs.getString("ID"));
                user.put("PASSWORD", rs.getString("PASSWORD"));
                userList.add(user);
            }
        }catch(Exception e){
            logger.error("verifyAuth 예외발생", e);
            throw new AgentException("사용자 조회 도중 에러가 발생했습니다.", e);
        }finally{
            // Close database resources
            if (rs != null) {
                try { rs.close(); } catch (SQLException se) { se.printStackTrace(); }
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException se) { se.printStackTrace(); }
            }
            if (conn != null) {
                try { conn.close(); } catch (SQLException sqle) { sqle.printStackTrace(); }
            }
        }

        if(userList == null || userList.size() == 0) {
            throw new AgentException("사용자를 찾을 수 없습니다. 아이디를 확인해주세요.");
        } else {
            AgentException ex = null;
            Map<String, Object> user = null;

            for(Map<String, Object> map : userList) {
                String pw = (String)map.get("PASSWORD");

                if(!password.equals(pw)) {
                    ex = new AgentException("비밀번호가 일치하지 않습니다.");
                    continue;
                }
                user = map;
            }

            if(user != null) {
                return user;
            } else if(ex != null) {
                throw ex;
            }

            return null;
        }
   
    }

    private void clearSession(HttpServletRequest req, HttpServletResponse res) {
        // getSession(false) avoids creating a session during logout. Only the two login attributes
        // are removed, and the session itself stays valid.
        HttpSession session = req.getSession(false);

        if(session != null) {
            logger.debug("에이전트의 세션정보 제거.");
            session.removeAttribute("LOGIN_TOKEN");
            session.removeAttribute("AUTH_KEY");
        }
    }

    /**
     * Each cookie named LOGIN_TOKEN in the request, including duplicates, is passed to
     * WebUtils.expireCookie; a request with no cookies does nothing.
     */
    private void clearCookie(HttpServletRequest req, HttpServletResponse res) {
        Cookie[] cookies = req.getCookies();

        if(cookies != null && cookies.length > 0) {
            logger.debug("에이전트의 쿠키정보 제거.");

            for(Cookie cookie : cookies) {
                if(cookie.getName().equals("LOGIN_TOKEN")) {
                    WebUtils.expireCookie(res, cookie);
                }
            }
        }
    }

	/**
	 * Returns true when the client address falls inside any stored range whose TYP_CD is OTP.
	 * Loopback addresses return false without a query; only the IPv6 loopback written as
	 * 0:0:0:0:0:0:0:1 is matched here, not ::1.
	 */
	@Override
	public boolean isInProducingLineIP(String clientIP) {
		
        if(clientIP.equalsIgnoreCase("0:0:0:0:0:0:0:1") || clientIP.equalsIgnoreCase("127.0.0.1"))
            return false;

        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        List<Map<String, String>> otpValidationIpList = new ArrayList<Map<String,String>>();

        try{
            Class.forName(dbDriverClassName);
            conn = DriverManager.getConnection(dbUrl, dbUserId, dbUserPassword);
            String sql = "SELECT IP_SEQ ,BUKRS ,TYP_CD ,START_IP ,END_IP ,IP_EXPLN ,REG_DTM FROM CES_COMM_USER_IP WHERE TYP_CD = ?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, "OTP");
            rs = pstmt.executeQuery();

            while (rs.next()) {
                Map<String, String> otpValidationIp = new HashMap<String, String>();
                otpValidationIp.put("START_IP", rs.getString("START_IP"));
                otpValidationIp.put("END_IP", rs.getString("END_IP"));
                otpValidationIpList.add(otpValidationIp);
            }
        }catch(Exception e){
            // Unlike the user lookups, a query failure is only logged. The range list stays empty
            // or holds only the rows read before the failure, and the check below runs on that
            // list.
            logger.error("OTP 사용자조회 예외발생", e);
        }finally{
            // Close database resources
            if (rs != null) {
                try { rs.close(); } catch (SQLException se) { se.printStackTrace(); }
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException se) { se.printStackTrace(); }
            }
            if (conn != null) {
                try { conn.close(); } catch (SQLException sqle) { sqle.printStackTrace(); }
            }
        }

        // Compares the values from WebUtils.convertIp2Long with both bounds inclusive and stops at
        // the first containing range; e.g. start 100, end 200 and client 200 match.
        long currentIp = WebUtils.convertIp2Long(clientIP);
        long startIp = 0;
        long endIp = 0;
        boolean result = false;

        for(Map<String, String> ipAddr : otpValidationIpList) {
            startIp = WebUtils.convertIp2Long(ipAddr.get("START_IP"));
            endIp = WebUtils.convertIp2Long(ipAddr.get("END_IP"));

            if(currentIp >= startIp && currentIp <= endIp) {
                result = true;
                break;
            }
        }

        return result;
	}
	
	/**
	 * Returns true when at least one row exists for the id with USER_FLAG Y. GROUP BY USERID with
	 * MAX yields at most one row, and the id read from it only marks that a row exists. Query
	 * errors are thrown as an AgentException rather than returning false.
	 */
	@Override
	public boolean isOtpUser(String id) {
        Connection conn = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        Map<String, String> otpUser   = null;

        try {
            Class.forName(dbDriverClassName);
            conn = DriverManager.getConnection(dbUrl, dbUserId, dbUserPassword);
            String sql = "SELECT MAX(USERID) AS ID FROM OTP_USERID WHERE USERID = ? AND USER_FLAG = ? GROUP BY USERID";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, id);
            pstmt.setString(2, "Y");
            rs = pstmt.executeQuery();

            while (rs.next()) {
                otpUser = new HashMap<String, String>();
                otpUser.put("ID", rs.getString("ID"));
            }
        }catch(Exception e) {
            logger.error("OTP 사용자조회 예외발생", e);
            throw new AgentException("OTP 사용자 조회 도중 에러가 발생했습니다.", e);
        }finally {
            // Close database resources
            if (rs != null)
            {
                try { rs.close(); } catch (SQLException e) {}
            }
            if (pstmt != null) {
                try { pstmt.close(); } catch (SQLException e) {}
            }
            if (conn != null) {
                try { conn.close(); } catch (SQLException e) {}
            }
        }

        if(otpUser == null) {
            return false;
        } else {
            return true;
        }
    }
}
