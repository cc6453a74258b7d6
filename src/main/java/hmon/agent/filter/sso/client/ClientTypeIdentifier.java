/*
 * Maps a User-Agent header value to WEB or APP, after the implementation is initialized from
 * config.
 */
package hmon.agent.filter.sso.client;

import hmon.agent.filter.config.Initializable;

public interface ClientTypeIdentifier extends Initializable {
	public ClientType identifyClientType(String userAgent);
}
