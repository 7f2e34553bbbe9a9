/*
 * Every type value, 1 or any other, passes the name to WkFactory, so only the algorithm name picks
 * the engine.
 */
package cn.com.cydanex.tms4.ie;

import cn.com.cydanex.tms4.ie.wk.WkFactory;

public abstract class EngineFactory {

	public static Engine createEngine(int type, String algorithm) {
		switch (type) {
		case 1:
			return new WkFactory().createEngine(algorithm);
		default:
			return new WkFactory().createEngine(algorithm);
		}
	}
}
