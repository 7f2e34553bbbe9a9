/*
 * Loads the "model" group of system parameters through ModelService into a name-to-start-value
 * map, then parses the calculation settings out of it into public static fields that other code
 * reads directly. The map and the fields are class-wide, so every instance shares them, and each
 * _init call rebuilds all of them. getSysParam reads from the map and runs _init first when
 * nothing has been loaded, while the static fields hold values only after some _init call.
 */
package cn.com.cydanex.tms4.model.cache;

import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;
import cn.com.cydanex.tms4.model.service.ModelService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("sysParam")
public class SysParamCache {
	
	
	/**
	 * Set by _init only after every derived static field is assigned; volatile makes the finished
	 * map visible to threads calling getSysParam.
	 */
	private static volatile Map<String,Object> m_cache=null;
	
	
	//最大波动值
	public static long maxdiffval;
	//特征关联性检查
	public static boolean fcval;
	//特征关联性检查方法
	public static long fcmethod;
	//最小关联性阀值
	public static double minreleval;
	//频度检测
	public static boolean frdval;
	//最小阀值
	public static double minrdval;
	//模型因子隐含风险值权重
	public static long riskweight;
	//最大样本比例
	public static long maxsamplenum;
	//最小样本比例
	public static long minsamplenum;
	//抽样原则样本比例	
	public static double[] sampleRatio;
	
	//采样分类方式
	public static String classifier;
	public static String classifierparam;
	
	
	@Autowired
	private ModelService modelServiceImp;
	
	public Map<String,Object> _init(){
		List<Map<String, Object>> sysParamList = modelServiceImp.sysParamList("model");
		// A fresh map is built and filled before the static fields are derived from it; it is
		// shared only once filled.
		Map<String,Object> m_cache=new HashMap<String, Object>();
		for(Map<String, Object> map:sysParamList){
			m_cache.put(MapUtil.getString(map, "SYSPARAMNAME"), MapUtil.getString(map, "STARTVALUE"));
		}
		
		//计算模型参数初始化
		//最大波动值
		maxdiffval= MapUtil.getLong(m_cache,"maxdiffval");
		//特征关联性检查
		fcval= MapUtil.getString(m_cache,"fcval").equals("1");
		//特征关联性检查方法
		fcmethod=MapUtil.getLong(m_cache,"fcmethod");
		//最小关联性阀值
		minreleval=MapUtil.getDouble(m_cache,"minreleval");
		//频度检测
		frdval= MapUtil.getString(m_cache,"frdval").equals("1");
		//最小阀值
		minrdval=MapUtil.getDouble(m_cache,"minrdval");
		//模型因子隐含风险值权重
		riskweight=MapUtil.getLong(m_cache,"riskweight");
		//最大样本比例
		maxsamplenum=MapUtil.getLong(m_cache,"maxsamplenum");
		//最小样本比例
		minsamplenum=MapUtil.getLong(m_cache,"minsamplenum");
		// sampleRatio is stored as colon-separated numbers, e.g. "6:2:2" gives {6.0, 2.0, 2.0};
		// only the first three parts are read, and fewer than three parts throws.
		String[] s=MapUtil.getString(m_cache,"sampleRatio").split(":");
		double[] sampleRatio = new double[]{StringUtil.parseToDouble(s[0]),
				StringUtil.parseToDouble(s[1]),
				StringUtil.parseToDouble(s[2])};

		SysParamCache.sampleRatio=sampleRatio;
		
		//class分类配置
		SysParamCache.classifier=MapUtil.getString(m_cache,"classifier");
		SysParamCache.classifierparam=MapUtil.getString(m_cache,"classifierparam");
		SysParamCache.m_cache=m_cache;

		return m_cache;
	}
	
	public String getSysParam(String sysParamName){
		if(m_cache!=null){
			return MapUtil.getString(m_cache,sysParamName);
		}else{
			return MapUtil.getString(this._init(),sysParamName);
		}
	}
	
}
