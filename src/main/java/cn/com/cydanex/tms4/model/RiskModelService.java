/*
 * Runs offline training for each transaction model returned by ModelService. For each model it
 * needs an existing training-history record and skips the model when there is none. It then builds
 * statistics, chooses features (recomputed when MODELUSED is "1", else reused from the cached
 * model), trains on sample set "1" and validates on set "2", with the results written into the
 * history record. A failure marks that record with EXECSTATE "0" and the error message.
 * saveModelToDB runs after every attempt, whether it succeeded or failed.
 */
package cn.com.cydanex.tms4.model;

import cn.com.cydanex.tms4.ie.Engine;
import cn.com.cydanex.tms4.model.cache.RiskModelCache;
import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.calculat.FeatureCalculat;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.RiskModeServiceException;
import cn.com.cydanex.tms4.model.sampling.Sampling;
import cn.com.cydanex.tms4.model.service.ModelService;
import cn.com.cydanex.tms4.model.stat.ModelStat;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 风险模型服务
 */
@Service("riskModelService")
public class RiskModelService {

	@Autowired
    private ModelService modelServiceImp;
    @Autowired
    private ModelStat modelStat;
    @Autowired
    private FeatureCalculat featureCalculat;
    @Autowired
    private Sampling sampling;
    @Autowired
    private RiskModelEngine riskModelEngine;

    @Autowired
    private RiskModelCache riskModelCache;
    @Autowired
    private SysParamCache sysParam;
    
    static Logger log=Logger.getLogger(RiskModelService.class);

    /******************************模型线下训练**********************************/
	/**
	 * tmp初始化
	 */
	public void initCacheTmp(){
		sysParam._init();
		// initCacheTmp and initCacheTms both load system parameters and differ only in which
		// riskModelCache initialiser they call.
		riskModelCache._initTmp();
	}

	/**
	 * tms初始化
	 */
	public void initCacheTms(){
		sysParam._init();
		riskModelCache._initTms();
	}

	/**
	 * 生成风险模型数据
	 */
    @SuppressWarnings("unchecked")
    public void madeRiskModel(String... model_name){
    	log.info("*******************"+"风险模型开始训练"+"*******************");
        //获取所有模型
        Map<String, Object> txn_models=modelServiceImp.buildTxnModel(model_name);
        // Names are passed to buildTxnModel as given, null included; an empty result ends training
        // at once.
        if(txn_models==null||txn_models.size()==0) return;
        Set<Map.Entry<String, Object>> s=txn_models.entrySet();
        for(Map.Entry<String, Object> entry:s){
        	Map<String, Object> txn_model=(Map<String, Object>)entry.getValue();
        	log.debug("交易："+MapUtil.getString(txn_model, "TAB_DESC")+"，开始模型训练");
        	//训练和验证的抽样数据
        	List<Map<String, Object>> sampling1=null,sampling2=null;
        	String modelused=MapUtil.getString(txn_model, "MODELUSED");
			String model_id=MapUtil.getString(txn_model, "TAB_NAME");
			// May be null when the table has no cached model; it is also handed to saveModelToDB.
			Map<String, Object> cur_risk_model=riskModelCache.get(model_id);
			//模型训练时的统计数据
			Map<String, Object> statResultMap=null;
			//模型最终特征
			Map<String, Object> featureChooseResult=null;
			Map<String, Object> mTrain=modelServiceImp.queryRunningRiskModelHis(MapUtil.getString(txn_model, "TAB_NAME"));
    		// Without a running history record the model is skipped and nothing is saved for it.
    		if(mTrain==null){
    			log.error("timer未生成正在执行的模型训练历史TMS_COM_MTRAINHIS数据！");
    			continue;
    		}
        	try{
	        	List<Map<String, Object>> fd_list=MapUtil.getList(txn_model, StaticParameter.TXNMODEL_FD_LIST);
	        	if(fd_list==null||fd_list.size()==0)
	        		throw new RiskModeServiceException("交易："+MapUtil.getString(txn_model, "TAB_DESC")+",未找到可以使用的模型特征，结束训练！");
	        	//获取模型统计数据
	        	statResultMap=modelStat.buildStat(txn_model,mTrain);
	        	if(statResultMap==null||statResultMap.size()==0)
	        		throw new RiskModeServiceException("模型训练失败，由于没有统计数据!");
	        	
	        	//计算特征整合
	        	if("1".equals(modelused))
	        		featureChooseResult=featureCalculat.featureChoose(txn_model, statResultMap, mTrain);//计算模型特征
	        	else
	        		featureChooseResult=MapUtil.getMap(cur_risk_model, StaticParameter.RISKMODEL_RELATION_MAPS);
	        	// Training stops here if the feature map is empty or no feature is chosen.
	        	if(featureChooseResult==null||featureChooseResult.size()==0||isNotChoice(featureChooseResult))
	        		throw new RiskModeServiceException("模型训练失败，由于没有查询出交易数据，无法生成模型特征!");
	        	
	        	//获取所有的模型抽样数据
	        	sampling1=sampling.sampling_unbalance(txn_model, statResultMap, mTrain, "1");//引擎训练

	        	Engine engine=riskModelEngine.buildClassifier(featureChooseResult,txn_model,sampling1);

	        	sampling1=null;

	        	sampling2=sampling.sampling_unbalance(txn_model, statResultMap, mTrain, "2");//引擎验证
	        	// On success mTrain now holds MODEL, F1SCORE and MPRECISION; EXECSTATE is not set
	        	// here.
	        	riskModelEngine.validateClassifier(engine, mTrain, featureChooseResult, txn_model, sampling2);

	        	sampling2=null;

        	}catch(Exception e){
        		// The error message is stored in MODELDESC.
        		mTrain.put("EXECSTATE", "0");
        		mTrain.put("MODELDESC", e.getMessage());
        		log.error("风险模型训练异常，由于",e);
        	}
        	finally {
        		// saveModelToDB runs on success and on failure; after an early failure,
        		// statResultMap or featureChooseResult may still be null.
        		sampling1 = null;
        		sampling2 = null;
        		//模型入库操作
        		modelServiceImp.saveModelToDB(txn_model, cur_risk_model, statResultMap, featureChooseResult, mTrain);
			}
        	log.debug("*******************"+"风险模型结束"+"*******************");
        }

    }

    /**
     * 是否没有可选特征
     * @param featureChooseResult
     * @return
     */
    @SuppressWarnings("unchecked")
    private boolean isNotChoice(Map<String,Object> featureChooseResult){
    	// Returns true when every entry has ISCHOICE "0", and also for an empty map; it stops at
    	// the first chosen entry. For example, {A:"0", B:"1"} gives false.
    	Set<Map.Entry<String, Object>> c1=featureChooseResult.entrySet();
    	boolean r=true;
		for(Map.Entry<String, Object> e1: c1){
			if(!"0".equals(MapUtil.getString((Map<String, Object>)e1.getValue(), "ISCHOICE"))){
				r=false;break;
			}
		}
		return r;
    }

}
