/*
 * Maps an algorithm name to a new engine: naive Bayes, SMO support vector machine, multilayer
 * perceptron or J48 tree.
 */
package cn.com.cydanex.tms4.ie.wk;

import cn.com.cydanex.tms4.ie.Engine;
import cn.com.cydanex.tms4.ie.EngineFactory;

import org.apache.log4j.Logger;

public class WkFactory extends EngineFactory {
	static Logger log = Logger.getLogger(WkFactory.class);

	/**
	 * Matching is exact and case-sensitive, so null or any other name, such as "SVM", logs a
	 * message and returns the Bayes engine.
	 */
	public Engine createEngine(String algorithm) {
		if ("nativebayes".equals(algorithm)) {
			return new BayesWkEngine();
		} else if ("svm".equals(algorithm)) {
			return new SvmWkEngine();
		} else if ("nn".equals(algorithm)) {
			return new NnWkEngine();
		} else if ("c45".equals(algorithm)) {
			return new C45WkEngine();
		} else {
			log.info("use default engine:bayes");
			return new BayesWkEngine();
		}
	}
}
