/*
 * Integration tests of the Spring-wired services on the test databases, which setUp reloads
 * through TestDb.reset before each test. They cover lazy loading of system parameters, feature
 * lookup by name, recording a running training, and cache refresh against local socket servers
 * started by TestDb.server.
 */
package cn.com.cydanex.tms4.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.com.cydanex.tms4.TestDb;
import cn.com.cydanex.tms4.model.cache.CacheRefresh;
import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;

/**
 * The services that training, the timer and the online servers call, on the test databases.
 */
public class ServicesTest {

	/**
	 * JUnit creates one instance per test, so this runs each time; TestDb builds the shared
	 * context only on first use.
	 */
	private final ModelService modelService = TestDb.bean("modelServiceImp", ModelService.class);

	@Before
	public void setUp() {
		TestDb.reset();
	}

	@Test
	public void sysParamIsLoadedOnFirstLookup() throws Exception {
		// Clearing m_cache by reflection makes getSysParam reload from the database; the static
		// sampleRatio and riskweight are expected to be filled by that same load.
		Field cache = SysParamCache.class.getDeclaredField("m_cache");
		cache.setAccessible(true);
		cache.set(null, null);
		SysParamCache sysParam = TestDb.bean("sysParam", SysParamCache.class);
		assertEquals("nativebayes", sysParam.getSysParam("classifier"));
		assertArrayEquals(new double[] { 1, 1, 1 }, SysParamCache.sampleRatio, 0);
		assertEquals(2, SysParamCache.riskweight);
		// An unknown key gives an empty string, not null.
		assertEquals("", sysParam.getSysParam("nothing"));
	}

	@Test
	public void featureIsFoundByItsNameOrItsValueKey() {
		// assertSame checks that the stored map itself is returned, not an equal copy.
		List<Map<String, Object>> features = List.of(Map.of("FD_NAME", "M_AMT"), Map.of("FD_NAME", "M_CITY"));
		assertSame(features.get(1), modelService.queryFeatureByFeatureName(features, "M_CITY"));
		// A name with a dotted value suffix, M_CITY.SH, is expected to resolve to the M_CITY
		// feature.
		assertSame(features.get(1), modelService.queryFeatureByFeatureName(features, "M_CITY.SH"));
		assertNull(modelService.queryFeatureByFeatureName(features, "M_HOUR"));
	}

	@Test
	public void timerRecordsARunningTraining() {
		// The reset data has no running training, so this starts false and turns true once
		// saveMTain records one.
		assertFalse(modelService.isExistsRiskModel());
		Map<String, Object> model = MapUtil.getMap(modelService.buildTxnModel("T001"), "T001");
		// the model's own features, its statistic and its transaction
		assertEquals(4, MapUtil.getList(model, "fd_list").size());
		assertEquals("PAY01", MapUtil.getString(MapUtil.getList(model, "txn_list").get(0), "TXNID"));
		Map<String, Object> run = modelService.saveMTain(model);
		assertTrue(modelService.isExistsRiskModel());
		Map<String, Object> row = TestDb.tmp().queryForMap("SELECT * FROM TMS_COM_MTRAINHIS");
		// The returned map holds TRAINID and STARTTIME as strings, so the row's values are
		// compared through toString.
		assertEquals(run.get("TRAINID"), row.get("TRAINID").toString());
		// EXECSTATE 2 is what saveMTain writes for a started training, distinct from the 1 and 0
		// that TrainingTest expects after success and failure.
		assertEquals("2", row.get("EXECSTATE"));
		assertEquals("1", row.get("TRAINTYPE"));
		assertEquals(run.get("STARTTIME"), row.get("STARTTIME").toString());
		assertEquals(model.get("TRAINDATE"), row.get("TRAINDATE"));
	}

	@Test
	public void refreshAsksEachServerAndNamesThoseThatFail() throws Exception {
		CacheRefresh refresh = TestDb.bean("riskModelRefresh", CacheRefresh.class);
		AtomicInteger requests = new AtomicInteger();
		// try-with-resources closes the server socket, which ends its accept loop before the next
		// server starts.
		try (ServerSocket eng = TestDb.server("OK", requests)) {
			// Asked once: the first OK ends the retry loop.
			assertEquals("", refresh.refresh("RISKMODEL"));
			assertEquals(1, requests.get());
		}
		requests.set(0);
		try (ServerSocket eng = TestDb.server("NO", requests)) {
			assertTrue(refresh.refresh("RISKMODEL").contains("127.0.0.1:" + eng.getLocalPort()));
			// A server that always answers NO is asked 3 times, so the bean's againNum() is
			// expected to give 3, and the failure text names its address.
			assertEquals(3, requests.get());
		}
	}
}
