/*
 * Engine base where each attribute is declared either binary nominal or numeric, and each row is
 * converted to match. addTransaction builds the trans header from attrs on the first row, then
 * appends each row that createInstance accepts. classifyInstance in the parent calls
 * createInstance without the class column.
 */
package cn.com.cydanex.tms4.ie.wk;

import cn.com.cydanex.tms4.ie.AbsEngine;

import java.util.Map;

import org.apache.log4j.Logger;

import weka.core.Attribute;
import weka.core.Instance;
import weka.core.Instances;

public abstract class BinaryWkEngine extends AbsEngine {
	static Logger log = Logger.getLogger(BinaryWkEngine.class);

	/**
	 * true gives a nominal attribute with values "0" and "1", false a numeric one; declare the
	 * class attribute last, since it becomes the class by default.
	 */
	public void addAttr(String name, boolean type) {

		if (type) {
			attrs.addElement(new Attribute(name, binary, attrs.size()));
		} else {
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
		// A row with a missing or non-number value, or an undeclared nominal one, is logged and
		// skipped, not thrown.
		Instance curr = createInstance(datum, score, true);
		if (curr == null) {
			return;
		}
		curr.setDataset(trans);
		trans.add(curr);
	}

	 /**
	  * Values are read from the map by attribute name; when withclass is false the last attribute
	  * is skipped and stays 0, and only Long, Integer or Double values pass.
	  */
	 protected Instance createInstance(Map<String, Object> data, double score, boolean withclass) {
		int delta = 0;
		if(!withclass){
			delta=1;
		}
		double[] rtv = new double[trans.numAttributes()];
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
			switch (trans.attribute(i).type()) {
			case Attribute.NUMERIC:
				try {
					rtv[i] = Double.valueOf(val.toString());
				} catch (NumberFormatException ex) {
					log.error("number expected");
				}
				break;
			case Attribute.NOMINAL:
				// Lookup uses the toString text: Integer 1 gives "1", which is index 1, but Double
				// 1.0 gives "1.0", which is not declared, so the row is dropped.
				int index = trans.attribute(i).indexOfValue(val.toString());
				if (index == -1) {
					log.error("nominal value not declared in header");
					return null;
				}
				rtv[i] = index;
				break;
			default:
				log.error("unknown attribute type in column " + i);
				return null;
			}
		}
		// Weights below 1 are raised to 1: a score of 0.4 yields a weight-1 instance, while 3
		// stays 3.
		if (score < 1) {
			score = 1;
		}
		Instance ret = new Instance(score, rtv);
		return ret;
	}
}
