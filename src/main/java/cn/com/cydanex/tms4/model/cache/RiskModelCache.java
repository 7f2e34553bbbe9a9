/*
 * Keeps one class-wide map of risk model settings loaded through ModelService; _initTmp and
 * _initTms each replace the whole map, so whichever ran last decides what get sees. get returns
 * the entry for a model id, or null while neither init method has run.
 */
package cn.com.cydanex.tms4.model.cache;

import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *     风险模型缓存,缓存的是风险模型的所有配置:tmp_model和tms_model
 * </pre>
 * 
 */
@Service("riskModelCache")
public class RiskModelCache {
	static Logger log = Logger.getLogger(RiskModelCache.class);
	
	@Autowired
	private ModelService modelServiceImp;
	
	private static Map<String, Object> m_cache = null;
	
	public Map<String, Object> _initTmp(){
		m_cache=modelServiceImp.curRiskModelTmp();
		return m_cache;
	}
	
	public Map<String, Object> _initTms(){
		m_cache=modelServiceImp.curRiskModelTms();
		return m_cache;
	}
	
	/**
	 * 根据模型ID得到最新有效风险模型、模型因子
	 * 
	 * @param model_id
	 * @return 缓存未初始化时返回null
	 */
	public Map<String,Object> get(String model_id) {
		//风险模块信息
		if(m_cache!=null){
			return MapUtil.getMap(m_cache,model_id);
		}else{
			return null;
		}
		
	}
	
	
	
}
