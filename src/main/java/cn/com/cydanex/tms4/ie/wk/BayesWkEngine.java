/*
 * Naive Bayes engine: attributes are binary or numeric as declared, and each build uses a new
 * NaiveBayes.
 */
package cn.com.cydanex.tms4.ie.wk;

import org.apache.log4j.Logger;

import weka.classifiers.bayes.NaiveBayes;

public class BayesWkEngine extends BinaryWkEngine{
	static Logger log = Logger.getLogger(BayesWkEngine.class);

	protected void createClassifier() {
		classifier = new NaiveBayes();
	}

}
