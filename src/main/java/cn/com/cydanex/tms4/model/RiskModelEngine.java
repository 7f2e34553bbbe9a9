/*
 * Trains, validates and applies classifier engines for risk models. buildClassifier creates an
 * engine, declares one attribute per chosen feature and feeds the training rows before building;
 * validateClassifier then feeds a second row set to that same engine, validates it and writes the
 * results into a record map, so it must follow buildClassifier. getRiskModeScore takes a cached
 * engine by model id and scores one transaction. Every path uses one encoding: features whose
 * ISCHOICE is "0" are skipped, "field.value" keys become 1/0 indicators, "class" comes from
 * CONFIRMRISK and other keys are read as numbers.
 */
package cn.com.cydanex.tms4.model;

import cn.com.cydanex.tms4.ie.Engine;
import cn.com.cydanex.tms4.ie.EngineFactory;
import cn.com.cydanex.tms4.ie.EngineUtil;
import cn.com.cydanex.tms4.model.cache.RiskModelCache;
import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.RiskModeServiceException;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 模型引擎
 */
@Service("riskModelEngine")
public class RiskModelEngine {

	static Logger log=Logger.getLogger(RiskModelEngine.class);

	/**
	 * Read once when the class loads, so the timing and debug messages follow the log level at
	 * that moment only.
	 */
	static boolean isDebug=log.isDebugEnabled();

	@Autowired
	private RiskModelCache riskModelCache;
	
	/**
	 * 引擎训练
	 * @param featureResult
	 * @return
	 */
	public Engine buildClassifier(Map<String, Object> featureResult, Map<String, Object> model, List<Map<String, Object>> sampling1)
	{
		// The start time is taken only in debug mode, and the elapsed time is logged only then.
		long s_t=0;
		if(isDebug){
			s_t=System.currentTimeMillis();
			log.debug("风险模型引擎训练开始");
		}
		// A null or empty training set fails before any engine is created.
		if(sampling1==null||sampling1.size()==0)
		{
			throw new RiskModeServiceException("没有模型抽样数据");
		}
		Engine engine=EngineFactory.createEngine(1,SysParamCache.classifier);
		
		List<Map<String, Object>> featureList=MapUtil.getList(model, StaticParameter.TXNMODEL_FD_LIST);		
		// Attributes are declared before any row is added, and the rows use the same feature keys
		// as these attributes.
		addRiskFeature(featureResult,featureList,engine);

		addSamplingData(featureResult,sampling1,engine);

		sampling1=null;

		try
		{
			// The build uses the system parameter classifierparam; any failure becomes a
			// RiskModeServiceException carrying the cause's message.
			engine.buildClassifier(SysParamCache.classifierparam);
		}
		catch(Exception e1)
		{
			e1.printStackTrace();
			throw new RiskModeServiceException("模型训练出错，由于"+e1.getMessage());
		}
		if(isDebug)
			log.debug("风险模型引擎训练结束，耗时："+(System.currentTimeMillis()-s_t));
		return engine;
	}

	/**
	 * 引擎验证
	 * @param engine
	 * @param db_model
	 */
	public void validateClassifier(Engine engine, Map<String, Object> db_model, Map<String, Object> featureResult, Map<String, Object> model, List<Map<String, Object>> sampling2)
	{
		long s_t=0;
		if(isDebug){
			s_t=System.currentTimeMillis();
			log.debug("风险模型引擎验证开始");
		}
		// The validation set must be non-empty, as in training.
		if(sampling2==null||sampling2.size()==0)
		{
			throw new RiskModeServiceException("没有模型抽样数据");
		}
		// Validation rows go into the already trained engine, encoded exactly as the training rows
		// were.
		addSamplingData(featureResult,sampling2,engine);

		sampling2=null;

		try
		{
			engine.validateClassifier();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RiskModeServiceException("模型验证方法出错，由于"+e.getMessage());
		}
		// Read only after validateClassifier has succeeded.
		double f1score = engine.getF1score();
		try
		{
			// The caller passes its training-history record here, so the serialized model, F1
			// score and per-class score are stored with that record.
			db_model.put("MODEL", engine.serializeClassifier());
			db_model.put("F1SCORE", f1score);
			db_model.put("MPRECISION", engine.getClassf1score());
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new RiskModeServiceException("模型序列化出错，由于"+e.getMessage());
		}
		if(isDebug)
			log.debug("风险模型引擎验证结束精度为："+f1score+"，耗时："+(System.currentTimeMillis()-s_t));
	}

	/**
	 * 获取模型评分
	 * @param txnData 交易数据
	 * @param featureList 模型关系
	 * @param model_id 模型ID
	 * @return
	 */
	public double getRiskModeScore(Map<String, Object> txnData, List<Map<String, Object>> featureList, String model_id)
	{
		// A model id of length 0 scores 0.0 without a cache lookup.
		if(StringUtil.length(model_id)==0) return 0.0;
		//模型分值
		double risk_model_score=0.0;
		try
		{
			// A missing cache entry throws here; the outer catch logs it, so the method returns
			// 0.0 instead of failing.
			Map<String, Object> m_c=riskModelCache.get(model_id);
			if(m_c==null||m_c.size()==0)
				throw new RiskModeServiceException("缓存中未取到交易["+model_id+"]的风险模型数据！");
			Map<String, Object> r_ms=MapUtil.getMap(m_c, StaticParameter.RISKMODEL_RELATION_MAPS);
			Engine engine=(Engine)MapUtil.getObject(m_c,StaticParameter.RISKMODEL_ENGINE);
			if(engine==null) return 0.0;

			// The engine reads the values by attribute name, whatever the order of this map.
			Map<String, Object> data=new LinkedHashMap<String, Object>();
			Set<String> k_s=r_ms.keySet();
			for(String key:k_s){	        	
				//获取对应关系						
				if("0".equals(MapUtil.getString(MapUtil.getMap(r_ms, key), "ISCHOICE")))
					continue;
				// Only a dot after the first character marks an indicator: for "CHANNEL.03" the
				// CHANNEL field is compared with "03" and gives 1 or 0; a key such as ".x" is read
				// as a number.
				int index=key.indexOf(".");
				if(index>0){//处理code					
					String feature_v=key.substring(index+1);
					String txnData_v=MapUtil.getString(txnData,key.substring(0,index));
					data.put(key, feature_v.equals(txnData_v)?1:0);
				}
				else{
					if(key.equals("class")){
						String confirmRisk=MapUtil.getString(txnData, "CONFIRMRISK");						
						// An empty CONFIRMRISK gives 0; any other value is parsed as it stands,
						// whereas training maps everything except "1" to 0.
						data.put(key, (StringUtil.length(confirmRisk)==0?0:StringUtil.parseToInt(confirmRisk)));
					}
					else 
						data.put(key, StringUtil.parseToDouble(MapUtil.getObject(txnData,key)));
				}				
			}
			try
			{				
				double[] score=engine.classifyInstance(data);
				// A score counts only when the engine returns at least two values and the first is
				// 1; then {1.0, 0.87} gives 87.0, and any other result leaves 0.0.
				if(score!=null&&score.length>=2){
					if(score[0]==1D){
						risk_model_score=score[1]*100;
					}
				}
			}
			catch(Exception e)
			{
				// A classification failure logs the input map and returns 0.0.
				log.error("classifyInstance error!!",e);
				log.error("input engine data:"+data);
				return risk_model_score;
			}
		}
		catch(Exception e)
		{
			log.error("计数风险模型分值出错，由于",e);
		}
		log.debug("model risk score："+risk_model_score);
		return risk_model_score;
	}

	/**
	 * 混淆矩阵求加权精度
	 * @param confusionMatrix
	 * @return
	 */
	public double weightedFMeasure(double[][] confusionMatrix)
	{
		// The risk weight system parameter is parsed to an int and passed with the matrix to
		// EngineUtil.
		return EngineUtil.weightedFMeasure(confusionMatrix,StringUtil.parseToInt(SysParamCache.riskweight));

	}

	/**
	 * Turns each sample row into a feature map and adds it to the engine with the risk weight.
	 * Only a CONFIRMRISK of exactly "1" gives class 1; a null or any other value gives 0. The
	 * first failing row aborts with an exception, and the rows added before it stay in the engine.
	 */
	@SuppressWarnings("unchecked")
	private void addSamplingData(Map<String, Object> chooseResult, List<Map<String, Object>> sampling1, Engine engine)
	{
		for(Map<String, Object> map: sampling1)
		{
			Map<String, Object> e_m=new HashMap<String, Object>();
			Set<Map.Entry<String, Object>> c1=chooseResult.entrySet();
			for(Map.Entry<String, Object> e1: c1){
				String key=e1.getKey();
				//获取对应关系
				if("0".equals(MapUtil.getString((Map<String, Object>)e1.getValue(), "ISCHOICE")))
					continue;
				int index=key.indexOf(".");
				if(index>0){//处理code
					String feature_v=key.substring(index+1);
					String txnData_v=MapUtil.getString(map,key.substring(0,index));
					e_m.put(key, StringUtil.parseToInt(feature_v.equals(txnData_v)?"1":"0"));
				}
				else
				if(key.equals("class")){
					String confirmRisk=MapUtil.getString(map, "CONFIRMRISK");
					confirmRisk="1".equals(confirmRisk)?"1":"0";
					e_m.put(key, StringUtil.parseToInt(confirmRisk));
				}else{
					e_m.put(key, MapUtil.getDouble(map, key));
				}
			}
			// The map is empty only when no feature is chosen; RiskModelService rejects that case
			// before training.
			if(!e_m.isEmpty())
			{
				try
				{
					engine.addTransaction(e_m, SysParamCache.riskweight);
				}
				catch(Exception e)
				{
					e.printStackTrace();
					throw new RiskModeServiceException("加入抽样数据出错，由于"+e.getMessage());
				}
			}
		}
	}

	/**
	 * Declares every chosen non-class feature as an attribute with false, then "class" once with
	 * true, so class is always the last attribute. For example, keys AMT, class and CHANNEL.03 are
	 * declared as AMT, CHANNEL.03, then class.
	 */
	@SuppressWarnings("unchecked")
	private void addRiskFeature(Map<String, Object> chooseResult, List<Map<String, Object>> featureList, Engine engine)
	{
		// In key order, as ModelServiceImpl.addRiskFeature adds them when the model is restored.
		Set<Map.Entry<String, Object>> c=new TreeMap<String, Object>(chooseResult).entrySet();
		boolean isExistsClass=false;
		for(Map.Entry<String, Object> e: c){
			if("0".equals(MapUtil.getString((Map<String, Object>)e.getValue(), "ISCHOICE")))
				continue;
			if(!"class".equals(e.getKey())){
				engine.addAttr(e.getKey(), false);
			}
			else{
				isExistsClass=true;
			}
		}
		if(isExistsClass)
			engine.addAttr("class", true);
	}

}
