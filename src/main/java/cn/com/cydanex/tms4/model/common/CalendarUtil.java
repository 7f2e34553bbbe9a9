/*
 * Converts between date text, Date and epoch milliseconds with SimpleDateFormat and Calendar, both
 * in the default time zone.
 */
package cn.com.cydanex.tms4.model.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期时间工具类
 */
public class CalendarUtil {

	/**
	 * 精确到秒:yyyyMMddHHmmss
	 */
	public static final SimpleDateFormat FORMAT10 = new SimpleDateFormat("yyyyMMddHHmmss");

	/**
	 * 精确到天:yyyyMMdd
	 */
	public static final SimpleDateFormat FORMAT17 = new SimpleDateFormat("yyyyMMdd");

	public static Date getCurrentTime() {
		return new Date();
	}

	/**
	 * 按格式把时间文本转换为毫秒数
	 */
	public static long parseStringToTimeMillis(String text, String pattern) {
		try {
			// A new formatter is built on each call from the caller's pattern; it is lenient by
			// default, so an out-of-range field such as month 13 rolls into the next year.
			return new SimpleDateFormat(pattern).parse(text).getTime();
		} catch (ParseException e) {
			// RiskModeServiceException must be unchecked, since this method declares no throws
			// clause; its message carries both the text and the pattern.
			throw new RiskModeServiceException("时间[" + text + "]不符合格式" + pattern, e);
		}
	}

	/**
	 * 毫秒数加若干天
	 */
	public static long nextDay(long millis, int days) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		// Adding to DAY_OF_MONTH rolls over month and year ends, e.g. the 31st of January plus 1
		// gives the 1st of February; a negative days value moves back.
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}
}
