package cn.com.cydanex.rapid.base.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the framework's map builder.
 */
public class MapWrap {

	private final Map<String, Object> map = new HashMap<String, Object>();

	public static MapWrap map(String key, Object value) {
		MapWrap wrap = new MapWrap();
		wrap.map.put(key, value);
		return wrap;
	}

	public Map<String, Object> getMap() {
		return map;
	}
}
