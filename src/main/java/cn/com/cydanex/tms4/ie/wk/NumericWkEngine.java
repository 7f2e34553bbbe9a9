/*
 * Engine base for classifiers fed only numbers: every attribute is numeric except one named
 * "class" declared with type true, which is binary nominal. Rows are handled as in the binary
 * engine, except that values are never looked up as labels. The first added row creates the trans
 * header from attrs, and classification skips the last column.
 */
package cn.com.cydanex.tms4.ie.wk;

import cn.com.cydanex.tms4.ie.AbsEngine;

import java.util.Map;

import org.apache.log4j.Logger;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

public abstract class NumericWkEngine extends AbsEngine {
	static Logger log = Logger.getLogger(NumericWkEngine.class);

	public void addAttr(String name, boolean type) {
		// type is ignored for any other name, so a feature flagged true is still numeric.
		if(type && "class".equals(name)){
			attrs.addElement(new Attribute(name, binary, attrs.size()));
		}else{
			attrs.addElement(new Attribute(name, attrs.size()));
		}
	}

	public void addTransaction(Map<String, Object> datum, double score) throws Exception {
		if (datum == null || datum.size() == 0) {
			throw new Exception("wkengine has no data!");
		}
		if (attrs == null || attrs.size() == 0) {
			throw new Exception("wkengine has no attrs!");
		}
		if (trans == null) {
			trans = new Instances("trafficdata", attrs, 0);
		}
		Instance curr = createInstance(datum, score, true);
		if (curr == null) {
			return;
		}
		curr.setDataset(trans);
		trans.add(curr);
	}

	protected Instance createInstance(Map<String, Object> data, double score, boolean withclass) {
		int delta = 0;
		if (!withclass) {
			delta = 1;
		}
		double[] rtv = new double[trans.numAttributes()];
		// Without the class the last attribute is skipped; a null value, or one that is not a
		// Long, Integer or Double, is logged and the row returns null.
		for (int i = 0; i < trans.numAttributes() - delta; i++) {
			String key = trans.attribute(i).name();
			Object val = data.get(key);
			if (val == null) {
				log.error("attr val is null,data has been discarded!===" + data);
				return null;
			}
			if (!(val instanceof Long) && !(val instanceof Integer) && !(val instanceof Double)) {
				log.error("attr val is not Long or Integer or Double,data has been discarded!===" + data);
				return null;
			}
			// For the nominal "class" attribute the parsed number is stored as the label index, so
			// 0 stands for "0" and 1 for "1".
			try {
				rtv[i] = Double.valueOf(val.toString());
			} catch (NumberFormatException ex) {
				log.error("number expected");
			}
		}
		// Weights under 1 are raised to 1, as in the binary engine.
		if (score < 1) {
			score = 1;
		}
		Instance ret = new Instance(score, rtv);
		return ret;
	}
}
