/*
 * Mutable bean for one agent log entry sent to the admin tool's log API. Each field has only a
 * plain getter and setter with no checks, so any field not set stays null.
 */
package hmon.agent.filter.log;

/**
 * 관리도구 로그 API(POST /api/logs/agent)로 전송하는 로그 정보.
 */
public class LogReqInfo {
	/**
	 * The underscored field names carry into the accessor names as written, for example getUser_id
	 * and getSystem_id, and these are the names callers must use.
	 */
	private String user_id;
	private String level;
	private String event;
	private String message;
	private String system_id;
	private String status;
	private String request_dump;
	private String log;

	public String getUser_id() {
		return user_id;
	}

	public void setUser_id(String user_id) {
		this.user_id = user_id;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getEvent() {
		return event;
	}

	public void setEvent(String event) {
		this.event = event;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSystem_id() {
		return system_id;
	}

	public void setSystem_id(String system_id) {
		this.system_id = system_id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getRequest_dump() {
		return request_dump;
	}

	public void setRequest_dump(String request_dump) {
		this.request_dump = request_dump;
	}

	public String getLog() {
		return log;
	}

	public void setLog(String log) {
		this.log = log;
	}
}
