/*
 * Computes pairwise correlations between model features over the training period's transactions
 * and hands them to FeatureFilter for selection. featureChoose converts the stat results into
 * per-feature number arrays, then calculatModelFeatureFactor reads transactions day by day and
 * page by page, splits each page across a fixed thread pool running
 * FeatureCorrelationCalculatThread, and sums the per-thread results into one map of feature to
 * [spread, product sums with other features]. featureChoose then divides each product sum by a
 * deviation term built from the two spreads and n, and writes one "partner:value;" string per
 * feature for the filter.
 */
package cn.com.cydanex.tms4.model.calculat;

import cn.com.cydanex.rapid.base.dao.Page;
import cn.com.cydanex.tms4.model.common.CalendarUtil;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.RiskModeServiceException;
import cn.com.cydanex.tms4.model.common.ServerConfig;
import cn.com.cydanex.tms4.model.common.StringUtil;
import cn.com.cydanex.tms4.model.common.TransCommon;
import cn.com.cydanex.tms4.model.datatype.ModelClass;
import cn.com.cydanex.tms4.model.datatype.ModelNumber;
import cn.com.cydanex.tms4.model.service.ModelService;
import cn.com.cydanex.tms4.model.stat.ModelStat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <pre>
 *     按模型指定的计算周期，计算模型的因子。模型因子是模型计算风险分的核心内容。
 *     交易数据按天、按页分批读取，多线程计算后合并结果。
 * </pre>
 * 
 */
@Service("featureCalculat")
public class FeatureCalculat {
	static Logger log = Logger.getLogger(FeatureCalculat.class);
	/**
	 * Read once when the class loads, so changing the log level later does not switch the timing
	 * and correlation dumps on or off.
	 */
	static boolean isDebug = log.isDebugEnabled();
	
	@Autowired
	private ModelService modelServiceImp;
	@Autowired
	private FeatureFilter featureFilter;
	@Autowired
	private ModelStat modelStat;
	
	/**
	 * <pre>
	 * 模型因子计算入口
	 * 	
	 * 	1、计算模型因子的离散度及因子之间的乘积和。
	 * 	2、根据离散度和乘积和计算因子之间的相关度。
	 * 	3、根据相关度筛选因子。
	 * <pre>
	 * 
	 */
	public  Map<String,Object> featureChoose(Map<String,Object> txn_model,Map<String,Object> statResultMap,Map<String, Object> mTrain) {
		long s_t = 0l;
		if (isDebug) {
			log.debug("模型计算开始");
			s_t =System.currentTimeMillis();
		}
		
		//计算模型因子
		Map<String,Object> modelFactor = this.calculatModelFeatureFactor(txn_model,convertStatResult(statResultMap),mTrain);
		// Null comes back when the model has no transaction ids, and an empty map when no
		// transactions were found; either way the filter is not called.
		if(modelFactor==null || modelFactor.size()==0){
			return null;
		}
		//modelFactor: 因子名称 -> [离散度, 与其它因子的乘积和]
		
		Map<String,Object> modelCorrelat = new LinkedHashMap<String,Object>();//最终模型表达式
		// n is the total transaction count from the "class" stat entry and serves as the sample
		// size.
		double n = new ModelClass(MapUtil.getString(statResultMap, "class")).transNumber();//class 总数
		Set<Entry<String,Object>> modelFactorSet = modelFactor.entrySet();
		for(Entry<String,Object> modelFactorEntry : modelFactorSet){
			String modelFactorKey = modelFactorEntry.getKey();
			// A feature whose merged value is the text "NaN" passes that marker straight to the
			// filter.
			if(modelFactorEntry.getValue().equals("NaN")){
				modelCorrelat.put(modelFactorKey, "NaN");
				continue;
			}
			Object[] modelFactorValue = (Object[])modelFactorEntry.getValue();
			Double standard = StringUtil.parseToDouble(modelFactorValue[0]);//离散度，就是Y方
			Map<String,Double> modelOneCorrelatMap = (Map<String,Double>)modelFactorValue[1];//相关性
			Set<Entry<String,Double>> ms = modelOneCorrelatMap.entrySet();
			String sr="";
			for(Entry<String,Double> e3 : ms){
				String k3 = e3.getKey();//因子x
				double y= e3.getValue();//x，y相乘
				// The partner's own spread is read from the same merged map, so every key of the
				// products map must also be a top-level feature holding an array.
				double x1=StringUtil.parseToDouble(((Object[])modelFactor.get(k3))[0]);//x方
				
				//SQRT(x1/(n-1))
				double d=(n-1) * Math.sqrt(standard/(n-1))* Math.sqrt(x1/(n-1));
				double co = 0;
				if( d != 0){
					co=y/d;
				}
				// The result per feature looks like "M_NUM1:0.5;M_TEXT2:-0.1;", one pair per
				// partner.
				sr+=k3+":"+co+";";
			}
			modelCorrelat.put(modelFactorKey, sr);
		}
		
		if(isDebug){
			log.debug("模型相关度如下：");
			Set<String> correlatSet = modelCorrelat.keySet();
			for(String key : correlatSet){
				log.debug(key+"="+modelCorrelat.get(key)+"\n");
			}
		}
		Map<String, Object> filterResult = featureFilter.filter(modelCorrelat);// 根据相关度筛选
		if(isDebug){
			log.debug("模型计算结束，耗时："+(System.currentTimeMillis() - s_t));
		}
		return filterResult;

	}
	
	/**
	 * <pre>
	 * 转化特征统计值
	 * </pre>
	 * @param statResultMap
	 * @return
	 */
	private static Map<String,Object> convertStatResult(Map<String,Object> statResultMap){
		// Output keeps input order: "NaN" passes as text, "class" becomes a one-element array of
		// five counts, a numeric stat "a|b|c|d|e" becomes a one-element array of five doubles from
		// ModelNumber, and a text stat "v1:a|b;v2:c|d" becomes an array with one [value, {a, b}]
		// slot per category.
		Map<String,Object> convertResult = new LinkedHashMap<String, Object>();
		
		Set<Entry<String,Object>> statFeaturesList = statResultMap.entrySet();
		for(Entry<String,Object> entry:statFeaturesList){
			String feature_name_a = entry.getKey();//统计特征
			String feature_stat = entry.getValue().toString();//统计值
			if("NaN".equals(feature_stat)){
				convertResult.put(feature_name_a, "NaN");
				continue;
			}
			
			if("class".equals(feature_name_a)){
				ModelClass n = new ModelClass(feature_stat);
				convertResult.put(feature_name_a, new Object[]{new Double[]{
						n.riskNum(),//风险交易数量
						n.noRiskNum(),//非风险交易数量
						n.correctOrConfirmNoRiskNum(),//校正非风险交易数量
						n.noCorrectNum(),//非校正交易数量
						n.transNumber()//交易总数
				}});
				continue;
			}
			String one_feature[] = StringUtils.split(feature_stat,";");
			for(int i=0;i<one_feature.length;i++){
				String fss[] = StringUtils.split(one_feature[i], ":");
				if(fss.length == 1){
					ModelNumber n = new ModelNumber(fss[0]);
					convertResult.put(feature_name_a, new Object[]{
							new Double[]{
									n.max(),//数值型最大值
									n.min(),//数值型最小值
									n.sum(),//数值型总值(数值之和)
									n.riskNumber(),//数值型具有风险值的数量
									n.noRiskNumber("")//非风险文本数量
							}
					});
				}else
				if(fss.length == 2){
					Object b[] = null;
					Object a = convertResult.get(feature_name_a);
					if(a == null){
						// The slot array is sized to the number of ';' parts on first use and
						// reused for later parts of the same feature, so slot i matches part i.
						b = new Object[one_feature.length];
					}else{
						b = (Object[])a;
					}
					String s[] = StringUtils.split(fss[1], "|");
					// For "NO_AUTH:158.0|7558841.0" the slot is ["NO_AUTH", {158.0, 7558841.0}];
					// only the first two '|' parts are read.
					b[i]=new Object[]{fss[0],new Double[]{StringUtil.parseToDouble(s[0]),
							StringUtil.parseToDouble(s[1])}};
					
					convertResult.put(feature_name_a, b);
				}
			}
		}
		return convertResult;
	}
	
	
	/**
	 * Manual check of convertStatResult on sample stats, printing each converted entry and the
	 * length of each inner array.
	 */
	public static void main(String[] args){
		Map<String,Object> statResultMap = new LinkedHashMap<String,Object>();
		statResultMap.put("M_NUM29","1379277.87|0|4.204893403309993E9|158|7558841");
		statResultMap.put("MODELID","NaN");
		statResultMap.put("M_TEXT1","HIGH_AUTH:0|0;NO_AUTH:158.0|7558841.0;MIDD_AUTH:0|0;WEAK_AUTH:0|0");
		statResultMap.put("class","37315|7558841|0|0|7558999");
		Map<String,Object> a = new LinkedHashMap<String,Object>();
		a.putAll(convertStatResult(statResultMap));
		
		System.out.println(a);
		
		Set<Entry<String,Object>> statFeaturesList = a.entrySet();
		for(Entry<String,Object> entry:statFeaturesList){
			String feature_name_a = entry.getKey();//统计特征
			Object feature_stat = entry.getValue();//统计值
			System.out.println(feature_name_a);
			if("NaN".equals(feature_stat)){
				
				System.out.println(feature_stat);
				continue;
			}
			
			Object[] one_feature = (Object[])feature_stat;
			for(int i=0;i<one_feature.length;i++){
				Object[] fss=(Object[])one_feature[i]; 
				System.out.println("长度："+fss.length);
			}
		}
		
	}
	
	
	
	/**
	 * <pre>
	 * 按天、按页读取模型训练期间的交易数据，多线程计算各因子的离散度及因子之间的乘积和，并合并各线程结果
	 * <pre>
	 * @param model
	 * @param statResultMap
	 * @param mTrain
	 * @return 模型没有交易变量时返回null
	 */
	private Map<String,Object> calculatModelFeatureFactor(Map<String,Object> model,Map<String,Object> statResultMap,Map<String, Object> mTrain){
		//计算所有模型相关数据
		Map<String,Object> modeCo = new HashMap<String, Object>();
		//取所有线程处理结果进行合并
		//每个因子的结果包含：离散度、与其它因子的乘积和
		int thread_num = StringUtil.parseToInt(ServerConfig.getInstance().getProperty("ie.threadnum"));
		// Pool size comes from ie.threadnum. Both return paths and a failed slice shut the pool down.
		ExecutorService threadPool=Executors.newFixedThreadPool(thread_num);
		//初始化参数
		String traindate = MapUtil.getString(model, "TRAINDATE");
		//获取模型有效交易变量集合
		String model_columns = TransCommon.modelColumns(model);
		//取出模型包含所有交易变量ID
		String txnids = modelStat.queryTxnIdByModelId(model);
		if (StringUtil.length(txnids) == 0) {
			threadPool.shutdown();
			return null;
		}
		// The first window starts at the exact TRAINDATE time and ends at CalendarUtil.nextDay of
		// midnight on that date, so it may cover only part of a day.
		long startTime = CalendarUtil.parseStringToTimeMillis(traindate, "yyyyMMddHHmmss");
		long endTime = CalendarUtil.nextDay(CalendarUtil.parseStringToTimeMillis(
				traindate.substring(0, 8) + "000000", "yyyyMMddHHmmss"), 1);
		
		//截止时间
		long currentTime = 0l;
		//模型的训练时间
		String currTime = MapUtil.getString(mTrain,"STARTTIME");
		String currDate = MapUtil.getString(mTrain,"STARTDATE");
		//训练类型:0-时间点；1-期间
		String traintype = MapUtil.getString(mTrain,"TRAINTYPE");
		//时间点
		if ("0".equals(traintype)) {
			// Type 0 stops at the start of STARTDATE and type 1 at the exact STARTTIME; any other
			// type leaves currentTime at 0, so only the first window is read.
			currentTime =CalendarUtil.parseStringToTimeMillis(currDate, "yyyyMMdd");	
		}
		//期间
		if ("1".equals(traintype)) {
			currentTime =CalendarUtil.parseStringToTimeMillis(currTime, "yyyyMMddHHmmss");	
		}	
		//分页每页数据
		int pageSize = StringUtil.parseToInt(ServerConfig.getInstance().getProperty(
				"ie.pagesize"));
		// Each pass reads one window, then moves to the next one-day window while its start is not
		// after currentTime.
		do {
			Page<Map<String,Object>> txnDataPage = null ;
			List<Map<String,Object>> txnDataList = null;
			int pageIndex = 1;
			do{
				List<Future<Map<String,Object>>> fl = new ArrayList<Future<Map<String,Object>>>() ;
				txnDataPage = modelServiceImp.queryTxnDataForCalculat(model_columns,txnids,startTime,endTime,pageIndex,pageSize);
				txnDataList = txnDataPage.getList();
				log.debug("查询出交易数："+txnDataList.size()+"个");
				if(txnDataList!=null && txnDataList.size()>0){
					// Each slice gets size/threads+1 rows, or 1 row when rows are fewer than
					// threads: 10 rows on 4 threads give 3, 3, 3, 1, while 2 rows on 4 threads
					// give 1, 1 and one empty slice before the loop breaks.
					int step_size = txnDataList.size() / thread_num;
					step_size = ( step_size < 1 ? 1 : step_size + 1 );
					for(int i=0;i<thread_num;i++){
						int start_index = i * step_size;
						if(start_index>txnDataList.size()){
							break;
						}
						int end_index = (txnDataList.size() < (i+1) * step_size? txnDataList.size():(i+1) * step_size);
						fl.add(threadPool.submit(new FeatureCorrelationCalculatThread(txnDataList.subList(start_index, end_index),statResultMap)));
					}
				}
				long c = System.currentTimeMillis();
				log.debug("合并线程数："+fl.size()+"个");
				if(fl.size() > 0){
					for(Future<Map<String,Object>> future : fl){
						try {
							Map<String,Object> threadResult = future.get();
							//先要对所有线程计算计算进行结果合并
							if(modeCo.size()==0){
								modeCo.putAll(threadResult);
							}else{
								Set<Entry<String,Object>> modeCoSet = modeCo.entrySet();
								// Only keys already in the running totals are summed; a key first
								// seen in a later thread result is dropped.
								for(Entry<String,Object> modeCoEntry : modeCoSet){
									String modeCoKey = modeCoEntry.getKey();
									if(modeCoEntry.getValue().equals("NaN")){
										modeCo.put(modeCoKey, "NaN");
										continue;
									}
									Object threadValObject = threadResult.get(modeCoKey);
									if(threadValObject==null){
										continue;
									}
									Object[] threadVal = (Object[])threadValObject;
									Object[] modeCoValue = (Object[])modeCoEntry.getValue();
									// Spreads add, so totals of 2.5 and 1.5 merge to 4.0; each
									// partner's product sum adds the thread's value for that same
									// partner.
									modeCoValue[0] = StringUtil.parseToDouble(modeCoValue[0]) + StringUtil.parseToDouble(threadVal[0]);
									Map<String,Double> modelCoValMap = (Map<String,Double>)modeCoValue[1];
									Set<Entry<String,Double>> ss1=modelCoValMap.entrySet();
									for(Entry<String,Double> ee2 : ss1){
										String kk = ee2.getKey();
										Object ff = ee2.getValue();
										modelCoValMap.put(kk, StringUtil.parseToDouble(ff) + MapUtil.getDouble((Map<String,Object>)threadVal[1], kk));//因子关联度核心
									}
									
									modeCo.put(modeCoKey, modeCoValue);
								}
							}
						} catch (Exception e) {
							// A failed slice fails the whole calculation, which would miss its rows.
							e.printStackTrace();
							log.error("合并模型计算结果出错，由于",e);
							threadPool.shutdown();
							throw new RiskModeServiceException("合并模型计算结果出错，由于"+e.getMessage(), e);
						}
					}
				}
				fl=null;
				log.debug("合并耗时："+(System.currentTimeMillis() - c));
				// Paging goes on only while a page comes back full; a short or empty page ends
				// this day window.
				pageIndex++;
			}while(txnDataList!= null && txnDataList.size()>0 && txnDataList.size()>=pageSize);//分页
			//计算完这些数据,时间段后移
			//说明:startTime(开始时间) 到  currentTime(结束时间)
			startTime = endTime;
			endTime = CalendarUtil.nextDay(startTime, 1);
		}while(startTime <= currentTime);
		threadPool.shutdown();
		return modeCo;
	}
	
	
	
	
}
