/*
 * Loads a properties file from the file system or, failing that, from the classpath, and copies
 * the entries into a plain string map.
 */
package hmon.agent.filter.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class PropertiesReader {

	/**
	 * 경로의 파일이 존재하면 파일에서, 없으면 클래스패스 리소스에서 프로퍼티를 읽는다.
	 */
	public static Properties readProperties(String path) throws IOException {
		InputStream is = null;
		try {
			File file = new File(path);
			// A path naming an existing file wins. Otherwise the same string is looked up through
			// the context class loader, and IOException is thrown when neither source exists.
			if (file.exists()) {
				is = new FileInputStream(file);
			} else {
				is = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
			}
			if (is == null) {
				throw new IOException("프로퍼티 파일을 찾을 수 없습니다 : " + path);
			}
			Properties properties = new Properties();
			// Properties.load(InputStream) assumes ISO-8859-1; reading through a UTF-8 reader lets
			// Korean values load as written.
			properties.load(new InputStreamReader(is, "UTF-8"));
			return properties;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	public static Map<String, String> convertPropertiesToMap(Properties properties) {
		Map<String, String> map = new HashMap<String, String>();
		// stringPropertyNames includes any defaults and skips entries whose key or value is not a
		// String.
		for (String name : properties.stringPropertyNames()) {
			map.put(name, properties.getProperty(name));
		}
		return map;
	}
}
