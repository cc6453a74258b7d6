package hmon.agent.filter;

/**
 * 에이전트 처리도중 발생한 오류. 호출하는 쪽에서 잡지 않아도 되도록 RuntimeException을 상속한다.
 */
public class AgentException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public AgentException(String message) {
		super(message);
	}

	public AgentException(Throwable cause) {
		super(cause);
	}

	public AgentException(String message, Throwable cause) {
		super(message, cause);
	}
}
