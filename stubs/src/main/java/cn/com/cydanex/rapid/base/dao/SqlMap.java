package cn.com.cydanex.rapid.base.dao;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the framework's SQL map: the SQL texts of a properties resource on the classpath,
 * by key.
 */
public class SqlMap {

	private final Properties sqls = new Properties();

	public SqlMap(String resource) throws IOException {
		try (InputStream in = SqlMap.class.getClassLoader().getResourceAsStream(resource)) {
			if (in == null) {
				throw new IOException("SQL map " + resource + " not found");
			}
			sqls.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		}
	}

	public String getSql(String key) {
		return sqls.getProperty(key);
	}
}
