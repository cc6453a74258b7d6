/*
 * Initializable log sink: each call sends one event with optional request and exception context.
 */
package hmon.agent.filter.log;

import hmon.agent.filter.config.Initializable;

import javax.servlet.http.HttpServletRequest;

/**
 * 로깅인터페이스
 */
public interface LogService extends Initializable {
	void sendMessage(String user_id, String logLevel, String event, String message, HttpServletRequest req, Exception exception);
}
