/*
 * Support-vector engine over numeric attributes, using a new SMO on each build.
 */
package cn.com.cydanex.tms4.ie.wk;

import org.apache.log4j.Logger;

import weka.classifiers.functions.SMO;

public class SvmWkEngine extends NumericWkEngine {
	static Logger log = Logger.getLogger(SvmWkEngine.class);

	protected void createClassifier() {
		classifier = new SMO();
	}

}
