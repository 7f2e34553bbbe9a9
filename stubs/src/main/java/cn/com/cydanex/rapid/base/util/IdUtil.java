package cn.com.cydanex.rapid.base.util;

import java.util.UUID;

/**
 * Stand-in for the framework's id generator.
 */
public class IdUtil {

	public static String uuid() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
