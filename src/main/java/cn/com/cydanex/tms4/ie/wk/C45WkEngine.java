/*
 * C4.5 decision-tree engine over binary or numeric attributes, using a new J48 on each build.
 */
package cn.com.cydanex.tms4.ie.wk;

import org.apache.log4j.Logger;

import weka.classifiers.trees.J48;

public class C45WkEngine extends BinaryWkEngine {
	static Logger log = Logger.getLogger(C45WkEngine.class);

	protected void createClassifier() {
		classifier = new J48();
	}
}
