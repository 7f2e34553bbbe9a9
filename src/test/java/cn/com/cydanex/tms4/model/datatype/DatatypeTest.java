/*
 * Tests the per-feature statistics classes ModelClass, ModelNumber, ModelString and ModelCode.
 * Each gathers counts from single values with a risk flag and merges a stored statistic given as
 * its text form. setUp sets maxdiffval to 3, the distinct-value limit beyond which string and code
 * statistics turn NaN.
 */
package cn.com.cydanex.tms4.model.datatype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.com.cydanex.tms4.model.cache.SysParamCache;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * The statistics that each feature type gathers and merges with the stored ones.
 */
public class DatatypeTest {

	@Before
	public void setUp() {
		SysParamCache.maxdiffval = 3;
	}

	@Test
	public void classCountsEachFlagAndMergesStoredCounts() {
		ModelClass c = new ModelClass("0", "1", "1");
		assertEquals("1|1|1|0|1", c.toString());
		c.append("1", "0", "0");
		// Merging adds field by field: 1|1|2|1|2 plus 2|1|0|1|3 gives 3|2|2|2|5, read back in the
		// order asserted below.
		assertEquals("1|1|2|1|2", c.toString());
		c.append("2|1|0|1|3");
		assertEquals(3, c.riskNum(), 0);
		assertEquals(2, c.noRiskNum(), 0);
		assertEquals(2, c.correctOrConfirmNoRiskNum(), 0);
		assertEquals(2, c.noCorrectNum(), 0);
		assertEquals(5, c.transNumber(), 0);
	}

	@Test
	public void numberKeepsRangeSumAndCountsUntilAValueIsMissing() {
		ModelNumber n = new ModelNumber("5", "1");
		n.append("9", "0");
		n.append("2", "1");
		// Values 5, 9 and 2 give max 9, min 2 and sum 16, with 2 risky and 1 plain; the merge
		// below lifts max to 20, lowers min to 1 and adds 4 to the sum.
		assertEquals("9|2|16.0|2|1", n.toString());
		n.append("20|1|4|1|3");
		assertEquals(20, n.max(), 0);
		assertEquals(1, n.min(), 0);
		assertEquals(20, n.sum(), 0);
		assertEquals(3, n.riskNumber(), 0);
		assertEquals(4, n.noRiskNumber(""), 0);
		// A blank value turns the statistic NaN, and max then reads 0.
		n.append("", "1");
		assertTrue(n.isNaN());
		assertEquals(0, n.max(), 0);
		// merging with a missing value on either side
		n.append("20|1|4|1|3");
		assertTrue(n.isNaN());
		ModelNumber stored = new ModelNumber("5", "1");
		stored.append("NaN");
		assertTrue(stored.isNaN());
	}

	@Test
	public void stringCountsEachValueUntilTooManyOrMissing() {
		ModelString s = new ModelString();
		s.append("SH", "1");
		s.append("BJ", "0");
		s.append("SH", "1");
		// Each value keeps its own risky and plain counts.
		assertEquals("SH:2.0|0.0;BJ:0|1", s.toString());
		s.append("BJ:1|2");
		assertEquals(3, s.noRiskNumber("BJ"), 0);
		s.append("GZ", "0");
		// Three distinct values is within maxdiffval 3; SZ, the fourth, turns the statistic NaN,
		// and later values keep it so.
		assertEquals(3, s.correlSum().size());
		s.append("SZ", "0");
		assertTrue(s.isNaN());
		s.append("SH", "1");
		assertTrue(s.isNaN());
		ModelString stored = new ModelString("A:1|0");
		stored.append("NaN");
		assertTrue(stored.isNaN());
	}

	@Test
	public void codeListsEveryCodeAndTurnsNaNWhenTooLongOrMissing() {
		List<Map<String, Object>> codes = List.of(Map.of("CODE_KEY", "1"), Map.of("CODE_KEY", "2"), Map.of("CODE_KEY", "3"));
		ModelCode c = new ModelCode(codes, "2", "1");
		// Every configured code is listed, even the ones not yet seen.
		assertEquals("1:0|0;2:1|0;3:0|0", c.toString());
		c.append("3", "0");
		c.append("2:1|1");
		assertEquals(2, c.riskNumber("2"), 0);
		assertEquals(1, c.noRiskNumber("2"), 0);
		// 3 gains one plain count from append, and the merged 2:1|1 lifts code 2 to 2 risky and 1
		// plain.
		assertEquals(1, c.noRiskNumber("3"), 0);
		ModelCode stored = new ModelCode(codes, "1", "1");
		stored.append("NaN");
		assertTrue(stored.isNaN());
		// An unlisted code, a blank value, or more codes than maxdiffval each give NaN.
		c.append("4", "1");
		assertTrue(c.isNaN());
		assertTrue(new ModelCode(codes, "", "1").isNaN());
		// maxdiffval is static; setUp restores 3 before each test.
		SysParamCache.maxdiffval = 2;
		assertTrue(new ModelCode(codes, "1", "1").isNaN());
	}
}
