/*
 * Measures and tests strings without failing on null, and parses numbers from any object's string
 * form, with null or blank text counting as 0.
 */
package cn.com.cydanex.tms4.model.common;

/**
 * 字符串与数值转换工具类,空值转换为0
 */
public class StringUtil {

	public static int length(String s) {
		return s == null ? 0 : s.length();
	}

	public static boolean isEmpty(String s) {
		// Whitespace-only text counts as empty here, although length() would report its
		// characters.
		return s == null || s.trim().length() == 0;
	}

	/**
	 * null转换为"",其它对象取其字符串形式
	 */
	public static String parseToString(Object o) {
		return o == null ? "" : String.valueOf(o);
	}

	public static double parseToDouble(Object o) {
		String s = parseToString(o).trim();
		return s.length() == 0 ? 0 : Double.parseDouble(s);
	}

	/**
	 * 带小数的文本(如合并后的"158.0")取其整数部分
	 */
	public static long parseToLong(Object o) {
		String s = parseToString(o).trim();
		if (s.length() == 0) {
			return 0;
		}
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			// Fallback for decimal text: "158.0" gives 158 and "-2.7" is cut toward zero to -2;
			// text that is not a number still throws.
			return (long) Double.parseDouble(s);
		}
	}

	public static int parseToInt(Object o) {
		// The narrowing cast keeps only the low 32 bits, so values outside the int range wrap
		// around.
		return (int) parseToLong(o);
	}
}
