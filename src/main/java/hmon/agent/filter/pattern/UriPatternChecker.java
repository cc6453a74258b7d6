package hmon.agent.filter.pattern;

import hmon.agent.filter.config.Initializable;

/**
 * <pre>
 * ${agent} 에서 SSO 인증 서비스(통합인증 연계 or 자체 인증)를 
 * 수행할 Uri Pattern Checker
 * </pre>
 *
 */
public interface UriPatternChecker extends Initializable{
	/**
	 * Returns true when the SSO filter should handle this URI.
	 */
	public boolean isTargetUri(String uri);
}
