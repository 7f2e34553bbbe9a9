/*
 * Builds per-feature aggregates over one list of transaction records as a Callable, so instances
 * can run on separate threads over slices of data. call() walks each record and, for each feature
 * definition in the model, folds the record's value into one LinkedHashMap entry: a numeric sum,
 * or a "value:count;value:count" tally for string and code features. An empty value or too many
 * distinct values turns an entry into "NaN", which then sticks. The map also receives the weighted
 * count of confirmed-risk records under "class" and the record count under "txnDataCount".
 */
package cn.com.cydanex.tms4.model.calculat;

import cn.com.cydanex.tms4.model.StaticParameter;
import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

/**
 * 特征值求和从多线程处理
 */
public class FeatureSumCalculatThread implements Callable<Map<String,Object>>{
	/**
	 * 日志
	 */
	private Logger log = Logger.getLogger(FeatureSumCalculatThread.class);
	/**
	 * 是否开启DEBUG模式
	 */
	private boolean isDebug = log.isDebugEnabled();
	/**
	 * 要计算的记录集
	 */
	private List<Map<String, Object>> txnDataList;
	/**
	 * 风险模型
	 */
	private Map<String, Object> model;
	/**
	 * 构造方法
	 * @param txnDataList 交易数据
	 * @param model 风险模型
	 */
	public FeatureSumCalculatThread(List<Map<String, Object>> txnDataList,
			Map<String, Object> model) {
		this.txnDataList = txnDataList;
		this.model = model;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String,Object> call() {
		if (isDebug) {
			log.debug(Thread.currentThread().getName() + "求和开始...");
		}
		// 以轮回中所有特征值的和
		Map<String,Object> threadResult = new LinkedHashMap<String, Object>();
		// 记录条数
		int size = txnDataList.size();
		// 风险交易的加权计数
		double class_stat=0;
		// Entries in threadResult persist across records, so each feature's entry is built up
		// record by record.
		for (Map<String, Object> txnData : txnDataList) {
			List<Map<String,Object>> featuresList = MapUtil.getList(model, StaticParameter.TXNMODEL_FD_LIST);// 特征值
			String confirmrisk = MapUtil.getString(txnData, "CONFIRMRISK");
			
			for (Map<String,Object> featureModel : featuresList) {
				/****************** 取得特征名称和特征值 *********************/
				// 特征名称
				String feature_name = MapUtil.getString(featureModel,"FD_NAME");
				// 特征值
				String feature_val = MapUtil.getString(txnData,feature_name);
				
				// 如果特征值为空则返回NaN
				if(StringUtil.length(feature_val) == 0){
					// A missing value marks the whole feature NaN even if counts were already
					// built; later records then skip it at the check below.
					threadResult.put(feature_name, "NaN");
					continue;
				}
				
				/****************** 取得特征名称和特征值 *********************/
				// 取得特征求和值
				String feature_val_sum = MapUtil.getString(threadResult,feature_name);
				
				// 如果不是NaN则继续累加
				if("NaN".equals(feature_val_sum)){
					continue;
				}
				/****************** 求和 start *********************/
				// 特征属性
				String type = MapUtil.getString(StaticParameter.TYPE_SRC, MapUtil.getString(featureModel,"TYPE"));
				if("string".equals(type)){
					
					if(StringUtil.length(feature_val_sum)!=0){
						String[] sv=feature_val_sum.split(";");
						boolean isExists = false;
						for(int i=0;i<sv.length;i++){
							String s=sv[i];
							String[] ss=s.split(":");
							
							// Tally entries are value:count pairs, and a match bumps the count,
							// e.g. sum "A:2;B:1" with value B gives "A:2;B:2".
							if(ss[0].equals(feature_val)){
								ss[1]=StringUtil.parseToLong(ss[1])+1+"";
								isExists=true;
								sv[i]=ss[0]+":"+ss[1];
								break;
							}
						}
						
						if(!isExists){
							// A new distinct value beyond SysParamCache.maxdiffval abandons the
							// feature: with a limit of 2, "A:2;B:1" plus value C gives NaN.
							if((sv.length+1)>SysParamCache.maxdiffval){
								feature_val_sum = "NaN";
							}else{
								feature_val_sum=feature_val_sum+";"+feature_val+":1";
							}
							
						}else{
							// Rejoins the updated pairs with ';' separators in their original
							// order.
							String s = "";
							for(int i=0;i<sv.length;i++){
								if(StringUtil.length(s)==0){
									s=sv[i];
								}else{
									s=s+";"+sv[i];
								}
							}
							feature_val_sum=s;
						}
					}else{
						feature_val_sum=feature_val+":1";
					}
					threadResult.put(feature_name, feature_val_sum);
				}else if("code".equals(type)){
					List<Map<String,Object>> code_list=MapUtil.getList(featureModel,StaticParameter.TXNMODEL_CODE_LIST);//转码表
					// A code feature with no code table, or with more keys than maxdiffval, is
					// recorded as NaN.
					if(code_list==null || code_list.size()==0 || code_list.size()>SysParamCache.maxdiffval){
						threadResult.put(feature_name,"NaN");
						continue;
					}
					// On the first value, each code key is listed with count 0 or 1; for keys A,
					// B, C and value B the result is "A:0;B:1;C:0".
					if(StringUtil.length(feature_val_sum)==0){
						boolean f=yesOrNoCode(code_list);
						for(Map<String,Object> map : code_list){
							String k=MapUtil.getString(map,"CODE_KEY");
							// For a yes/no table, key 0 is left out, so value 1 gives "1:1".
							if(f && k.equals("0")) continue;
							if(MapUtil.getString(map,"CODE_KEY").equals(feature_val)){
								feature_val_sum = feature_val_sum+MapUtil.getString(map,"CODE_KEY")+":1;";
							}else{
								feature_val_sum = feature_val_sum+MapUtil.getString(map,"CODE_KEY")+":0;";
							}
						}
						// Drops the trailing ';' left by the loop.
						feature_val_sum=feature_val_sum.substring(0,feature_val_sum.length()-1);
					}else{
						String[] sv=feature_val_sum.split(";");
						boolean isExists = false;
						for(int i=0;i<sv.length;i++){
							String s=sv[i];
							String[] ss=s.split(":");
							if(ss[0].equals(feature_val)){
								ss[1]=(StringUtil.parseToInt(ss[1])+1)+"";
								isExists=true;
								
								// 拼接
								sv[i]=ss[0]+":"+ss[1];
								break;
							}
						}
						// Unlike string features, a later unseen code is appended without the
						// maxdiffval check.
						if(!isExists){
							feature_val_sum=feature_val_sum+";"+feature_val+":1";
						}else{
							String s = "";
							for(int i=0;i<sv.length;i++){
								if(StringUtil.length(s)==0){
									s=sv[i];
								}else{
									s=s+";"+sv[i];
								}
							}
							feature_val_sum=s;
						}
					}
					threadResult.put(feature_name, feature_val_sum);
				} else if("number".equals(type)){
					// The stored running sum is a Double, read back as text, parsed and added to
					// the parsed value.
					double s = StringUtil.parseToDouble(feature_val_sum)+StringUtil.parseToDouble(feature_val);
					threadResult.put(feature_name, s);
				}else{
					log.debug("没有此数据类型");
				}
				
			} // 特征数量
			
			// Only records whose CONFIRMRISK is "1" add SysParamCache.riskweight to the weighted
			// count.
			class_stat=("1".equals(confirmrisk)?class_stat+SysParamCache.riskweight:class_stat);
			
		} // 记录数
		
		// 写入风险交易的加权计数
		threadResult.put("class", class_stat);
		// 写入轮回完成的数据条数
		threadResult.put("txnDataCount", size);
		// 返回计算结果
		if (this.isDebug) {
			log.debug(Thread.currentThread().getName() + "求和结束...");
		}
		return threadResult;
	}
	
	/**
	 * 判断是否为yesorno型
	 * @param code_list 转码表
	 * @return 转码表只有"0"和"1"两个键时为true
	 */
	private boolean yesOrNoCode(List<Map<String,Object>> code_list){
			// Entry order does not matter: keys "1" then "0" qualify as well.
			boolean r=false;
			if(code_list.size()==2){
				String k0=MapUtil.getString(code_list.get(0),"CODE_KEY");
				String k1=MapUtil.getString(code_list.get(1),"CODE_KEY");
				if((k0+k1).equals("01") || (k0+k1).equals("10")) return true;
			}
			return r;
	}
	
}
