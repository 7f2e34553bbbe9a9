/*
 * Partial ModelService that implements the two lookups needing only the injected SimpleDao and
 * leaves the rest abstract. buildTxnModel reads enabled transaction models and attaches to each
 * the M-prefixed features found in its own fields, referenced fields and valid statistics across
 * its parent and own configurations, plus code lists. It then assigns every concrete transaction
 * with a TXNID to one matching model and returns those models keyed by TAB_NAME.
 */
package cn.com.cydanex.tms4.model.service;

import cn.com.cydanex.rapid.base.dao.Page;
import cn.com.cydanex.rapid.base.dao.SimpleDao;
import cn.com.cydanex.tms4.model.StaticParameter;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;
import cn.com.cydanex.tms4.model.common.TransCommon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractModelService implements ModelService {

	@Override
	public boolean isExistsRiskModel() {
		String sql = "SELECT * FROM TMS_COM_MTRAINHIS WHERE EXECSTATE = '2'";
		return this.tmpSimpleDao.queryForList(sql).size() > 0;
	}

	@Override
	public Map<String, Object> buildTxnModel(String... model_name) {
		// Keyed by model TAB_NAME. A model appears only once a concrete transaction is matched to
		// it, so models without any are left out even though their features were built.
		Map<String, Object> resultMap = new HashMap<String, Object>();
		// 获取交易模型
		String sql = "SELECT * FROM TMS_COM_TAB WHERE MODELUSED IN ('1','2') AND TAB_TYPE='4' AND IS_ENABLE='1'";
		List<Object> params = new ArrayList<Object>();
		// Each name adds a placeholder and a bound parameter: ("A","B") yields TAB_NAME IN (?,?)
		// with params [A, B]. With no names, all enabled models are read.
		if (model_name != null && model_name.length > 0) {
			String tab_names = "";
			for (String s : model_name) {
				if (StringUtil.length(tab_names) == 0) {
					tab_names = "?";
				} else {
					tab_names = new StringBuilder(tab_names).append(",?").toString();
				}
				params.add(s);
			}
			sql = new StringBuilder(sql).append(" AND TAB_NAME IN (").append(tab_names).append(")").toString();
		}
		sql = new StringBuilder(sql).append(" ORDER BY TAB_NAME DESC").toString();
		List<Map<String, Object>> txnModelList = this.tmpSimpleDao.queryForList(sql, params.toArray());
		// No matching model returns null rather than an empty map.
		if (txnModelList == null || txnModelList.size() == 0) {// 查找不到交易模型数据
			return null;
		}
		for (Map<String, Object> map : txnModelList) {// 获取交易模型下特征
			String tab_name = MapUtil.getString(map, "TAB_NAME");// 交易模型ID
			// The id list is inserted as literal text into the IN clauses of the three feature
			// queries below.
			String parentAndSelfTxnName = TransCommon.arr2str(TransCommon.cutToIds(tab_name));// 父子交易配置
			List<Map<String, Object>> featureList = new ArrayList<Map<String, Object>>();
			// In LIKE, '_' matches any one character, so 'M_%' picks names of at least two
			// characters that start with M. The same pattern filters the two queries below.
			String rfsql = new StringBuilder("SELECT * FROM TMS_COM_FD WHERE TAB_NAME IN (").append(parentAndSelfTxnName).append(") AND FD_NAME IS NOT NULL AND FD_NAME != ' ' AND FD_NAME LIKE 'M_%'").toString();
			List<Map<String, Object>> rfList = this.tmpSimpleDao.queryForList(rfsql);
			if (rfList != null && rfList.size() > 0) {
				featureList.addAll(rfList);
			}
			// Referenced fields take their definition from the source table's field row, with the
			// referencing STORECOLUMN renamed FD_NAME so all feature rows share one key layout.
			String refsql = new StringBuilder("SELECT FD.TAB_NAME,FD.REF_NAME,FD.NAME,FD.FD_DESC,FD.TYPE,FD.DB_TYPE,FD.DB_LEN,FD.CODE,FD.IS_KEY,FD.IS_NULL,FD.IS_LIST,FD.IS_QUERY,FD.ORDERBY,FD.LINK,FD.SRC_ID,FD.SRC_TYPE,FD.SRC_DEFAULT,FD.GENESISRUL,FD.TXN_ORDER,FD.IS_SYS, RFD.STORECOLUMN FD_NAME FROM TMS_COM_REFFD RFD,TMS_COM_REFTAB RFT,TMS_COM_FD FD WHERE RFT.REF_ID=RFD.REF_ID AND RFT.REF_TAB_NAME=FD.TAB_NAME AND RFD.REF_FD_NAME=FD.REF_NAME AND RFD.TAB_NAME IN (").append(parentAndSelfTxnName).append(") ").append("AND RFD.STORECOLUMN IS NOT NULL AND RFD.STORECOLUMN != ' ' AND RFD.STORECOLUMN LIKE 'M_%'").toString();
			List<Map<String, Object>> refList = this.tmpSimpleDao.queryForList(refsql);
			if (refList != null && refList.size() > 0) {
				featureList.addAll(refList);
			}
			String stat_sql = new StringBuilder("SELECT STAT_TXN TAB_NAME, STORECOLUMN FD_NAME, DATATYPE TYPE FROM TMS_COM_STAT WHERE STAT_TXN IN (").append(parentAndSelfTxnName).append(") ").append("AND STORECOLUMN IS NOT NULL AND STORECOLUMN != ' ' AND STORECOLUMN LIKE 'M_%' AND STAT_VALID='1'").toString();
			List<Map<String, Object>> statList = this.tmpSimpleDao.queryForList(stat_sql);
			if (statList != null && statList.size() > 0) {
				featureList.addAll(statList);
			}
			for (Map<String, Object> map2 : featureList) {
				String type = MapUtil.getString(map2, "TYPE");
				String code = MapUtil.getString(map2, "CODE");
				// Only fields typed "code" with a non-empty CODE get their CMC_CODE category rows;
				// statistic rows have no CODE column and never qualify.
				if (code != null && StringUtil.length(code) > 0 && "code".equals(type)) {
					String code_sql = "SELECT * FROM CMC_CODE WHERE CATEGORY_ID=?";
					map2.put(StaticParameter.TXNMODEL_CODE_LIST, this.tmpSimpleDao.queryForList(code_sql, code));
				}
			}
			map.put(StaticParameter.TXNMODEL_FD_LIST, featureList);
		}
		// Not narrowed by model_name, so transactions whose ids match no loaded model are simply
		// skipped.
		String txn_sql = "SELECT * FROM TMS_COM_TAB WHERE TAB_TYPE='4' AND IS_ENABLE='1' AND TXNID IS NOT NULL AND TXNID!=' ' ";// 查询具体交易模型
		List<Map<String, Object>> txnList = this.tmpSimpleDao.queryForList(txn_sql);
		for (Map<String, Object> map : txnList) {// 遍历
			String tab_name = MapUtil.getString(map, "TAB_NAME");// 具体交易配置
			String[] parentAndSelfTxn = TransCommon.cutToIds(tab_name);
			boolean isFind = false;
			// Ids from cutToIds are tried from the last one back, and the first that equals a
			// loaded model's TAB_NAME wins. With ids [p, q, r] and models for p and q, the
			// transaction goes to q only, and isFind ends both loops.
			for (int i = parentAndSelfTxn.length - 1; i >= 0; i--) {// 获取具体交易对应交易模型
				for (Map<String, Object> map2 : txnModelList) {
					String model_id = MapUtil.getString(map2, "TAB_NAME");
					if (parentAndSelfTxn[i].equals(model_id)) {
						Map<String, Object> txnModel = MapUtil.getMap(resultMap, model_id);
						// The first transaction for a model creates its TXNMODEL_TXN_LIST and
						// registers the model row; later ones append to that list.
						if (txnModel == null) {
							List<Map<String, Object>> txnInModelList = new ArrayList<Map<String, Object>>();
							txnInModelList.add(map);
							map2.put(StaticParameter.TXNMODEL_TXN_LIST, txnInModelList);
							resultMap.put(model_id, map2);
						} else {
							MapUtil.getList(txnModel, StaticParameter.TXNMODEL_TXN_LIST).add(map);
						}
						isFind = true;
					}
					if (isFind) {
						break;
					}
				}
				if (isFind) {
					break;
				}
			}
		}
		return resultMap;
	}

	@Autowired
	private SimpleDao tmpSimpleDao;

	/**
	 * The remaining methods are left to subclasses. saveModelToDB from ModelService is not
	 * redeclared here, but a concrete subclass must still implement it.
	 */
	@Override
	public abstract Map<String, Object> saveMTain(Map<String, Object> txn_model);

	@Override
	public abstract void createAuthInfo(Map<String, Object> mTrain, Map<String, Object> txn_model, String refreshInfo);

	@Override
	public abstract Map<String, Object> curRiskModelTms();

	@Override
	public abstract Map<String, Object> curRiskModelTmp();

	@Override
	public abstract List<Map<String, Object>> lastFeatureStatList(String modelId, String traindate);

	@Override
	public abstract Map<String, Object> queryFeatureByFeatureName(List<Map<String, Object>> featureList, String featureName);

	@Override
	public abstract Map<String, Object> queryRiskModelHis(String modelId);

	@Override
	public abstract Map<String, Object> queryRunningRiskModelHis(String modelId);

	@Override
	public abstract Page<Map<String, Object>> queryTxnDataForCalculat(String modelColumns, String txnIds, long startTime, long endTime, int pageNo, int pageSize);

	/**
	 * Sampling calls this with type 0, 1 or 2 for the risky, no-risk and strong-authentication
	 * classes.
	 */
	@Override
	public abstract List<Map<String, Object>> queryTxnDataForSampling(String modelColumns, String txnIds, long startTime, long endTime, int queryNum, double count, int type);

	@Override
	public abstract Page<Map<String, Object>> queryTxnDataForStat(String modelColumns, String txnIds, long startTime, long endTime, int pageNo, int pageSize);

	@Override
	public abstract Map<String, Object> saveTmpModel(Map<String, Object> txn_model, Map<String, Object> cur_risk_model, Map<String, Object> mTrain, Map<String, Object> fTrain, Map<String, Object> relemeasure);

	@Override
	public abstract void saveTmsModel(Map<String, Object> cur_risk_model, Map<String, Object> mTrain, Map<String, Object> db_oper);

	@Override
	public abstract List<Map<String, Object>> sysParamList(String sysParamModule);

}
