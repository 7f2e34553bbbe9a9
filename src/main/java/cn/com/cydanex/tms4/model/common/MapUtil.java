/*
 * Reads typed values from loosely typed row maps. Every read goes through getObject, so a null map
 * acts like a missing key, and number reads are passed on to StringUtil's parsers.
 */
package cn.com.cydanex.tms4.model.common;

import java.util.List;
import java.util.Map;

/**
 * 从Map中按键取值的工具类,Map或值为空时返回默认值而不抛异常
 */
public class MapUtil {

	/**
	 * 取值,Map为空时返回null
	 */
	public static Object getObject(Map<String, ?> map, String key) {
		return map == null ? null : map.get(key);
	}

	/**
	 * 取字符串值,值为空时返回"",其它对象取其toString
	 */
	public static String getString(Map<String, ?> map, String key) {
		Object o = getObject(map, key);
		// Any other value becomes its toString text, e.g. Integer 158 gives "158".
		return o == null ? "" : o.toString();
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getMap(Map<String, ?> map, String key) {
		// At run time the cast checks only that the value is a Map, not its key and value types; a
		// missing key or null map returns null.
		return (Map<String, Object>) getObject(map, key);
	}

	@SuppressWarnings("unchecked")
	public static List<Map<String, Object>> getList(Map<String, ?> map, String key) {
		// A missing list returns null, which callers must check, as modelColumns does.
		return (List<Map<String, Object>>) getObject(map, key);
	}

	/**
	 * 取数值,值为空时返回0
	 */
	public static double getDouble(Map<String, ?> map, String key) {
		// A blank or missing value gives 0; text that is not a number throws
		// NumberFormatException.
		return StringUtil.parseToDouble(getObject(map, key));
	}

	public static long getLong(Map<String, ?> map, String key) {
		return StringUtil.parseToLong(getObject(map, key));
	}
}
