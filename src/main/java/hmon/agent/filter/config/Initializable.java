/*
 * Contract for components configured once from a flat string-keyed settings map.
 */
package hmon.agent.filter.config;

import java.util.Map;

public interface Initializable {
	void init(Map<String, String> configDatas);
}
