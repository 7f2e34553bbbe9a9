/*
 * Shared engine workflow over Weka: subclasses declare attributes and turn each row map into a
 * weighted Instance, which collects in the trans data set. buildClassifier trains a fresh
 * classifier on those rows, classifyInstance returns the top class and its probability for one
 * row, and validateClassifier computes F-measures. The class is taken as the last declared
 * attribute. Only the trained classifier is serialized, so deserializeClassifier needs the same
 * attributes declared first to rebuild the header.
 */
package cn.com.cydanex.tms4.ie;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.FastVector;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.Utils;

public abstract class AbsEngine implements Engine {
	static Logger log = Logger.getLogger(AbsEngine.class);
	/**
	 * Values of every binary nominal attribute, shared by all engines; their order puts label "0"
	 * at index 0 and "1" at index 1.
	 */
	protected static FastVector binary = new FastVector();
	static {
		binary.addElement("0");
		binary.addElement("1");
	}

	/**
	 * Every row gets the same weight; a null or empty list does nothing, while an empty map inside
	 * it makes the single-row overload throw.
	 */
	public void addTransaction(List<Map<String, Object>> data, double score) throws Exception {
		if (data == null || data.size() == 0)
			return;
		for (Map<String, Object> datum : data) {
			addTransaction(datum, score);
		}
	}

	protected abstract void createClassifier();
	protected abstract Instance createInstance(Map<String, Object> data, double score, boolean needClass);

	/**
	 * args is a Weka option string split by Utils.splitOptions and applied to the classifier that
	 * createClassifier has just made; rows must already have been added so that trans exists.
	 */
	public void buildClassifier(String args) throws Exception {
		long start = 0;
		if (log.isDebugEnabled()) {
			start = System.currentTimeMillis();
		}
		createClassifier();
		if (args != null && args.length() > 0) {
			String[] options = Utils.splitOptions(args);
			classifier.setOptions(options);
		}
		// Without an explicit class index the last attribute becomes the class, matching
		// createInstance, which skips the last column when classifying.
		if (trans.classIndex() < 0) {
			trans.setClassIndex(trans.numAttributes() - 1);
		}
		classifier.buildClassifier(trans);
		// Keeps only the header, so training rows are dropped after each build; a later
		// validateClassifier scores only rows added since, and the next build trains on those
		// alone.
		trans = new Instances(trans, 0);
		if (log.isDebugEnabled()) {
			log.debug("build model time :" + (System.currentTimeMillis() - start) + "ms.");
		}
	}

	public double[] classifyInstance(Map<String, Object> data) throws Exception {
		long start = 0;
		if (log.isDebugEnabled()) {
			start = System.currentTimeMillis();
		}
		if (classifier == null) {
			throw new Exception("no engine ,cannot classify data");
		}
		Instance curr = createInstance(data, 1, false);
		if (curr == null) {
			throw new Exception("instance cannot be created,please check data." + data);
		}
		// Attaching the header gives the classifier the attribute types and class index; the class
		// slot of this row stays 0.
		curr.setDataset(trans);
		double[] distribution = classifier.distributionForInstance(curr);
		if (distribution == null) {
			throw new Exception("Null distribution predicted");
		}
		double[] rtv = null;
		double max = 0;
		int maxI = 0;
		// Strict > keeps the first index on ties: {0.3, 0.7} gives {1, 0.7}, and an all-zero
		// distribution leaves rtv null.
		for (int m = 0; m < distribution.length; m++) {
			if (distribution[m] > max) {
				maxI = m;
				max = distribution[m];
			}
		}
		if (max > 0) {
			rtv = new double[2];
			rtv[0] = maxI;
			rtv[1] = max;
		}
		if (log.isDebugEnabled()) {
			log.debug("Classify Instance time :" + (System.currentTimeMillis() - start) + "ms.");
		}
		return rtv;
	}

	public void validateClassifier() throws Exception {
		if (classifier == null) {
			throw new Exception("no engine ,cannot validate Classifier.");
		}
		if (trans == null) {
			throw new Exception("no validate data ,cannot validate Classifier.");
		}
		long start = 0;
		if (log.isDebugEnabled()) {
			start = System.currentTimeMillis();
		}
		// With no cost matrix, each row of trans is predicted once and recorded with its weight,
		// so the F-measures reflect instance weights.
		Evaluation error = new Evaluation(trans, null);
		for (int i = 0; i < trans.numInstances(); i++) {
			error.evaluateModelOnceAndRecordPrediction(classifier, trans.instance(i));
		}
		f1score = error.weightedFMeasure();
		int numClasses = trans.numClasses();
		classf1score = new double[numClasses];
		for (int i = 0; i < numClasses; i++) {
			classf1score[i] = error.fMeasure(i);
		}
		if (log.isDebugEnabled()) {
			log.debug("validate model time :" + (System.currentTimeMillis() - start) + "ms.");
		}
	}

	protected FastVector attrs = new FastVector();
	protected Instances trans;
	protected Classifier classifier;

	@Override
	public double getF1score() {
		return f1score;
	}

	@Override
	public double[] getClassf1score() {
		return classf1score;
	}

	/**
	 * Both are unset until validateClassifier runs, so f1score is 0 and classf1score is null;
	 * classf1score[i] is the F-measure of class value i.
	 */
	protected double f1score, classf1score[];

	@Override
	public byte[] serializeClassifier() throws Exception {
		if (classifier == null) {
			throw new Exception("no engine ,cannot serialize Classifier.");
		}
		return SerializeUtil.write(classifier);
	}

	public void deserializeClassifier(byte[] b) throws Exception {
		if (attrs == null || attrs.size() == 0) {
			throw new Exception("wkengine has no attrs!");
		}
		if (trans == null) {
			// The header is rebuilt from attrs because only the classifier's bytes are stored, so
			// attributes must be declared in the same order as at training.
			trans = new Instances("trafficdata", attrs, 0);
			if (trans.classIndex() < 0) {
				trans.setClassIndex(trans.numAttributes() - 1);
			}
		}
		Object ret = SerializeUtil.read(b);
		if (ret == null) {
			throw new Exception("cannot deserialize Classifier,because object is null.");
		}
		if (!(ret instanceof Classifier)) {
			throw new Exception("cannot deserialize Classifier,because object is not a classifier.");
		}
		classifier = (Classifier) ret;
	}
}
