/*
 * Tests the classifier engines made by EngineFactory, the class allow-list applied by
 * SerializeUtil.read, and RiskModelEngine's weighted F1. The row and engine helpers fix one
 * schema: numeric M_AMT and M_NIGHT, then class, declared last with true. Each test therefore adds
 * rows that match it, and checks the first element that classifyInstance returns.
 */
package cn.com.cydanex.tms4.ie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.com.cydanex.tms4.model.RiskModelEngine;
import cn.com.cydanex.tms4.model.cache.SysParamCache;

import java.io.File;
import java.io.InvalidClassException;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class EngineTest {

	private static Map<String, Object> row(double amount, int night, int risk) {
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("M_AMT", amount);
		row.put("M_NIGHT", night);
		row.put("class", risk);
		return row;
	}

	private static Engine engine(String algorithm) {
		Engine engine = EngineFactory.createEngine(1, algorithm);
		engine.addAttr("M_AMT", false);
		engine.addAttr("M_NIGHT", false);
		engine.addAttr("class", true);
		return engine;
	}

	@Test
	public void everyClassifierIsBuiltSavedRestoredAndClassifies() throws Exception {
		for (String algorithm : new String[] { "nativebayes", "svm", "nn", "c45" }) {
			Engine trained = engine(algorithm);
			for (int i = 0; i < 40; i++) {
				// Even rows are risky (amount from 5000, night 1, class 1) and odd rows plain
				// (amount from 100, night 0, class 0), so the two groups are clearly apart.
				trained.addTransaction(row(i % 2 == 0 ? 5000 + i * 10 : 100 + i * 10, i % 2 == 0 ? 1 : 0, i % 2 == 0 ? 1 : 0), 2);
			}
			trained.buildClassifier("");
			Engine restored = engine(algorithm);
			// The check runs on a fresh engine rebuilt from the serialized form, so it passes only
			// if serialization carries the trained classifier.
			restored.deserializeClassifier(trained.serializeClassifier());
			// The probe rows carry class 0 whatever prediction is expected.
			assertEquals(algorithm, 1, restored.classifyInstance(row(6000, 1, 0))[0], 0);
			assertEquals(algorithm, 0, restored.classifyInstance(row(150, 0, 0))[0], 0);
		}
	}

	@Test
	public void aRowWithAnUndeclaredClassValueIsSkipped() throws Exception {
		Engine engine = engine("nativebayes");
		for (int i = 0; i < 40; i++) {
			// Here night is 0 for the risky rows, the opposite of the first test, and the probe
			// 6000 at night 0 matches them.
			engine.addTransaction(row(i % 2 == 0 ? 5000 + i * 10 : 100 + i * 10, i % 2, i % 2 == 0 ? 1 : 0), 1);
		}
		Map<String, Object> undeclared = row(6000, 1, 0);
		// A Double 1.0 in place of the Integer values used elsewhere; the build and the prediction
		// are expected to succeed with this row added.
		undeclared.put("class", 1.0);
		engine.addTransaction(undeclared, 1);
		engine.buildClassifier("");
		assertEquals(1, engine.classifyInstance(row(6000, 0, 0))[0], 0);
	}

	@Test
	public void classifierDataOutsideTheAllowListIsRefused() throws Exception {
		try {
			// A File is written and read back; read must refuse it with InvalidClassException
			// naming java.io.File.
			SerializeUtil.read(SerializeUtil.write(new File("model")));
			fail();
		} catch (InvalidClassException e) {
			assertTrue(e.getMessage().contains("java.io.File"));
		}
	}

	@Test
	public void weightedFMeasureCountsTheRiskClassRiskweightTimes() {
		// riskweight is static, so this value stays set for any later test in the same JVM.
		SysParamCache.riskweight = 2;
		// The two classes get equal weights, 10 and 5×2, so the expected value is the plain mean
		// of their F1 values.
		RiskModelEngine engine = new RiskModelEngine();
		// class 0: F1 16/19 over 10 rows; class 1: F1 8/11 over 5 rows counted twice
		assertEquals((16.0 / 19 + 8.0 / 11) / 2, engine.weightedFMeasure(new double[][] { { 8, 2 }, { 1, 4 } }), 1e-12);
		// a class never seen nor predicted adds nothing
		assertEquals(1, engine.weightedFMeasure(new double[][] { { 5, 0 }, { 0, 0 } }), 0);
	}
}
