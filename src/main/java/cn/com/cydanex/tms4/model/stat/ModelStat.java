/*
 * Builds per-feature statistics for a transaction model. It pages through the model's transactions
 * within a time window and folds each row into typed accumulators (ModelString, ModelCode,
 * ModelNumber and ModelClass), keyed by feature name, plus a "class" entry for risk flags.
 * buildStat drives the flow: it derives the window from stored history or the train date, builds
 * the transaction-id list with queryTxnIdByModelId, and calls featureStatResult and
 * classStatResult for each row. It then merges the statistics stored from earlier runs and rejects
 * results that lack risk or no-risk samples. The injected ModelService does all data access, and
 * the accumulators are mutated in place across pages.
 */
package cn.com.cydanex.tms4.model.stat;

import cn.com.cydanex.rapid.base.dao.Page;
import cn.com.cydanex.tms4.model.StaticParameter;
import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.CalendarUtil;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.RiskModeServiceException;
import cn.com.cydanex.tms4.model.common.ServerConfig;
import cn.com.cydanex.tms4.model.common.StringUtil;
import cn.com.cydanex.tms4.model.common.TransCommon;
import cn.com.cydanex.tms4.model.datatype.ModelClass;
import cn.com.cydanex.tms4.model.datatype.ModelCode;
import cn.com.cydanex.tms4.model.datatype.ModelNumber;
import cn.com.cydanex.tms4.model.datatype.ModelString;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service(value="modelStat")
public class ModelStat {
	static Logger log = Logger.getLogger(ModelStat.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch the timing
	 * and count logging on or off.
	 */
	static boolean isDebug = log.isDebugEnabled();
	
	@Autowired
	private ModelService modelServiceImp;

	/**
	 * 统计算法：
	 * 首先判断上次模型更新的日期，如果为空则统计全部的数据：传入起始更新时间和当前时间，否则只统计上次更新到当前时间的交易
	 * 判断更新的数据是属于哪个模型
	 * 取该模型中的所有特征进行指定项统计
	 * 模型信息格式如下：
	 * Map<String,Object> txn_model
	 * 告诉统计工具要统计哪些特征：
	 * 比如要统计“特征1”的指定值（为真）的每个值（或者对于分级类特征则为每个级别）通过的个数和谎报的个数
	 * Na的统计也要通过的个数和谎报的个数
	 * @param txn_model
	 * @param mTrain
	 * @return
	 */
	public Map<String, Object> buildStat(Map<String, Object> txn_model, Map<String, Object> mTrain) {
		long s_t = 0;
		if(isDebug){
			log.debug("统计开始");
			s_t = System.currentTimeMillis();
		}
		Map<String, Object> stat_result = new LinkedHashMap<String, Object>();//统计结果,所有模型特征的
		String traindate = MapUtil.getString(txn_model, "TRAINDATE");
		Page<Map<String, Object>> txnDataPage = null;
		List<Map<String, Object>> txnDataList = null;
		int pageIndex = 1;
		long startTime=0,endTime=0;
		//这里调用dao层方法取上次统计数据，根据模型的table_name获取相关数据：
		Map<String, Object> riskModelHis = modelServiceImp.queryRiskModelHis(MapUtil.getString(txn_model, "TAB_NAME"));
		// With stored history the window starts at its STARTDATE, parsed as a day (yyyyMMdd);
		// without it, the window starts at the model's TRAINDATE, parsed to the second.
		if(riskModelHis!=null&&riskModelHis.size()>0){//有统计历史，则取上次开始时间
			String startdate = MapUtil.getString(riskModelHis, "STARTDATE");
			startTime = CalendarUtil.parseStringToTimeMillis(startdate, "yyyyMMdd");
		}else{//上次未统计过，则用训练时间
			startTime = CalendarUtil.parseStringToTimeMillis(traindate, "yyyyMMddHHmmss");
		}
		String currTime = MapUtil.getString(mTrain, "STARTTIME");
		String currDate = MapUtil.getString(mTrain, "STARTDATE");
		String traintype = MapUtil.getString(mTrain, "TRAINTYPE");
		// TRAINTYPE "0" ends the window at the start of STARTDATE's day, and "1" ends it at the
		// exact STARTTIME; any other value leaves endTime at 0.
		if("0".equals(traintype)){
			endTime = CalendarUtil.parseStringToTimeMillis(currDate, "yyyyMMdd");
		}
		if("1".equals(traintype)){
			endTime = CalendarUtil.parseStringToTimeMillis(currTime, "yyyyMMddHHmmss");
		}
		String model_columns = TransCommon.modelColumns(txn_model);
		String txnids = queryTxnIdByModelId(txn_model);
		int stat_sum = 0;
		//这里循环调用dao层方法取交易数据进行统计：
		//循环翻页取数据进行统计，直到取的交易量为0为止，退出循环：
		int pageSize=StringUtil.parseToInt(ServerConfig.getInstance().getProperty("ie.stat.pagesize"));
		// A configured size that parses to 0 falls back to 20000 rows per page.
		if(pageSize==0){
			pageSize=20000;
		}
		long s_t_sub = 0;
		// The loop runs at least once and advances pageIndex until a page comes back empty, so the
		// final query always returns no rows.
		do {
			if(isDebug){
				s_t_sub = System.currentTimeMillis();
				log.debug("开始查询交易数据");
			}
			txnDataPage = modelServiceImp.queryTxnDataForStat(model_columns, txnids, startTime, endTime, pageIndex, pageSize);
			txnDataList = txnDataPage.getList();
			if(isDebug){
				log.debug("查询交易完成，查询耗时：" + (System.currentTimeMillis()-s_t_sub));
				log.debug("开始统计，统计交易数："+txnDataList.size());
				// stat_sum is only incremented when debug is on, so it is meaningful only in the
				// debug logs.
				stat_sum += txnDataList.size();
			}
			for(Map<String, Object> txnData : txnDataList){
				List<Map<String, Object>> featuresList = MapUtil.getList(txn_model, StaticParameter.TXNMODEL_FD_LIST);
				for(Map<String, Object> feature : featuresList){
					String feature_name = MapUtil.getString(feature, "FD_NAME");
					String feature_val = MapUtil.getString(txnData, feature_name);
					String confirmrisk = MapUtil.getString(txnData, "CONFIRMRISK");
					String isrisk = MapUtil.getString(txnData, "ISRISK");
					//记录每个特征的的统计结果：
					stat_result.put(feature_name, featureStatResult(MapUtil.getObject(stat_result, feature_name), 
								feature_val, feature, confirmrisk, isrisk));
				}
				//统计各标记状态的个数
				stat_result.put("class", classStatResult(MapUtil.getObject(stat_result, "class"), txnData));
			}
    		if(isDebug){
    			log.debug("统计结束，继续下次统计.已统计交易数据："+stat_sum+"条");
			}
			pageIndex++;
		} while (txnDataList!=null&&txnDataList.size()>0);
		
		if(isDebug){
			log.debug("本次统计结束！,共统计数据"+stat_sum+"条");
		}
		//获取上次统计的结果，如果上次统计结果未结束，或者第一次统计，本次无相关数据则用上次统计结果替代本次统计结果，否则继续把上次统计结果合并到本次统计结果中
		String model_id = MapUtil.getString(txn_model, "TAB_NAME");
		List<Map<String, Object>> lastFeatureStatList = modelServiceImp.lastFeatureStatList(model_id, traindate);
		boolean currentStatIsNull = false;
		// stat_result is never null here; it is empty only when no rows were read or the model has
		// no features.
		if(stat_result==null||stat_result.size()==0){
			currentStatIsNull = true;
			log.debug("本次统计为空，取数据库中统计数据");
		}
		for(int i = 0;lastFeatureStatList!=null&&i<lastFeatureStatList.size();i++){
			Map<String, Object> lastStat = lastFeatureStatList.get(i);
			String featureCode = MapUtil.getString(lastStat, "FEATURECODE");
			String lastStatValue = MapUtil.getString(lastStat, "STATVALUE");
			Object curStatValue =  MapUtil.getObject(stat_result, featureCode);
			// A missing or "NaN" stored value forces the feature to "NaN", whatever this run
			// collected.
			if(lastStatValue==null||lastStatValue.equals("NaN")){
				stat_result.put(featureCode, "NaN");
				continue;
			}
			if(currentStatIsNull){
				// Stored values are copied as plain Strings, not accumulators, when this run
				// collected nothing.
				stat_result.put(featureCode, lastStatValue);
			}else{
				if(curStatValue!=null&&curStatValue.toString().equals("NaN")){
					stat_result.put(featureCode, "NaN");
					continue;
				}
				// A stored value such as "x;y" gives two append calls on the live accumulator of
				// this run. If this run has no accumulator for the code, each part hits the error
				// branch and null is stored for that feature.
				String[] statValues = StringUtils.split(lastStatValue, ";");
				for(int j = 0;j < statValues.length;j ++){
					if(curStatValue instanceof ModelString){
						((ModelString)curStatValue).append(statValues[j]);
					}else if(curStatValue instanceof ModelNumber){
						((ModelNumber)curStatValue).append(statValues[j]);
					}else if(curStatValue instanceof ModelCode){
						((ModelCode)curStatValue).append(statValues[j]);
					}else if(curStatValue instanceof ModelClass){
						((ModelClass)curStatValue).append(statValues[j]);	
					}else{
						log.error("what?");
					}
				}
				stat_result.put(featureCode, curStatValue);
			}
		}
		//累计有风险个数为零，或累计无风险个数和强认证通过个数都为零，则抛异常结束：
		if(stat_result.size()>0){
			// Reparsing via toString accepts either a live ModelClass or a stored String, but a
			// "class" entry must exist whenever stat_result is non-empty.
			ModelClass class_stats = new ModelClass(stat_result.get("class").toString());
			double confirmrisk_num = class_stats.riskNum();
			double norisk_num = class_stats.noRiskNum();
			double iscorrect_y_num = class_stats.correctOrConfirmNoRiskNum();
			// Training needs at least one confirmed-risk transaction, and at least one no-risk or
			// correct/confirmed-no-risk transaction.
			if (confirmrisk_num == 0) {
				throw new RiskModeServiceException("模型训练失败，由于累计有风险个数为零!");
			}
			if (norisk_num == 0 && iscorrect_y_num == 0) {
				throw new RiskModeServiceException("模型训练失败，由于累计无风险个数和强认证通过个数为零!");
			}
		}
		if(isDebug){
			Set<String> statSet = stat_result.keySet();
			log.debug("统计结果如下：");
			for(String featureCode : statSet){
				log.debug(featureCode+"="+stat_result.get(featureCode));
			}
			log.debug("统计结束，耗时："+(System.currentTimeMillis()-s_t));
			return stat_result;
		}else{
			return stat_result;
		}
	}
	
	//查询模型对应的所有交易id，以单引号括起、逗号分隔的格式返回
	public String queryTxnIdByModelId(Map<String,Object> model ){
		// TXNIDs A and B yield "'A','B'"; an empty list yields "".
		List<Map<String, Object>> txnList = MapUtil.getList(model, StaticParameter.TXNMODEL_TXN_LIST);
		String txnids="";
		for(Map<String, Object> map : txnList){
			String txnid = MapUtil.getString(map, "TXNID");
			if(StringUtil.length(txnids)==0){
				txnids = new StringBuilder("'").append(txnid).append("'").toString();
			}else{
				txnids = new StringBuilder(txnids).append(",'").append(txnid).append("'").toString();
			}
		}
		return txnids;
		
	}
	
	/**
	 * The first row creates the ModelClass from the three flags, and later rows append to that
	 * same object, so the previous value must be a ModelClass.
	 */
	private Object classStatResult(Object feature_stat, Map<String, Object> txnData) {
		String isRiskEval = MapUtil.getString(txnData, "ISRISK");
		String isCorrect = MapUtil.getString(txnData, "ISCORRECT");
		String isRiskConfirm = MapUtil.getString(txnData, "CONFIRMRISK");
		ModelClass mc = null;
		if(feature_stat == null){
			mc  = new ModelClass(isRiskEval, isCorrect, isRiskConfirm);
		}else{
			mc = (ModelClass)feature_stat;
			mc.append(isRiskEval, isCorrect, isRiskConfirm);
		}
		return mc;
	}

	/**
	 * 根据类型统计
	 * @param feature_stat :当前上次统计项值，第一次为null，以后传入上一次的返回结构
	 * @param feature_val ：当前特征值
	 * @param featureModel ：特征模型
	 * @param confirmrisk ：是否确认风险
	 * @param isrisk ：是否风险：
	 * @return
	 */
	private Object featureStatResult(Object feature_stat,String feature_val, Map<String, Object> featureModel,
			 String confirmrisk, String isrisk) {
		// The feature's TYPE must be present; it is lowercased and mapped through
		// StaticParameter.TYPE_SRC, and a type that maps to nothing is logged and its entry set to
		// null.
		String type = MapUtil.getString(StaticParameter.TYPE_SRC,MapUtil.getString(featureModel, "TYPE").toLowerCase());
		if("string".equals(type)){
			ModelString ms = null;
			if(feature_stat == null){
				ms = new ModelString();
			}else{
				ms = (ModelString)feature_stat;
				// Once a string accumulator is NaN, later values are ignored; an empty value
				// appends "NaN" and so marks it.
				if(ms.isNaN()){
					return ms;
				}
			}
			if(StringUtil.length(feature_val)==0){
				ms.append("NaN");
			}else{
				ms.append(feature_val, isrisk);
			}
			return ms;
			
		}else if("code".equals(type)){
			long maxdiffval = SysParamCache.maxdiffval;
			ModelCode mc = null;
			if(feature_stat == null){
				List<Map<String, Object>> code_list = MapUtil.getList(featureModel, StaticParameter.TXNMODEL_CODE_LIST);
				// Code features become NaN when their code list is missing, empty or longer than
				// maxdiffval; for example, 60 codes with a maxdiffval of 50 gives NaN.
				if(code_list==null || code_list.size() ==0 || code_list.size()> maxdiffval){
					mc = new ModelCode("NaN");
				}else{
					mc = new ModelCode(code_list, feature_val, isrisk);
				}
			}else{
				mc = (ModelCode)feature_stat;
				if(mc.isNaN()){
					return mc;
				}
				mc.append(feature_val, isrisk);
			}
			return mc;
		}else if("number".equals(type)){
			
			ModelNumber mn = null;
			// Number accumulators have no NaN short-circuit here, so every row's value is
			// appended, empty or not.
			if(feature_stat == null){
				mn = new ModelNumber(feature_val, isrisk);
			}else{
				mn = (ModelNumber)feature_stat;
				mn.append(feature_val, isrisk);
			}
			return mn;
		}else{
			log.debug("未知数据类型");
		}
		return null;
	}
}
