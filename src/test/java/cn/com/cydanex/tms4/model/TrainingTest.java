/*
 * End-to-end training tests. Each runs RiskModeMain through TestDb.train on the reset sample data,
 * then inspects the history, current, authorization and online tables. tmp is the training
 * database and tms the online one that servers score from. The tests check feature choice, scoring
 * after a reload, syncing and refreshing an authorized model, and how failed or unrecorded
 * trainings are stored.
 */
package cn.com.cydanex.tms4.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.com.cydanex.tms4.TestDb;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Trainings through the program's own wiring, on the sample data of the test databases.
 */
public class TrainingTest {

	/**
	 * Both templates come from the shared context, once per test instance.
	 */
	private final JdbcTemplate tmp = TestDb.tmp();

	private final JdbcTemplate tms = TestDb.tms();

	@Before
	public void setUp() {
		TestDb.reset();
	}

	private int count(JdbcTemplate db, String table) {
		// COUNT(*) over a whole table in the given database.
		return db.queryForObject("SELECT COUNT(*) FROM " + table, Integer.class);
	}

	private Map<String, Object> last(String table, String id) {
		// The row with the highest id counts as the latest; an empty table makes queryForMap
		// throw.
		return tmp.queryForMap("SELECT * FROM " + table + " ORDER BY " + id + " DESC LIMIT 1");
	}

	private List<String> chosenFeatures(JdbcTemplate db, String suffix) {
		// Lists the chosen features as FEATURECODE.FVAL, sorted; a feature with no value reads
		// like M_AMT. The suffix selects the current tables or their HIS copies.
		return db.queryForList("SELECT FEATURECODE || '.' || FVAL FROM TMS_COM_FTRAIN" + suffix + " F JOIN TMS_COM_RELEMEASURE" + suffix
				+ " R ON F.FRAINID = R.FRAINID WHERE ISCHOICE = '1' ORDER BY 1", String.class);
	}

	private static double score(String model, String amount, String hour, String channel, String city) {
		Map<String, Object> txn = new HashMap<String, Object>();
		txn.put("M_AMT", amount);
		txn.put("M_HOUR", hour);
		txn.put("M_CHANNEL", channel);
		txn.put("M_CITY", city);
		// Scores one transaction, with its four features given as text, through the
		// riskModelEngine bean.
		return TestDb.bean("riskModelEngine", RiskModelEngine.class).getRiskModeScore(txn, null, model);
	}

	@Test
	public void newFeaturesAreChosenTrainedSavedAndLeftToManualAuthorization() throws Exception {
		TestDb.train("T001");
		Map<String, Object> his = last("TMS_COM_MTRAINHIS", "TRAINID");
		// EXECSTATE 1 with an end time, a stored model and an F1 above 0.8 marks a finished
		// training.
		assertEquals("1", his.get("EXECSTATE"));
		assertNotNull(his.get("ENDTIME"));
		assertNotNull(his.get("MODEL"));
		assertTrue(((Number) his.get("F1SCORE")).doubleValue() > 0.8);
		// four features and the class, with their correlations; channel 1 hardly tells risk apart
		assertEquals(5, count(tmp, "TMS_COM_FTRAINHIS"));
		assertFalse(chosenFeatures(tmp, "").contains("M_CHANNEL.1"));
		assertTrue(chosenFeatures(tmp, "").containsAll(List.of("M_AMT.", "M_CHANNEL.3", "M_CITY.XJ", "class.")));
		// Each current correlation row has a history copy.
		assertEquals(count(tmp, "TMS_COM_RELEMEASUREHIS"), count(tmp, "TMS_COM_RELEMEASURE"));
		assertEquals(2, count(tmp, "TMS_COM_MPRECISIONHIS"));
		assertEquals(2, count(tmp, "TMS_COM_MPRECISION"));
		assertEquals(his.get("TRAINID"), tmp.queryForObject("SELECT TRAINID FROM TMS_COM_MTRAIN", Long.class));
		// Before authorization, nothing reaches the online database.
		assertEquals(0, count(tms, "TMS_COM_MTRAIN"));
		Map<String, Object> auth = last("TMS_MGR_AUTHINFO", "AUTH_ID");
		// A pending authorization has AUTH_STATUS 0, and DEP_PKVALUES is T0, the top level that
		// cutToIds gives for T001.
		assertEquals("0", auth.get("AUTH_STATUS"));
		assertEquals("T0", auth.get("DEP_PKVALUES"));
		assertEquals("1", last("TMS_MGR_AUTHRECORD", "AUTH_ID").get("IS_MAIN"));

		// a second training joins the pending authorization
		TestDb.train("T001");
		assertEquals("1", last("TMS_COM_MTRAINHIS", "TRAINID").get("EXECSTATE"));
		assertEquals(1, count(tmp, "TMS_MGR_AUTHINFO"));
		assertEquals(1, count(tmp, "TMS_MGR_AUTHRECORD"));
	}

	@Test
	public void reloadedModelScoresRiskAbovePlainTransactions() throws Exception {
		TestDb.train("T001");
		// initCacheTmp reloads the newly trained model from the training database before scoring.
		TestDb.bean("riskModelService", RiskModelService.class).initCacheTmp();
		// The risky probe combines a high amount, a night hour, channel 3 and city XJ, values
		// among those chosen in the first test.
		double risky = score("T001", "6500", "2", "3", "XJ");
		assertTrue(risky > 80);
		assertTrue(score("T001", "300", "14", "1", "BJ") < 20);
		// the code and string features count: only they differ here
		assertTrue(score("T001", "3500", "10", "3", "XJ") > score("T001", "3500", "10", "2", "SZ"));
	}

	@Test
	public void currentFeaturesAreReusedSyncedAndRefreshedOnline() throws Exception {
		TestDb.train("T001");
		// Taken before the next training, to show that the current features are reused.
		List<String> chosen = chosenFeatures(tmp, "");
		// A completed authorization and MODELUSED 2 on T001 are the conditions under which the
		// next training is expected to sync and refresh without waiting.
		tmp.update("UPDATE TMS_MGR_AUTHINFO SET AUTH_STATUS = '1'");
		tmp.update("UPDATE TMS_COM_TAB SET MODELUSED = '2' WHERE TAB_NAME = 'T001'");
		int port;
		AtomicInteger refreshes = new AtomicInteger();
		try (ServerSocket eng = TestDb.server("OK", refreshes)) {
			port = eng.getLocalPort();
			// The training runs while the OK server is up, so the refresh reaches it exactly once.
			TestDb.train("T001");
		}
		assertEquals(1, refreshes.get());
		Map<String, Object> auth = last("TMS_MGR_AUTHINFO", "AUTH_ID");
		// The latest authorization then records status 3 and refresh status 1.
		assertEquals("3", auth.get("AUTH_STATUS"));
		assertEquals("1", auth.get("REFRESH_STATUS"));
		assertEquals(chosen, chosenFeatures(tmp, ""));
		// The same chosen features in both databases show the current ones were kept and synced.
		assertEquals(chosen, chosenFeatures(tms, ""));
		assertEquals(last("TMS_COM_MTRAINHIS", "TRAINID").get("TRAINID"), tms.queryForObject("SELECT TRAINID FROM TMS_COM_MTRAIN", Long.class));

		// the online servers score with the synced model; an unknown model or one without an engine scores 0
		tms.update("INSERT INTO TMS_COM_MTRAIN (TRAINID, TXNID) VALUES (0, 'T9')");
		TestDb.bean("riskModelService", RiskModelService.class).initCacheTms();
		assertTrue(score("T001", "6500", "2", "3", "XJ") > 80);
		assertTrue(score("T001", "300", "14", "1", "BJ") < 20);
		assertEquals(0.0, score("T9", "6500", "2", "3", "XJ"), 0);
		assertEquals(0.0, score("T8", "6500", "2", "3", "XJ"), 0);

		// with no server answering, the model waits for a manual authorization
		TestDb.train("T001");
		auth = last("TMS_MGR_AUTHINFO", "AUTH_ID");
		assertEquals("0", auth.get("AUTH_STATUS"));
		assertEquals("0", auth.get("REFRESH_STATUS"));
		assertTrue(auth.get("REFRESH_INFO").toString().contains("127.0.0.1:" + port));
		assertEquals("1", last("TMS_MGR_AUTHRECORD", "AUTH_ID").get("IS_MAIN"));

		// a sync that fails partway leaves the online model as it was
		String online = "SELECT TRAINID FROM TMS_COM_MTRAIN WHERE TXNID = 'T001'";
		Long trainId = tms.queryForObject(online, Long.class);
		// A NOT VALID check that is always false keeps the existing rows but refuses any new row
		// in TMS_COM_MPRECISION, so the sync fails.
		tms.execute("ALTER TABLE TMS_COM_MPRECISION ADD CHECK (false) NOT VALID");
		TestDb.train("T001");
		assertEquals(trainId, tms.queryForObject(online, Long.class));
		// The online TRAINID and the two precision rows are expected to be unchanged.
		assertEquals(2, count(tms, "TMS_COM_MPRECISION"));
	}

	@Test
	public void failedTrainingsAreRecordedAndUnrecordedOnesSkipped() throws Exception {
		// no running history row: skipped
		RiskModeMain.main(new String[] { "T001" });
		assertEquals(0, count(tmp, "TMS_COM_MTRAINHIS"));

		// With no confirmed risk rows left, the training is expected to fail with the
		// zero-risk-count message.
		tmp.update("UPDATE TMS_TXN_DATA SET CONFIRMRISK = NULL WHERE CONFIRMRISK = '1'");
		TestDb.train("T001");
		Map<String, Object> his = last("TMS_COM_MTRAINHIS", "TRAINID");
		assertEquals("0", his.get("EXECSTATE"));
		assertTrue(his.get("MODELDESC").toString().contains("累计有风险个数为零"));

		// Moving every transaction to another TXNID leaves T001 with no statistics; the failed
		// training leaves no current model and no authorization.
		tmp.update("UPDATE TMS_TXN_DATA SET TXNID = 'OTHER'");
		TestDb.train("T001");
		his = last("TMS_COM_MTRAINHIS", "TRAINID");
		assertEquals("0", his.get("EXECSTATE"));
		assertTrue(his.get("MODELDESC").toString().contains("没有统计数据"));
		assertEquals(0, count(tmp, "TMS_COM_MTRAIN"));
		assertEquals(0, count(tmp, "TMS_MGR_AUTHINFO"));
	}
}
