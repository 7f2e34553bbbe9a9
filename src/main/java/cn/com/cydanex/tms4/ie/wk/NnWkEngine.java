/*
 * Neural-network engine over numeric attributes, using a new MultilayerPerceptron on each build.
 */
package cn.com.cydanex.tms4.ie.wk;

import org.apache.log4j.Logger;

import weka.classifiers.functions.MultilayerPerceptron;

public class NnWkEngine extends NumericWkEngine {
	static Logger log = Logger.getLogger(NnWkEngine.class);

	protected void createClassifier() {
		classifier = new MultilayerPerceptron();
	}

}
