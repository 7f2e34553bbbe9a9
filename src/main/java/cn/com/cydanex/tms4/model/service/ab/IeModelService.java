/*
 * Spring service registered as "ieModelService" that overrides each operation of its model-service
 * parent with an empty body: every query method returns null, and the save and create methods do
 * nothing. Any caller that receives this bean and reads a returned Page, list or map must be ready
 * for null instead of data.
 */
package cn.com.cydanex.tms4.model.service.ab;

import cn.com.cydanex.rapid.base.dao.Page;
import cn.com.cydanex.tms4.model.service.AbstractModelService;

import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Service;

@Service(value="ieModelService")
public class IeModelService extends AbstractModelService{

	@Override
	public List<Map<String, Object>> lastFeatureStatList(String model_id,
			String traindate) {
		return null;
	}

	@Override
	public Map<String, Object> queryFeatureByFeatureName(
			List<Map<String, Object>> featureList, String featureName) {
		return null;
	}

	@Override
	public Map<String, Object> queryRiskModelHis(String txnName) {
		return null;
	}

	@Override
	public Map<String, Object> queryRunningRiskModelHis(String txnName) {
		return null;
	}

	/**
	 * Returns null rather than an empty Page, so a paging loop that calls getList() on the result
	 * gets no rows object at all.
	 */
	@Override
	public Page<Map<String, Object>> queryTxnDataForCalculat(
			String model_columns, String txnids, long startTime, long endTime,
			int pageIndex, int pageSize) {
		return null;
	}

	@Override
	public List<Map<String, Object>> queryTxnDataForSampling(
			String model_columns, String txnids, long startTime, long endTime,
			int samp_num, double countNum, int type) {
		return null;
	}

	@Override
	public Page<Map<String, Object>> queryTxnDataForStat(String model_columns,
			String txnids, long startTime, long endTime, int pageIndex,
			int pageSize) {
		return null;
	}

	/**
	 * The save methods return null or nothing, so nothing is persisted through this bean and no
	 * generated keys or merged records come back.
	 */
	@Override
	public Map<String, Object> saveMTain(Map<String, Object> map) {
		return null;
	}

	
	@Override
	public Map<String, Object> saveTmpModel(Map<String, Object> txn_model,
			Map<String, Object> cur_risk_model,
			Map<String, Object> mTrain,
			Map<String, Object> statResultMap, Map<String, Object> featureChooseResult) {
		return null;
	}
	@Override
	public void saveTmsModel(Map<String, Object> cur_risk_model,
			Map<String, Object> mTrain,
			Map<String, Object> db_oper) {
	}

	@Override
	public void createAuthInfo(Map<String, Object> train,
			Map<String, Object> txn_model, String refreshInfo) {
		
	}

	@Override
	public List<Map<String, Object>> sysParamList(String sysParamModule) {
		return null;
	}

	/**
	 * Both current-model lookups return null, so a caller cannot tell "no current model" apart
	 * from this bean.
	 */
	@Override
	public Map<String, Object> curRiskModelTms() {
		return null;
	}

	@Override
	public Map<String, Object> curRiskModelTmp() {
		return null;
	}

	@Override
	public void saveModelToDB(Map<String, Object> txn_model,
			Map<String, Object> cur_risk_model,
			Map<String, Object> statResultMap,
			Map<String, Object> featureChooseResult, Map<String, Object> train) {
	}

	
}
