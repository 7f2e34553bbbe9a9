/*
 * Reads feature data for model training from the offline database and stores training results in
 * both the offline and the online database. saveModelToDB is the main write path: saveTmpModel
 * closes the training history row and writes feature, relevance and precision history rows. When
 * training succeeded, it also replaces the current-model tables. For MODELUSED "2" the same rows
 * are then copied online through saveTmsModel in a separate transaction, the RISKMODEL cache is
 * refreshed, and createAuthInfo writes the authorisation rows. curRiskModel reads the
 * current-model tables of either database into a map keyed by transaction id, each entry holding
 * its features, relevance map, precision rows and a deserialized engine. saveMTain inserts the
 * running history row (EXECSTATE "2") that queryRunningRiskModelHis looks up.
 */
package cn.com.cydanex.tms4.model.service.impl;

import cn.com.cydanex.rapid.base.dao.Order;
import cn.com.cydanex.rapid.base.dao.Page;
import cn.com.cydanex.rapid.base.dao.SimpleDao;
import cn.com.cydanex.rapid.base.dao.SqlMap;
import cn.com.cydanex.rapid.base.util.IdUtil;
import cn.com.cydanex.rapid.base.util.MapWrap;
import cn.com.cydanex.tms4.ie.Engine;
import cn.com.cydanex.tms4.ie.EngineFactory;
import cn.com.cydanex.tms4.model.StaticParameter;
import cn.com.cydanex.tms4.model.cache.CacheRefresh;
import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.CalendarUtil;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.SequenceService;
import cn.com.cydanex.tms4.model.common.StringUtil;
import cn.com.cydanex.tms4.model.common.TransCommon;
import cn.com.cydanex.tms4.model.service.AbstractModelService;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.support.AbstractLobCreatingPreparedStatementCallback;
import org.springframework.jdbc.support.lob.DefaultLobHandler;
import org.springframework.jdbc.support.lob.LobCreator;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Service("modelServiceImp")
public class ModelServiceImpl extends AbstractModelService {

	private static Log log = LogFactory.getLog(ModelServiceImpl.class);

	/**
	 * Source of the named SQL templates that the three query methods fill in by plain text
	 * replacement.
	 */
	@Autowired
	private SqlMap ieSqlMap;

	/**
	 * Used only by saveTmsModel, to insert the model BLOB into the online database.
	 */
	@Autowired
	private JdbcTemplate tmsJdbcTemplate;

	/**
	 * Used by saveTmpModel for its two BLOB statements against the offline database.
	 */
	@Autowired
	private JdbcTemplate tmpJdbcTemplate;

	/**
	 * Online database: system parameters, the saveTmsModel copy and curRiskModelTms.
	 */
	@Autowired
	private SimpleDao tmsSimpleDao;

	/**
	 * Offline database; used by every other read and write in this class, including sequence
	 * generation.
	 */
	@Autowired
	private SimpleDao tmpSimpleDao;

	/**
	 * Hands out sequence values as strings; it is given the offline DAO each time, so every id
	 * written here, online copies included, comes from offline sequences.
	 */
	@Autowired
	private SequenceService ieSequenceService;

	/**
	 * Refreshed with "RISKMODEL" after a successful online save; an empty return string is treated
	 * as success by createAuthInfo.
	 */
	@Autowired
	private CacheRefresh riskModelRefresh;

	// This bean through its transactional proxy, so that saveTmsModel runs in its own transaction.
	@Autowired
	@Qualifier("modelServiceImp")
	private ModelService modelServiceImp;

	/**
	 * 统计类型的特征因子取数据
	 */
	@Override
	public Page<Map<String, Object>> queryTxnDataForStat(String model_columns, String txnids, long startTime, long endTime, int pageIndex, int pageSize) {
		// 查询特征因子
		String sql = ieSqlMap.getSql("MODEL.QUERY.TXNDATA.PAGE");
		// model_columns and txnids are substituted into the SQL text as written, so they must
		// already be valid SQL fragments; only STARTTIME and ENDTIME are bound through cond.
		sql = sql.replace(StaticParameter.MODELCOLUMNS, model_columns);
		// 替换交易编号
		sql = sql.replace(":TXNID", txnids);
		Map<String, Object> cond = new HashMap<String, Object>();
		cond.put("STARTTIME", startTime);
		cond.put("ENDTIME", endTime);
		log.debug("queryTxnDataForStat sql--->" + sql);
		// Logs the row window, e.g. pageIndex 2 and pageSize 100 give 101 and 201; the actual
		// paging is done by pageQuery.
		log.debug(startTime + " " + endTime + " " + ((pageIndex - 1) * pageSize + 1) + " " + (pageIndex * pageSize + 1));
		return tmpSimpleDao.pageQuery(sql, cond, pageIndex, pageSize, new Order());
	}

	/**
	 * 求值类型的特征因子取数据
	 */
	@Override
	public Page<Map<String, Object>> queryTxnDataForCalculat(String model_columns, String txnid, long startTime, long endTime, int pageIndex, int pageSize) {
		// 查询特征因子
		String sql = ieSqlMap.getSql("MODEL.QUERY.TXNDATA.PAGE");
		// Same template and steps as queryTxnDataForStat; only the parameter name differs.
		sql = sql.replace(StaticParameter.MODELCOLUMNS, model_columns);
		sql = sql.replace(":TXNID", txnid);
		Map<String, Object> cond = new HashMap<String, Object>();
		cond.put("STARTTIME", startTime);
		cond.put("ENDTIME", endTime);
		log.debug("queryTxnDataForCalculat sql--->" + sql);
		log.debug(startTime + " " + endTime + " " + ((pageIndex - 1) * pageSize + 1) + " " + (pageIndex * pageSize + 1));
		return tmpSimpleDao.pageQuery(sql, cond, pageIndex, pageSize, new Order());
	}

	@Override
	public List<Map<String, Object>> queryTxnDataForSampling(String model_columns, String txnids, long startTime, long endTime, int samp_num, double countNum, int type) {
		// type is an index into this array, so only 0, 1 or 2 are valid; any other value throws
		// ArrayIndexOutOfBoundsException.
		String[] sql_key = { "MODEL.SAMPLING.TXNDATA.CONFIRMRISK", "MODEL.SAMPLING.TXNDATA.NORISK", "MODEL.SAMPLING.TXNDATA.ISCORRECT" };
		String sql = ieSqlMap.getSql(sql_key[type]);
		sql = sql.replace(StaticParameter.MODELCOLUMNS, model_columns);
		sql = sql.replace(":TXNID", txnids);
		// Unlike the paging queries, the time bounds are written into the SQL as literals, and no
		// parameters are bound in the call below.
		sql = sql.replace(":STARTTIME", String.valueOf(startTime));
		sql = sql.replace(":ENDTIME", String.valueOf(endTime));
		// Example: samp_num 500 and countNum 2000 give 0.25, so 25.0 percent; samp_num 3000
		// against 2000 gives 1.5, which is capped to 1, so 100 percent. countNum 0 with a positive
		// samp_num gives Infinity, which is also capped to 100.
		double confirm_ratio = samp_num / countNum;
		double confirm_sampl_ratio = confirm_ratio > 1 ? 1 : confirm_ratio;
		double sampl_percent = confirm_sampl_ratio * 100;
		// 抽样比例达到100%时去掉抽样条件，否则按比例抽样取数
		if (sampl_percent >= 100) {
			// Removes the whole clause, which must appear in the template spelled exactly as
			// "SAMPLE(:PERCENT)" to be dropped.
			sql = sql.replace("SAMPLE(:PERCENT)", "");
		} else {
			sql = sql.replace(":PERCENT", String.valueOf(sampl_percent));
		}
		// Substituted after the percent, so both the sampled and the unsampled form of the query
		// receive the row count.
		sql = sql.replace(":QUERYCOUNT", String.valueOf(samp_num));
		log.debug("queryTxnDataForSampling sql--->" + sql);
		log.debug(startTime + " " + endTime + " " + sampl_percent + " ");
		// 返回抽样得到的特征因子数据
		return tmpSimpleDao.queryForList(sql, new Object[] {});
	}

	@Override
	public List<Map<String, Object>> sysParamList(String sysParamModule) {
		// Reads from the online database, filtered by module only; rows come back in whatever
		// order the database returns.
		String sql = "SELECT * FROM TMS_MGR_SYSPARAM WHERE SYSPARAMMODULE=?";
		return tmsSimpleDao.queryForList(sql, new Object[] { sysParamModule });
	}

	@Override
	public List<Map<String, Object>> lastFeatureStatList(String model_id, String traindate) {
		// Only successful full trainings (TRAINTYPE 0, EXECSTATE 1) on or after traindate count;
		// the latest by STARTTIME is used.
		String mTrainSql = "SELECT * FROM TMS_COM_MTRAINHIS M where M.TRAINTYPE='0' AND M.EXECSTATE='1' AND M.TXNID=? AND TRAINDATE>=? ORDER BY STARTTIME DESC";
		// Returns null, not an empty list, when no qualifying training exists, so callers must
		// check for null.
		List<Map<String, Object>> mList = tmpSimpleDao.queryForList(mTrainSql, new Object[] { model_id, traindate });
		if (mList == null || mList.size() == 0) {
			return null;
		}
		String sql = "SELECT * FROM TMS_COM_FTRAINHIS F where F.TRAINID=?";
		// Takes the first row, which ORDER BY STARTTIME DESC makes the newest qualifying training.
		return tmpSimpleDao.queryForList(sql, new Object[] { MapUtil.getString(mList.get(0), "TRAINID") });
	}

	@Override
	public Map<String, Object> queryFeatureByFeatureName(List<Map<String, Object>> featureList, String featureName) {
		// Returns the first row whose FD_NAME equals featureName cut at its first dot, e.g.
		// "AMT.3" matches FD_NAME "AMT"; an empty list or no match gives null.
		for (Map<String, Object> map : featureList) {
			int indexOf = featureName.indexOf(".");
			// A dot at position 0 is not treated as a separator, so a name such as ".X" is
			// compared whole.
			if (indexOf > 0) {
				featureName = featureName.substring(0, indexOf);
			}
			if (MapUtil.getString(map, "FD_NAME").equals(featureName)) {
				return map;
			}
		}
		return null;
	}

	/**
	 * 保存模型训练的数据，包含模型特征表、模型特征-相关性表、模型评判库
	 */
	@Override
	public Map<String, Object> saveTmpModel(Map<String, Object> txn_model, // 模型
			Map<String, Object> cur_risk_model, Map<String, Object> mTrain, // 模型训练后的结果
			Map<String, Object> fTrain, // 模型特征结果
			Map<String, Object> relemeasure // 模型的相关性统计结果
	) {
		log.debug("模型训练数据保存到离线库开始");
		// Returned to saveModelToDB; only filled, with the three current-table lists, when
		// training succeeded.
		Map<String, Object> db_oper = new HashMap<String, Object>();
		List<Map<String, Object>> ftrain_list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> frelation_list = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> mprecision_list = new ArrayList<Map<String, Object>>();
		String txnId = MapUtil.getString(mTrain, "TXNID");
		long trainid = MapUtil.getLong(mTrain, "TRAINID");
		long trainDate = MapUtil.getLong(mTrain, "TRAINDATE");
		String modelUsed = MapUtil.getString(mTrain, "MODELUSED");
		MapUtil.getDouble(cur_risk_model, "TRAINID");
		String execstate = MapUtil.getString(mTrain, "EXECSTATE");
		// Any EXECSTATE other than "0", including null, counts as success; the flag decides
		// whether rows are also copied into the current tables.
		boolean isExecstate = !"0".equals(execstate);
		String trainId = MapUtil.getString(mTrain, "TRAINID");
		log.debug("UPDATE TMS_COM_MTRAINHIS:F1SCORE=" + MapUtil.getDouble(mTrain, "F1SCORE") + ", MODELDESC=" + MapUtil.getString(mTrain, "MODELDESC") + ", TRAINID="
				+ MapUtil.getLong(mTrain, "TRAINID"));
		// The history row is updated before the null check on fTrain, so end time, state, model
		// bytes and score are stored even when no feature results exist.
		tmpJdbcTemplate.execute("update TMS_COM_MTRAINHIS set ENDTIME=?,EXECSTATE=?,MODEL=?,F1SCORE=?,MODELDESC=? where TRAINID=?",
				new AbstractLobCreatingPreparedStatementCallback(new DefaultLobHandler()) {
					@Override
					protected void setValues(PreparedStatement pstm, LobCreator lobCreator) throws SQLException, DataAccessException {
						double f1score = MapUtil.getDouble(mTrain, "F1SCORE");
						// End time is the current time formatted with FORMAT10 and parsed back to
						// a number.
						pstm.setLong(1, StringUtil.parseToLong(CalendarUtil.FORMAT10.format(CalendarUtil.getCurrentTime())));
						// Normalises the stored state to "0" or "1"; any value other than "0" is
						// written as "1".
						pstm.setString(2, "0".equals(execstate) ? "0" : "1");
						// 序列化后的模型文件
						lobCreator.setBlobAsBytes(pstm, 3, (byte[]) MapUtil.getObject(mTrain, "MODEL"));
						// A NaN score is detected through its string form and stored as 0.
						pstm.setDouble(4, String.valueOf(f1score).equals("NaN") ? 0 : f1score);
						pstm.setString(5, MapUtil.getString(mTrain, "MODELDESC"));
						pstm.setLong(6, MapUtil.getLong(mTrain, "TRAINID"));
					}
				});

		// With no feature results, the relevance, precision and current-table steps are all
		// skipped, even on success.
		if (fTrain == null) {
			return null;
		}
		Set<Map.Entry<String, Object>> s = fTrain.entrySet();
		for (Map.Entry<String, Object> e : s) {
			Map<String, Object> db_fTrain = new HashMap<String, Object>();
			// One sequence value per feature; it becomes FRAINID and links that feature's
			// relevance rows to it.
			String frainid_seq = ieSequenceService.getSequenceIdToString(tmpSimpleDao, "SEQ_TMS_COM_FTRAINHIS");
			db_fTrain.put("FRAINID", frainid_seq);
			db_fTrain.put("TRAINID", trainId);
			db_fTrain.put("TXNID", txnId);
			db_fTrain.put("FEATURECODE", e.getKey());
			// The value is stored through toString, so a null value throws NullPointerException
			// here.
			db_fTrain.put("STATVALUE", e.getValue().toString());
			tmpSimpleDao.create("TMS_COM_FTRAINHIS", db_fTrain);
			if (isExecstate) {
				ftrain_list.add(db_fTrain);
			}
			// relemeasure
			if (relemeasure != null) {
				// The whole relevance map is scanned for each feature. Keys are "FEATURE" or
				// "FEATURE.VALUE" and are compared by the part before the first dot, so "AMT" and
				// "AMT.2" both link to feature AMT.
				Set<Map.Entry<String, Object>> r_s = relemeasure.entrySet();
				for (Map.Entry<String, Object> r_e : r_s) {
					String key = r_e.getKey();
					if (key.indexOf(".") > 0) {
						key = key.substring(0, key.indexOf("."));
					}
					if (key.equals(e.getKey())) {
						Map<String, Object> r = (Map<String, Object>) r_e.getValue();
						Map<String, Object> db_relemeasure = new HashMap<String, Object>();
						db_relemeasure.put("RELID", ieSequenceService.getSequenceIdToString(tmpSimpleDao, "SEQ_TMS_COM_RELEMEASUREHIS"));
						db_relemeasure.put("FRAINID", frainid_seq);
						// FVAL is the part after the first dot of the entry's own FEATURECODE,
						// e.g. "AMT.2" gives "2" and "AMT" gives "". curRiskModel joins
						// FEATURECODE and FVAL back together.
						int indexOf = MapUtil.getString(r, "FEATURECODE").indexOf(".");
						String fval = "";
						if (indexOf > 0) {
							fval = MapUtil.getString(r, "FEATURECODE").substring(indexOf + 1);
						}
						db_relemeasure.put("FVAL", fval);
						db_relemeasure.put("ISCHOICE", MapUtil.getString(r, "ISCHOICE"));
						db_relemeasure.put("RELEMEASURE", MapUtil.getString(r, "RELEMEASURE"));
						db_relemeasure.put("FCDESC", MapUtil.getString(r, "FCDESC"));
						db_relemeasure.put("TXNID", txnId);
						tmpSimpleDao.create("TMS_COM_RELEMEASUREHIS", db_relemeasure);
						if (isExecstate) {
							frelation_list.add(db_relemeasure);
						}
					}
				}
			}
		}
		// MPRECISION must be a double[]; each index is stored as KIND, so {0.9, 0.8} gives two
		// rows with KIND 0 and 1.
		Object object = mTrain.get("MPRECISION");
		if (object != null) {
			double[] mprecision = (double[]) object;
			for (int i = 0; mprecision != null && i < mprecision.length; i++) {
				Map<String, Object> mprecision1 = new HashMap<String, Object>();
				mprecision1.put("PID", ieSequenceService.getSequenceIdToString(tmpSimpleDao, "SEQ_TMS_COM_MPRECISIONHIS"));
				mprecision1.put("TXNID", txnId);
				mprecision1.put("KIND", i);
				mprecision1.put("SCORE", mprecision[i]);
				tmpSimpleDao.create("TMS_COM_MPRECISIONHIS", mprecision1);
				if (isExecstate) {
					mprecision_list.add(mprecision1);
				}
			}
		}
		// On success the current tables for this TXNID are replaced: delete, then insert the same
		// maps just written to the history tables, so the ids match.
		if (isExecstate) {
			log.debug("模型训练成功，把数据保存到离线库的正式表");
			tmpSimpleDao.delete("TMS_COM_MTRAIN", MapWrap.map("TXNID", txnId).getMap());
			tmpJdbcTemplate
					.execute("INSERT INTO TMS_COM_MTRAIN (TRAINID,TXNID,TRAINDATE,MODELUSED,MODELDESC,MODEL,F1SCORE) values (?,?,?,?,?,?,?)",
							new AbstractLobCreatingPreparedStatementCallback(new DefaultLobHandler()) {
								@Override
								protected void setValues(PreparedStatement pstm, LobCreator lobCreator) throws SQLException, DataAccessException {
									// Here F1SCORE is read as a string, and an empty value is
									// stored as 0.
									String f1score_s = MapUtil.getString(mTrain, "F1SCORE");
									double f1score = 0;
									if(!StringUtil.isEmpty(f1score_s)){
										f1score = StringUtil.parseToDouble(f1score_s);
									}
									
									pstm.setLong(1, trainid);
									pstm.setString(2, txnId);
									pstm.setLong(3, trainDate);
									pstm.setString(4, modelUsed);
									pstm.setString(5, MapUtil.getString(mTrain, "MODELDESC"));
									// 序列化后的模型文件
									lobCreator.setBlobAsBytes(pstm, 6, (byte[]) MapUtil.getObject(mTrain, "MODEL"));
									pstm.setDouble(7, f1score);
								}
							});// 同步数据
			tmpSimpleDao.delete("TMS_COM_RELEMEASURE", MapWrap.map("TXNID", txnId).getMap());
			tmpSimpleDao.delete("TMS_COM_FTRAIN", MapWrap.map("TXNID", txnId).getMap());
			tmpSimpleDao.delete("TMS_COM_MPRECISION", MapWrap.map("TXNID", txnId).getMap());

			for (Map<String, Object> map : ftrain_list) {
				tmpSimpleDao.create("TMS_COM_FTRAIN", map);
			}
			for (Map<String, Object> map : frelation_list) {
				tmpSimpleDao.create("TMS_COM_RELEMEASURE", map);
			}
			for (Map<String, Object> map : mprecision_list) {
				tmpSimpleDao.create("TMS_COM_MPRECISION", map);
			}
			// These lists are what saveTmsModel replays against the online database.
			db_oper.put("TMS_COM_FTRAIN", ftrain_list);
			db_oper.put("TMS_COM_RELEMEASURE", frelation_list);
			db_oper.put("TMS_COM_MPRECISION", mprecision_list);
		}
		log.debug("模型训练数据保存到离线库结束");
		return db_oper;
	}

	@Override
	@Transactional(value = "tms", propagation = Propagation.REQUIRES_NEW)
	public void saveTmsModel(Map<String, Object> cur_risk_model, // 当前线上模型
			Map<String, Object> mTrain, // 模型训练后的结果
			Map<String, Object> db_oper) { // 需要同步的数据
		log.debug("模型训练数据保存到在线库开始");
		// Mirrors the success branch of saveTmpModel against the online database, reusing the maps
		// collected there.
		String txnId = MapUtil.getString(mTrain, "TXNID");
		long trainid = MapUtil.getLong(mTrain, "TRAINID");
		long trainDate = MapUtil.getLong(mTrain, "TRAINDATE");
		String modelUsed = MapUtil.getString(mTrain, "MODELUSED");
		MapUtil.getDouble(cur_risk_model, "TRAINID");
		log.debug("MTRAIN：txnId=" + txnId + ",trainid=" + trainid + ",trainDate=" + modelUsed + ",MODELDESC=" + MapUtil.getString(mTrain, "MODELDESC") + ",F1SCORE="
				+ MapUtil.getString(mTrain, "F1SCORE"));

		// Delete and insert run in one REQUIRES_NEW transaction, so a runtime failure rolls back
		// only these online writes and leaves the outer offline transaction open.
		tmsSimpleDao.delete("TMS_COM_MTRAIN", MapWrap.map("TXNID", txnId).getMap());
		tmsJdbcTemplate.execute("INSERT INTO TMS_COM_MTRAIN (TRAINID,TXNID,TRAINDATE,MODELUSED,MODELDESC,MODEL,F1SCORE) values (?,?,?,?,?,?,?)",
				new AbstractLobCreatingPreparedStatementCallback(new DefaultLobHandler()) {
					@Override
					protected void setValues(PreparedStatement pstm, LobCreator lobCreator) throws SQLException, DataAccessException {
						String f1score_s = MapUtil.getString(mTrain, "F1SCORE");
						double f1score = 0;
						if(!StringUtil.isEmpty(f1score_s)){
							f1score = StringUtil.parseToDouble(f1score_s);
						}
						pstm.setLong(1, trainid);
						pstm.setString(2, txnId);
						pstm.setLong(3, trainDate);
						pstm.setString(4, modelUsed);
						pstm.setString(5, MapUtil.getString(mTrain, "MODELDESC"));
						// 序列化后的模型文件
						lobCreator.setBlobAsBytes(pstm, 6, (byte[]) MapUtil.getObject(mTrain, "MODEL"));
						pstm.setDouble(7, f1score);
					}
				});// 同步数据
		tmsSimpleDao.delete("TMS_COM_RELEMEASURE", MapWrap.map("TXNID", txnId).getMap());
		tmsSimpleDao.delete("TMS_COM_FTRAIN", MapWrap.map("TXNID", txnId).getMap());
		tmsSimpleDao.delete("TMS_COM_MPRECISION", MapWrap.map("TXNID", txnId).getMap());

		// The rows carry the ids generated offline, so online and offline current rows share
		// FRAINID, RELID and PID values.
		List<Map<String, Object>> ftrain = MapUtil.getList(db_oper, "TMS_COM_FTRAIN");
		for (Map<String, Object> map : ftrain) {
			tmsSimpleDao.create("TMS_COM_FTRAIN", map);
		}
		List<Map<String, Object>> frelation_list = MapUtil.getList(db_oper, "TMS_COM_RELEMEASURE");
		for (Map<String, Object> map : frelation_list) {
			tmsSimpleDao.create("TMS_COM_RELEMEASURE", map);
		}
		List<Map<String, Object>> mprecision_list = MapUtil.getList(db_oper, "TMS_COM_MPRECISION");
		for (Map<String, Object> map : mprecision_list) {
			tmsSimpleDao.create("TMS_COM_MPRECISION", map);
		}
		log.debug("模型训练数据保存到在线库结束");
	}

	@Override
	public void createAuthInfo(Map<String, Object> mTrain, Map<String, Object> txn_model, String refreshInfo) {
		log.debug("模型训练生成授权信息开始");
		String txnId = MapUtil.getString(mTrain, "TXNID");
		String modelUsed = MapUtil.getString(mTrain, "MODELUSED");
		Map<String, Object> authInfo = new HashMap<String, Object>();
		authInfo.put("METHOD_ID", "saveTranDef");
		authInfo.put("PROPOSER_ID", "");
		authInfo.put("TXN_ID", txnId);
		// Auto-online models (MODELUSED "2") start with AUTH_STATUS "3"; all others start with
		// "0".
		if ("2".equals(modelUsed)) {
			authInfo.put("AUTH_STATUS", "3");
		} else {
			authInfo.put("AUTH_STATUS", "0");
		}
		authInfo.put("PROPOSER_TIME", System.currentTimeMillis());
		authInfo.put("QUERY_PKVALUE", txnId);
		String[] selfAndParentTxnid = TransCommon.cutToIds(txnId);
		// Uses the second-last element of the array from TransCommon.cutToIds, or the only element
		// when the array has length 1; e.g. with three elements it takes index 1.
		String dep_pkvalues = selfAndParentTxnid.length > 1 ? selfAndParentTxnid[selfAndParentTxnid.length - 2] : selfAndParentTxnid[0];
		authInfo.put("DEP_PKVALUES", dep_pkvalues);
		authInfo.put("SYNC_PKVALUE", txnId);
		authInfo.put("MODULE_ID", "tranConf");
		authInfo.put("MODULE_NAME", "交易配置");
		authInfo.put("QUERY_TABLE_NAME", "TMS_COM_TAB");
		authInfo.put("QUERY_TABLE_PK", "TAB_NAME");
		authInfo.put("ORIG_OPERATENAME", "模型训练");
		authInfo.put("DEP_MODULES", "tranConf");
		authInfo.put("OPERATEDATA_VALUE", MapUtil.getString(txn_model, "TAB_DESC"));
		// 授权表中的主键
		String sql = "SELECT MAX(AUTH_ID) MAX_AUTH_ID FROM TMS_MGR_AUTHINFO";
		Map<String, Object> idMap = tmpSimpleDao.queryForList(sql, new Object[] {}).get(0);
		Integer maxAuthId;
		if (StringUtil.isEmpty(MapUtil.getString(idMap, "MAX_AUTH_ID"))) {
			maxAuthId = new Integer(0);
		} else {
			String maxId = MapUtil.getString(idMap, "MAX_AUTH_ID");
			maxAuthId = Integer.parseInt(maxId);
		}
		// Example: a current maximum of 41 gives AUTH_ID 42.
		authInfo.put("AUTH_ID", maxAuthId + 1);
		// Three outcomes: "2" with an empty refreshInfo writes the request directly with refresh
		// status 1; "2" with a message falls back to manual authorisation; "1" is always manual.
		// Any other MODELUSED writes nothing.
		if ("2".equals(modelUsed)) {
			// 缓存刷新成功时直接写入授权信息，否则转为人工授权
			if (StringUtil.isEmpty(refreshInfo)) {
				authInfo.put("REFRESH_STATUS", "1");
				authInfo.put("REFRESH_INFO", "缓存刷新成功");
				tmpSimpleDao.create("TMS_MGR_AUTHINFO", authInfo);
			} else {
				authInfo.put("REFRESH_STATUS", "0");
				authInfo.put("REFRESH_INFO", refreshInfo);
				// Overrides the "3" set above, so a failed refresh leaves a pending request.
				authInfo.put("AUTH_STATUS", "0");
				// 插入到授权记录表中去
				manuallyAuth(txn_model, txnId, authInfo, maxAuthId);
			}
		} else if ("1".equals(modelUsed)) {
			// 插入到授权记录表中去
			manuallyAuth(txn_model, txnId, authInfo, maxAuthId);
		}
		log.debug("模型训练生成授权信息结束");
	}

	/**
	 * 需要人工授权
	 * 
	 * @param txn_model
	 * @param txnId
	 * @param authInfo
	 * @param maxAuthId
	 */
	private void manuallyAuth(Map<String, Object> txn_model, String txnId, Map<String, Object> authInfo, Integer maxAuthId) {
		// Looks for a pending (AUTH_STATUS '0') transaction-config request for the same
		// transaction, so that repeated trainings join it instead of opening new ones.
		String sql_model = "SELECT * FROM TMS_MGR_AUTHINFO where AUTH_STATUS='0' AND TXN_ID=? and MODULE_NAME='交易配置'";
		List<Map<String, Object>> auList = tmpSimpleDao.queryForList(sql_model, new Object[] { txnId });
		String isMain = "0";
		String authId = "";
		// With no pending request, authInfo is inserted as the main entry and the record points to
		// its new id, maxAuthId plus one; otherwise the record attaches to the first pending
		// request's AUTH_ID.
		if (auList == null || auList.size() == 0) {
			tmpSimpleDao.create("TMS_MGR_AUTHINFO", authInfo);
			isMain = "1";
		} else {
			authId = MapUtil.getString(auList.get(0), "AUTH_ID");
		}
		Map<String, Object> authRecord = new HashMap<String, Object>();
		authRecord.put("OPERATE_NAME", "模型训练");
		// An empty authId marks the new-request case; the AUTH_ID value is then an Integer, and
		// otherwise the existing id as a String.
		authRecord.put("AUTH_ID", authId.length() == 0 ? maxAuthId + 1 : authId);
		authRecord.put("IS_MAIN", isMain);
		authRecord.put("TABLE_NAME", "TMS_COM_MTRAIN");
		authRecord.put("TABLE_PK", "TXNID");
		authRecord.put("TABLE_PKVALUE", txnId);
		long currentTimeMillis = System.currentTimeMillis();
		authRecord.put("OPERATE_TIME", currentTimeMillis);
		authRecord.put("OPERATOR_ID", "");
		authRecord.put("REAL_OPER", "c");
		authRecord.put("OPERATEDATA_VALUE", MapUtil.getString(txn_model, "TAB_DESC"));
		authRecord.put("RECORD_ID", IdUtil.uuid());
		// 向授权记录表里面插入授权记录数据
		if (authId.length() == 0) {
			tmpSimpleDao.create("TMS_MGR_AUTHRECORD", authRecord);
		} else {
			// 是否在授权记录表中存在本次操作
			String recordSql = "SELECT * FROM TMS_MGR_AUTHRECORD WHERE AUTH_ID=? AND OPERATE_NAME='模型训练'";
			List<Map<String, Object>> recordList = tmpSimpleDao.queryForList(recordSql, new Object[] { authId });
			if (recordList == null || recordList.size() == 0) {
				tmpSimpleDao.create("TMS_MGR_AUTHRECORD", authRecord);
			} else {
				// 更新操作
				Map<String, Object> row = new HashMap<String, Object>();
				row.put("OPERATE_TIME", currentTimeMillis);
				Map<String, Object> conds = new HashMap<String, Object>();
				conds.put("RECORD_ID", MapUtil.getString(recordList.get(0), "RECORD_ID"));
				tmpSimpleDao.update("TMS_MGR_AUTHRECORD", row, conds);
			}

		}
	}

	/**
	 * 获取临时库中正在使用的模型列表
	 * 
	 * @return 以交易编号为键的模型信息
	 */
	@Override
	public Map<String, Object> curRiskModelTmp() {
		return curRiskModel(tmpSimpleDao);
	}

	/**
	 * 获取正式库中正在使用的模型列表
	 * 
	 * @return 以交易编号为键的模型信息
	 */
	@Override
	public Map<String, Object> curRiskModelTms() {
		return curRiskModel(tmsSimpleDao);
	}

	/**
	 * Builds the map that both curRiskModelTmp and curRiskModelTms return, from the DAO passed in.
	 */
	private Map<String, Object> curRiskModel(SimpleDao simpleDao) {
		// 查询正式表的模型训练结果数据
		List<Map<String, Object>> mTrain = simpleDao.listAll("TMS_COM_MTRAIN");
		Map<String, Object> t = new HashMap<String, Object>();
		for (Map<String, Object> map : mTrain) {
			String train_id = MapUtil.getString(map, "TRAINID");
			String txn_id = MapUtil.getString(map, "TXNID");
			// 1、查询模型的最近一次训练结果中特征因子的选择结果
			String f_sql = "SELECT * FROM TMS_COM_FTRAIN WHERE TRAINID=?";
			// Features are looked up by TRAINID, while relevance and precision rows are looked up
			// by TXNID.
			List<Map<String, Object>> f_train_list = simpleDao.queryForList(f_sql, new Object[] { train_id });
			map.put(StaticParameter.RISKMODEL_FEATURE_LIST, f_train_list);
			// 2、查询特征因子的相关性结果
			String r_sql = "SELECT FEATURECODE,FVAL,F.*,R.ISCHOICE,R.RELEMEASURE FROM TMS_COM_FTRAIN F,TMS_COM_RELEMEASURE R WHERE F.FRAINID=R.FRAINID AND F.TXNID=? ORDER BY F.FRAINID";
			List<Map<String, Object>> r_train_list = simpleDao.queryForList(r_sql, new Object[] { txn_id });
			// LinkedHashMap keeps the FRAINID order of the query; addRiskFeature adds the
			// attributes to the engine in key order, as training does.
			Map<String, Object> featureList = new LinkedHashMap<String, Object>();
			// 是否原始的特征因子存在，及特征因子是否被选中
			for (Map<String, Object> map2 : r_train_list) {
				// 查找所有相关性
				Map<String, Object> featureMap = new HashMap<String, Object>();
				String fval = MapUtil.getString(map2, "FVAL");
				// Rebuilds the key written by saveTmpModel, e.g. FEATURECODE "AMT" with FVAL "2"
				// gives "AMT.2", and an empty FVAL gives "AMT".
				String n_k = MapUtil.getString(map2, "FEATURECODE") + (StringUtil.length(fval) == 0 ? "" : ("." + fval));
				featureMap.put("FEATURECODE", n_k);
				featureMap.put("ISCHOICE", MapUtil.getString(map2, "ISCHOICE"));
				featureMap.put("RELEMEASURE", MapUtil.getString(map2, "RELEMEASURE"));
				featureList.put(n_k, featureMap);
			}
			map.put(StaticParameter.RISKMODEL_RELATION_MAPS, featureList);
			// 3、查询交易评判库结果
			String p_sql = "SELECT * FROM TMS_COM_MPRECISION where TXNID=?";
			List<Map<String, Object>> p_train_list = simpleDao.queryForList(p_sql, new Object[] { txn_id });
			map.put(StaticParameter.RISKMODEL_PRECISION_LIST, p_train_list);
			// 4、反序列化模型文件得到引擎，用来进行预测
			Engine engine = EngineFactory.createEngine(1, SysParamCache.classifier);
			Object model = map.get("MODEL");
			// Without MODEL bytes, no engine entry is set at all. Attributes must be added before
			// deserializing; if no chosen non-class attribute exists, the entry is set to null.
			if (model != null) {
				try {
					if (addRiskFeature(featureList, engine)) {
						engine.deserializeClassifier((byte[]) model);
						map.put(StaticParameter.RISKMODEL_ENGINE, engine);
					} else {
						map.put(StaticParameter.RISKMODEL_ENGINE, null);
					}
				} catch (Exception e) {
					log.error("交易[" + txn_id + "]的模型序列化出错！", e);
				}
			}
			t.put(txn_id, map);
		}
		return t;
	}

	/**
	 * 为模型特征选择风险因子
	 * 
	 * @param chooseResult
	 *            特征因子的相关性结果
	 * @param engine
	 *            模型引擎
	 * @return true表示需要反序列化模型文件
	 */
	private boolean addRiskFeature(Map<String, Object> chooseResult, Engine engine) {
		// In key order, as RiskModelEngine.addRiskFeature adds them for training.
		Set<Map.Entry<String, Object>> c = new TreeMap<String, Object>(chooseResult).entrySet();
		boolean isDeserialize = false;
		boolean isExistsClass = false;
		for (Map.Entry<String, Object> e : c) {
			// Only ISCHOICE "0" is skipped; any other value, including a missing one, counts as
			// chosen.
			if ("0".equals(MapUtil.getString((Map<String, Object>) e.getValue(), "ISCHOICE"))) {
				continue;
			}
			// "class" is held back so that it can be added last as the class attribute.
			if ("class".equals(e.getKey())) {
				isExistsClass = true;
				continue;
			}
			engine.addAttr(e.getKey(), false);
			if (!isDeserialize) {
				isDeserialize = true;
			}
		}
		// 分类属性放在最后
		if (isExistsClass) {
			engine.addAttr("class", true);
		}
		// True only if at least one non-class attribute was added, e.g. {AMT, class} gives true
		// but {class} alone gives false, even though class itself was added.
		return isDeserialize;
	}

	@Override
	public Map<String, Object> queryRiskModelHis(String txnName) {
		// Same state and type filter as lastFeatureStatList but with no date limit; returns the
		// newest row or null.
		String sql = "SELECT * FROM TMS_COM_MTRAINHIS where TXNID = ? and EXECSTATE='1' and TRAINTYPE='0' ORDER BY STARTTIME DESC";
		List<Map<String, Object>> mtrain_his = tmpSimpleDao.queryForList(sql, new Object[] { txnName });
		if (mtrain_his != null && mtrain_his.size() > 0) {
			return mtrain_his.get(0);
		}
		return null;
	}

	@Override
	public Map<String, Object> queryRunningRiskModelHis(String txnName) {
		// Finds rows still in state "2", the value saveMTain inserts and saveTmpModel later
		// replaces.
		String sql = "SELECT * FROM TMS_COM_MTRAINHIS where TXNID = ? and EXECSTATE = '2' ORDER BY STARTTIME DESC";
		List<Map<String, Object>> mtrain_his = tmpSimpleDao.queryForList(sql, new Object[] { txnName });
		if (mtrain_his != null && mtrain_his.size() > 0) {
			return mtrain_his.get(0);
		}
		return null;
	}

	@Override
	public Map<String, Object> saveMTain(Map<String, Object> txn_model) {
		// 保存模型训练记录
		String curTime = CalendarUtil.FORMAT10.format(CalendarUtil.getCurrentTime());
		// STARTDATE is put into the returned map but is not part of the INSERT, so it is not
		// stored.
		String curDate = CalendarUtil.FORMAT17.format(CalendarUtil.getCurrentTime());
		Map<String, Object> tran = new HashMap<String, Object>();
		tran.put("TRAINID", ieSequenceService.getSequenceIdToString(tmpSimpleDao, "SEQ_TMS_COM_MTRAINHIS"));
		tran.put("TXNID", MapUtil.getString(txn_model, "TAB_NAME"));
		tran.put("TRAINDATE", MapUtil.getString(txn_model, "TRAINDATE"));
		tran.put("MODELUSED", MapUtil.getString(txn_model, "MODELUSED"));
		tran.put("STARTDATE", curDate);
		tran.put("STARTTIME", curTime);
		// Marks the training as running until saveTmpModel writes "0" or "1".
		tran.put("EXECSTATE", "2");
		tmpSimpleDao.executeUpdate(
				"INSERT INTO TMS_COM_MTRAINHIS(TRAINID,TXNID,TRAINDATE,MODELUSED,STARTTIME,EXECSTATE) VALUES (:TRAINID,:TXNID,:TRAINDATE,:MODELUSED,:STARTTIME,:EXECSTATE)",
				tran);
		return tran;
	}

	/**
	 * 模型的入库数据操作
	 */
	@Override
	@Transactional(value = "tmp")
	public void saveModelToDB(Map<String, Object> txn_model, Map<String, Object> cur_risk_model, Map<String, Object> statResultMap, Map<String, Object> featureChooseResult, Map<String, Object> mTrain) {
		// 保存到临时数据库
		long s_t = System.currentTimeMillis();
		// statResultMap is passed as the feature results and featureChooseResult as the relevance
		// results.
		Map<String, Object> db = saveTmpModel(txn_model, cur_risk_model, mTrain, statResultMap, featureChooseResult);
		String execstate = MapUtil.getString(mTrain, "EXECSTATE");
		// 模型训练成功，进入授权表
		if (!"0".equals(execstate)) {
			String refreshInfo = "";
			String modelUsed = MapUtil.getString(mTrain, "MODELUSED");
			// 自动进入在线库
			if ("2".equals(modelUsed)) {
				// Called through the proxied field so that REQUIRES_NEW takes effect; the
				// exception is caught, so the offline writes stay and the message becomes
				// refreshInfo.
				try {
					modelServiceImp.saveTmsModel(cur_risk_model, mTrain, db);
				} catch (Exception e) {
					log.error("同步数据失败，由于", e);
					refreshInfo = "同步数据失败，由于" + e.getMessage();
				}
				// The cache is refreshed only when the online save succeeded.
				if (refreshInfo.length() == 0) {
					refreshInfo = riskModelRefresh.refresh("RISKMODEL");
				}
			}
			// For MODELUSED "1", refreshInfo is still empty here, and createAuthInfo takes the
			// manual path.
			createAuthInfo(mTrain, txn_model, refreshInfo);// 根据MODEL生成授权信息
		}
		log.debug("保存数据耗时：" + (System.currentTimeMillis() - s_t));
	}

}
