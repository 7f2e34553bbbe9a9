package cn.com.cydanex.tms4.model.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServerConfig {
	private Properties prop;
	private InputStream in = null;
	private static ServerConfig instance = null;
	/**
	 * Loads /server.properties from the classpath on the first call, one thread at a time. A load
	 * failure is only printed, and the instance is still returned.
	 */
	public static synchronized ServerConfig getInstance() {
		if(instance==null){
			try{
				instance = new ServerConfig();
				instance.prop = new Properties();
				instance.in = ServerConfig.class.getResourceAsStream("/server.properties");
				instance.prop.load(instance.in);
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				if (instance.in != null) {
					try {
						instance.in.close();
					} catch (IOException e) {
						instance.in = null;
					}
				}
			}
		}
		return instance;
	}
	public String getProperty(String key){
		// Returns null when the key is absent.
		return (String)prop.get(key);
	}
}
