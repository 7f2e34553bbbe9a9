/*
 * Tests Sampling.sampling_unbalance, with its modelStat and modelServiceImp fields replaced by
 * reflection. The service is a stub that records each query and returns rows tagged with TYPE and
 * ROW. The class statistic text gives the class totals. Expected sizes follow from clamping the
 * total to minsamplenum 300 or maxsamplenum 3000 and splitting it by sampleRatio {1,1,1}.
 */
package cn.com.cydanex.tms4.model.sampling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.RiskModeServiceException;
import cn.com.cydanex.tms4.model.service.ab.IeModelService;
import cn.com.cydanex.tms4.model.stat.ModelStat;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/**
 * Sampling asks each class for its share of the clamped total; for training it repeats or cuts the
 * rows to that share.
 */
public class SamplingTest {

	private final Sampling sampling = new Sampling();

	/** The queries asked: share, class total and type; each returns extra rows more than its share, at most the class total. */
	private final List<double[]> queries = new ArrayList<double[]>();

	/**
	 * Rows returned beyond each requested share, to test cutting.
	 */
	private int extra;

	private final Map<String, Object> model = Map.of("TRAINDATE", "20261101000000", "txn_list", List.of(Map.of("TXNID", "PAY01")));

	private final Map<String, Object> mTrain = Map.of("STARTTIME", "20261201000000", "TRAINTYPE", "1");

	@Before
	public void setUp() throws Exception {
		SysParamCache.sampleRatio = new double[] { 1, 1, 1 };
		SysParamCache.minsamplenum = 300;
		SysParamCache.maxsamplenum = 3000;
		set("modelStat", new ModelStat());
		set("modelServiceImp", new IeModelService() {
			@Override
			public List<Map<String, Object>> queryTxnDataForSampling(String columns, String txnids, long start, long end, int num, double count, int type) {
				// Returns min(num + extra, count) rows, e.g. a share of 100 from a class of 10
				// gives 10 rows.
				queries.add(new double[] { num, count, type });
				List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
				for (int i = 0; i < Math.min(num + extra, count); i++) {
					rows.add(Map.of("TYPE", type, "ROW", i));
				}
				return rows;
			}
		});
	}

	private void set(String field, Object value) throws Exception {
		// getDeclaredField finds only fields declared on Sampling itself.
		Field f = Sampling.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(sampling, value);
	}

	private List<Map<String, Object>> sample(String classStat, String type) {
		return sampling.sampling_unbalance(model, Map.of("class", classStat), mTrain, type);
	}

	@Test
	public void fewRowsAreRaisedToTheMinimumAndRepeated() {
		List<Map<String, Object>> rows = sample("10|50|20|0|80", "1");
		// A total of 80 rises to 300, so each of the three classes is asked for 100; class 0 has
		// 10 rows, which are repeated ten times in order.
		assertEquals(300, rows.size());
		assertEquals(100, queries.get(0)[0], 0);
		assertEquals(10, queries.get(0)[1], 0);
		// the ten risk rows repeated in order up to their share, then the other classes
		assertSame(rows.get(3), rows.get(13));
		assertEquals(Map.of("TYPE", 0, "ROW", 9), rows.get(99));
		assertEquals(Map.of("TYPE", 1, "ROW", 0), rows.get(100));
		assertEquals(Map.of("TYPE", 2, "ROW", 0), rows.get(200));
	}

	@Test
	public void manyRowsAreCutToTheMaximumForTrainingOnly() {
		extra = 5;
		// 12000 is cut to 3000, or 1000 per class, and each query returns 1005; type 1 cuts the
		// result back to 3000, while type 2 keeps all 3015.
		assertEquals(3000, sample("5000|4000|3000|0|12000", "1").size());
		assertEquals(1000, queries.get(2)[0], 0);
		assertEquals(3015, sample("5000|4000|3000|0|12000", "2").size());
	}

	@Test
	public void noRiskOrNoOtherRowsFail() {
		// A zero risk total, or zero in both other classes, must fail before any query.
		for (String classStat : new String[] { "0|50|20|0|70", "10|0|0|0|10" }) {
			try {
				sample(classStat, "1");
				fail(classStat);
			} catch (RiskModeServiceException e) {
				// queries is never cleared, so its staying empty across both cases shows neither
				// reached the service.
				assertEquals(0, queries.size());
			}
		}
	}
}
