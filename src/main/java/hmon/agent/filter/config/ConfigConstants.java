package hmon.agent.filter.config;

/**
 * Keys of the property map handed to Initializable.init. DefaultLogService looks up
 * SSO_SERVER_HOST and SSO_SERVER_PORT first with "." plus the SSO_SERVER_PROFILE value appended,
 * e.g. "hmon.sso.server.host.dev" when the profile is "dev", and falls back to the bare key.
 */
public class ConfigConstants {
	
	/**
	 * Path of the default properties file, written in package-folder form.
	 */
	public static final String DEFAULT_CONFIG_FILE_PATH = "hmon/agent/filter/config/default-config.properties";
	/**
	 * Key under which a separate system config file path is given.
	 */
	public static final String SYSTEM_CONFIG_FILE_PATH_KEY = "systemConfigFilePath";
	
	/* ======================================================
	 * URI 패턴 설정 
	 * -------------------------------------------------- **/
	/** URI 체크 클래스 이름 */
	public static final String URI_PATTERN_CHECKER_CLASS = "hmon.uri.patternCheckerClassName";
	/** SSO 필터를 적용할 URL 목록 */
	public static final String INCLUDE_PATTERNS = "hmon.uri.includes";
	/** SSO 필터를 제외할 URL 목록 */
	public static final String EXCLUDE_PATTERNS = "hmon.uri.excludes";
	/** 도메인 세션 생성 URI */
	public static final String CREATE_DOMAIN_SESSION_URI = "hmon.uri.createDomainSession";
	
	/* ======================================================
	 * Client 정보 설정 
	 * -------------------------------------------------- **/
	/** Client 정보를 취득하는 클래스 */
	public static final String CLIENT_TYPE_IDENTIFIER_CLASS = "hmon.client.typeIdentifierClassName";
	
	/* ======================================================
	 * 배포 별 설정 
	 * -------------------------------------------------- **/
	/** SSO 요청 처리 클래스 */
	public static final String SSO_REQ_GENERATOR_CLASS = "hmon.sso.reqGeneratorClassName";
	/** 디버그 모드 설정 */
	public static final String SSO_DEBUG_ENABLE = "hmon.debug.enable";
	/** agent 도메인 쿠키 적용 모드 설정 */
	public static final String SSO_USE_AGENT_COOKIE = "hmon.sso.cookie.use";
	/**
	 * Cookie domain used with the agent cookie mode set by SSO_USE_AGENT_COOKIE.
	 */
	public static final String SSO_AGENT_COOKIE_DOMAIN = "hmon.sso.cookie.domain";
	/** Login 요청 (SSO 인증서버로) URI*/
	public static final String SSO_REQ_LOGIN_URI = "hmon.uri.loginReqUri";
	/** Login 결과 (SSO 인증서버로부터) URI*/
	public static final String SSO_RES_LOGIN_URI = "hmon.uri.loginResUri";
	/** Logout 요청 (SSO 인증서버로) URI*/
	public static final String SSO_REQ_LOGOUT_URI = "hmon.uri.logoutReqUri";
	/** Logout 결과 (SSO 인증서버로부터) URI*/
	public static final String SSO_RES_LOGOUT_URI = "hmon.uri.logoutResUri";
	/** Login결과 토큰검증결과에서 현재 도메인을 반환하는지 여부 */
	public static final String SSO_RES_RETURN_CURRENT_DOMAIN = "hmon.system.returnCurrentDomain";
	/** Token Verify (SSO 인증서버로) URI*/
	public static final String SSO_TOKEN_VERIFY_URI = "hmon.uri.tokenVerifyUri";
	/** Get User Auth Infos (SSO 인증서버로) URI*/
	public static final String SSO_GET_AUTH_INFO_URI = "hmon.uri.getAuthInfoUri";
	/** 앱처리시 페이지 이동 처리 페이지 */
	public static final String SSO_REQ_APP_FORWARD_CLASS = "hmon.sso.appForwardClassName";
	/**
	 * Template key for app forwarding, alongside the forward class and template URL keys.
	 */
	public static final String SSO_REQ_APP_FORWARD_TEMPLATE = "hmon.sso.appForwardTemplate";
	/** 앱처리시 페이지 이동 템플릿 URL */
	public static final String SSO_REQ_APP_FORWARD_TEMPLATE_URL = "hmon.sso.appForwardTemplateUrl";
	
	/**
	 * 로그인 입력서버 정보
	 */
	/** SSO 서버 접속정보를 저장하는 클래스 */
	public static final String SSO_SERVER_INFO_CLASS = "hmon.sso.serverInfoClassName";
	/** SSO 서버 접속 도메인 */
	public static final String SSO_SERVER_HOST = "hmon.sso.server.host";
	/** SSO 서버 접속 포트 */
	public static final String SSO_SERVER_PORT = "hmon.sso.server.port";
	/** SSO 서버 접속 컨텍스트 패스 */
	public static final String SSO_SERVER_CONTEXT_PATH = "hmon.sso.server.contextPath";
	/** 모바일 앱 스키마 */
	public static final String SSO_APP_SCHEME_PREFIX = "hmon.sso.app.schemePrefix";
	/** 모바일 패키지 */
	public static final String SSO_APP_PACKAGE_NAME = "hmon.sso.app.packageName";
	/** 모바일 앱 토큰 헤더명 */
	public static final String SSO_APP_HEADER = "hmon.sso.app.header";
	/** 안드로이드 앱 다운로드 URL */
	public static final String SSO_APP_ANDROID_DOWNLOAD_URL = "hmon.sso.app.android.downloadUrl";
	/**
	 * Android app version key, distinct from the deprecated hmon.system.app.android.version key.
	 * The key text is matched exactly against the property names.
	 */
	public static final String SSO_APP_ANDROID_VERSION = "hmon.sso.app.android.version";
	/** IOS 앱 다운로드 URL */
	public static final String SSO_APP_IOS_DOWNLOAD_URL = "hmon.sso.app.ios.downloadUrl";
	/**
	 * iOS app version key, distinct from the deprecated hmon.system.app.ios.version key.
	 */
	public static final String SSO_APP_IOS_VERSION = "hmon.sso.app.ios.version";
	/** Web Forward 처리 페이지 */
	public static final String SSO_REQ_WEB_FORWARD_CLASS = "hmon.sso.webForwardClassName";
	/** SSO 결과 처리 API 클래스 */
	public static final String SSO_RES_PROCESSOR_CLASS = "hmon.sso.resProcessorClassName";
	
	
	/** 로그인 검증 클래스 */
	public static final String LOGIN_VALIDATOR_CLASS = "hmon.sso.loginValidatorClassName";
	/**
	 * Name of the request parameter that the user-id login validator reads.
	 */
	public static final String LOGIN_VALIDATOR_USER_ID_PARAM = "hmon.sso.userIdLoginValidator.paramName";
	/** SSO 시스템 아이디 */
	public static final String SYSTEM_ID = "hmon.system.id";
	/** 모바일 앱 토큰 헤더명 */
	public static final String SYSTEM_APP_HEADER = "hmon.system.app.header";
	/** Android 현재 앱 버전 명 */
	@Deprecated
	public static final String SYSTEM_APP_ANDROID_VERSION = "hmon.system.app.android.version";
	/** IOS 현재 앱 버전 명 */
	@Deprecated
	public static final String SYSTEM_APP_IOS_VERSION = "hmon.system.app.ios.version";
	
	/* ======================================================
	 * 배포 별 사용 Object 정보 설정 
	 * -------------------------------------------------- **/
	/** login log 서비스 */
	public static final String SSO_LOG_SERVICE_CLASS = "hmon.sso.logServiceClassName";
	/** 로그인 템플릿 커스터마이징 클래스 */
	public static final String SSO_LOGIN_TEMPLATE = "hmon.sso.loginTemplate";
	/** login 서비스 */
	public static final String SSO_LOGIN_SERVICE_CLASS = "hmon.sso.loginServiceClassName";
	/** token 서비스 */
	public static final String SSO_TOKEN_SERVICE_CLASS = "hmon.sso.tokenServiceClassName";
	/** 장애 오픈용 로그인 검증 클래스 */
	public static final String INCIDENT_LOGIN_VALIDATOR_CLASS = "hmon.sso.incidentLoginValidatorClassName";
	/**
	 * Class name of the OTP validator.
	 */
	public static final String SSO_OTP_VALIDATOR_CLASS = "hmon.sso.otpValidatorClassName";
	/**
	 * Class name of the OTP service.
	 */
	public static final String SSO_OTP_SERVICE_CLASS = "hmon.sso.otpServiceClassName";
	
	/** WAS datasource 접속정보를 설정하는 타입 프로필 정보 */
	@Deprecated
	public static final String SSO_DATASOURCE_PROFILE = "hmon.sso.dataSource.profile";
	/** 배포 타입 프로필 */
	public static final String SSO_SERVER_PROFILE = "hmon.sso.server.profile";
	/** 사용자 관련 정보 데이터베이스 드라이버 */
	public static final String SSO_DATASOURCE_DRIVER = "hmon.sso.dataSource.driver";
	/** 사용자 관련 정보 데이터베이스 접속 정보 */
	public static final String SSO_DATASOURCE_URL = "hmon.sso.dataSource.url";
	/** 사용자 관련 정보 데이터베이스 접속 아이디 */
	public static final String SSO_DATASOURCE_ID = "hmon.sso.dataSource.id";
	/** 사용자 관련 정보 데이터베이스 접속 비밀번호 */
	public static final String SSO_DATASOURCE_PW = "hmon.sso.dataSource.pw";
	
	/* ======================================================
	 * 장애관련 설정 
	 * -------------------------------------------------- **/
	/** 장애시 Agent 동작을 중지시키는지 옵션*/
	public static final String INCIDENT_TURN_OFF_AGENT = "hmon.sso.incident.turnOffAgent";
	/** 장애시 Agent 동작을 중지를 하지만 장애 오픈용 컨트롤러는 올리는 옵션*/
	public static final String INCIDENT_TURN_ON_INCIDENT_MODE = "hmon.sso.incident.turnOnIncidentMode";
	/** 장애시 agent 동작시 로그아웃 정책 */ 
	public static final String INCIDENT_LOGOUT_ACTION = "hmon.sso.incident.logoutAction";
	
}
