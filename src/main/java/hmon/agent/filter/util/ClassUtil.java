/*
 * Builds objects from class names held in the config map and initializes them reflectively,
 * wrapping any reflection failure in AgentException.
 */
package hmon.agent.filter.util;

import hmon.agent.filter.AgentException;
import hmon.agent.filter.config.Initializable;

import java.lang.reflect.Method;
import java.util.Map;

public class ClassUtil {

	public static Object loadClassInstance(String className) {
		try {
			// Loads through the thread context class loader and calls the no-argument constructor.
			return Thread.currentThread().getContextClassLoader().loadClass(className).newInstance();
		} catch (Exception e) {
			throw new AgentException(e);
		} 
	}

	public static void invokeMethod(Object instance, String methodName, Map<String, String> configDatas) {
		try {
			// Finds only a public method whose single parameter is declared exactly as Map.
			Method method = instance.getClass().getMethod(methodName, Map.class);
			method.invoke(instance, configDatas);
		} catch (Exception e) {
			throw new AgentException(e);
		} 
	}

	public static Object createInstanceAndInit(String instanceKey, Map<String, String> configDatas) {		
		String className = configDatas.get(instanceKey);
		// The loaded class must implement Initializable, or the cast throws ClassCastException.
		Initializable instance = (Initializable) loadClassInstance(className);
		instance.init(configDatas);
		return instance;
	}

}
