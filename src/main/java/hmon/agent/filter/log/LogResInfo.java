package hmon.agent.filter.log;

/**
 * 관리도구 로그 API의 응답.
 */
public class LogResInfo {
	private Long id;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
