package stub.jdbc;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in (stubs/) for the Oracle JDBC driver; see README. Not part of the packaged jar.
 * It accepts "jdbc:oracle:h2:..." and hands every call to H2 ("jdbc:h2:..."), reading the
 * database link form NAME@LINK in the SQL it is given as the table NAME in schema LINK.
 */
public class OracleLinkDriver implements Driver {
	private static final String URL_PREFIX = "jdbc:oracle:h2:";

	static {
		try {
			DriverManager.registerDriver(new OracleLinkDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	static String readDbLink(String sql) {
		return sql.replaceAll("(\\w+)@(\\w+)", "$2.$1");
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		final Connection h2;
		try {
			Driver h2Driver = (Driver) Class.forName("org.h2.Driver").getDeclaredConstructor().newInstance();
			h2 = h2Driver.connect("jdbc:h2:" + url.substring(URL_PREFIX.length()), info);
		} catch (ReflectiveOperationException e) {
			throw new SQLException("H2 드라이버를 찾을 수 없습니다.", e);
		}
		return (Connection) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Connection.class }, (proxy, method, args) -> {
			if (method.getName().startsWith("prepare") && args[0] instanceof String) {
				args[0] = readDbLink((String) args[0]);
			}
			try {
				return method.invoke(h2, args);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		});
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(URL_PREFIX);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
