/*
 * Tests FeatureFilter.filter, which takes each feature's correlation text "NAME:value;..." and
 * marks the feature chosen (ISCHOICE 1) or dropped (0), with a reason in FCDESC. The choice
 * depends on the static SysParamCache switches that setUp resets before each test. Two more tests
 * check that FeatureCorrelationCalculatThread rejects a value that is not a number, and that
 * FeatureCalculat.main prints its sample statistics converted.
 */
package cn.com.cydanex.tms4.model.calculat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Feature choice by correlation, and the feature factors that it starts from.
 */
public class FeatureFilterTest {

	/**
	 * LinkedHashMap keeps insertion order, so features reach filter in the order they are written.
	 */
	private final Map<String, Object> correlations = new LinkedHashMap<String, Object>();

	@Before
	public void setUp() {
		// Per the tests below, fcval enables the threshold on correlation with the class, at
		// minreleval, while frdval, the redundancy check at minrdval, starts off.
		SysParamCache.fcval = true;
		SysParamCache.fcmethod = 2;
		SysParamCache.minreleval = 0.05;
		SysParamCache.frdval = false;
		SysParamCache.minrdval = 0.9;
	}

	private String choice(Map<String, Object> result, String feature) {
		return MapUtil.getString(MapUtil.getMap(result, feature), "ISCHOICE");
	}

	@Test
	public void featuresWeaklyCorrelatedWithClassOrNaNAreDropped() {
		// A's -0.6 is judged by size and passes 0.05, B's -0.01 does not, and C's NaN is dropped;
		// class itself is kept.
		correlations.put("A", "A:1.0;B:0.2;class:-0.6;");
		correlations.put("B", "A:0.2;B:1.0;class:-0.01;");
		correlations.put("C", "NaN");
		correlations.put("class", "A:-0.6;B:-0.01;class:1.0;");
		Map<String, Object> result = new FeatureFilter().filter(correlations);
		// A two-feature case is checked below; here the threshold decides.
		assertEquals("1", choice(result, "A"));
		assertEquals("0", choice(result, "B"));
		assertTrue(MapUtil.getString(MapUtil.getMap(result, "B"), "FCDESC").contains("阀值"));
		assertEquals("0", choice(result, "C"));
		assertEquals("1", choice(result, "class"));
	}

	@Test
	public void featuresPastTheLargestCorrelationGapAreDropped() {
		// fcmethod 1 switches to the choice by the largest gap between sorted correlations.
		SysParamCache.fcmethod = 1;
		correlations.put("A", "A:1.0;B:0.1;C:0.09;D:0.08;class:0.5;");
		correlations.put("B", "A:0.1;B:1.0;C:0.2;D:0.3;class:0.4;");
		// in order of correlation with C: C, D, B, A
		correlations.put("C", "A:0.09;B:0.2;C:1.0;D:0.3;class:0.2;");
		correlations.put("D", "A:0.08;B:0.3;C:0.3;D:1.0;class:0.2;");
		Map<String, Object> result = new FeatureFilter().filter(correlations);
		assertEquals("1", choice(result, "A"));
		assertEquals("0", choice(result, "B"));
		assertEquals("1", choice(result, "C"));
		assertEquals("0", choice(result, "D"));
	}

	@Test
	public void theLargestGapIsTheLargestInSizeAndFewFeaturesKeepAll() {
		SysParamCache.fcmethod = 1;
		// gaps {-7.9, 7.75}: the first is the largest
		correlations.put("K", "K:1.0;A:0.9;B:0.1;C:0.08;class:0.5;");
		Map<String, Object> result = new FeatureFilter().filter(correlations);
		assertEquals("1", choice(result, "K"));
		// A's FCDESC names the largest feature correlation gap rule.
		assertTrue(MapUtil.getString(MapUtil.getMap(result, "A"), "FCDESC").contains("最大特征相关度间距"));

		correlations.clear();
		// With one feature and the class, both are kept.
		correlations.put("A", "A:1.0;class:0.5;");
		correlations.put("class", "A:0.5;class:1.0;");
		result = new FeatureFilter().filter(correlations);
		assertEquals("1", choice(result, "A"));
		assertEquals("1", choice(result, "class"));
	}

	@Test
	public void redundantFeaturesAreDropped() {
		SysParamCache.fcval = false;
		SysParamCache.frdval = true;
		// A and B correlate at -0.95, beyond minrdval 0.9 by size; B, with the weaker class
		// correlation (0.5 against A's 0.6), is expected to be dropped, and C stays.
		correlations.put("A", "A:1.0;B:-0.95;C:0.3;class:0.6;");
		correlations.put("B", "A:-0.95;B:1.0;C:0.2;class:0.5;");
		correlations.put("C", "A:0.3;B:0.2;C:1.0;class:0.4;");
		Map<String, Object> result = new FeatureFilter().filter(correlations);
		assertEquals("1", choice(result, "A"));
		assertEquals("0", choice(result, "B"));
		assertEquals("1", choice(result, "C"));
	}

	@Test(expected = NumberFormatException.class)
	public void aFactorBatchWithAValueThatIsNoNumberFails() {
		Map<String, Object> stats = new LinkedHashMap<String, Object>();
		stats.put("M_AMT", new Object[] { new Double[] { 900.0, 100.0, 1000.0, 1.0, 1.0 } });
		stats.put("class", new Object[] { new Double[] { 1.0, 1.0, 0.0, 0.0, 2.0 } });
		// The second row's M_AMT "abc" is what makes call() throw.
		List<Map<String, Object>> rows = List.of(Map.of("M_AMT", "900", "CONFIRMRISK", "1"), Map.of("M_AMT", "abc", "CONFIRMRISK", "0"));
		new FeatureCorrelationCalculatThread(rows, stats).call();
	}

	@Test
	public void sampleStatisticsArePrintedConverted() {
		PrintStream out = System.out;
		// System.out is swapped for a buffer and restored in finally, so a failure inside main
		// cannot leave output redirected for later tests.
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			FeatureCalculat.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		// four text values, and five numbers for the number and the class
		String text = printed.toString();
		// split(...).length - 1 counts how often each marker appears in the printed text.
		assertEquals(4, text.split("长度：2").length - 1);
		assertEquals(2, text.split("长度：5").length - 1);
		// MODELID is expected to be followed on the next line by NaN.
		assertTrue(text.contains("MODELID\nNaN"));
	}
}
