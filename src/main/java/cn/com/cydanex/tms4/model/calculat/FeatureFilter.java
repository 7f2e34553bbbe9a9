/*
 * Decides which model features to keep from per-feature correlation strings and records each
 * feature's outcome in an ordered map. filter() parses each "name:corr;..." string with s2a, whose
 * last pair is the correlation with class, then applies either gap-based selection or a
 * class-correlation threshold, followed by a redundancy filter. Every outcome is written by
 * make_db_feature_map, and filteredCorrelat carries removed names across iterations so a removed
 * feature neither removes others nor is removed twice.
 */
package cn.com.cydanex.tms4.model.calculat;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

@Service("featureFilter")
public class FeatureFilter {
	static Logger log = Logger.getLogger(FeatureFilter.class);
	/**
	 * Read once at class load, so a later log-level change does not affect it.
	 */
	static boolean isDebug = log.isDebugEnabled();

	public Map<String,Object> filter(Map<String,Object> modelCorrelat) {
		//阀值
		double feature_choose_threshold = SysParamCache.minreleval;
		//是否启用特征选择
		boolean feature_choose_is = SysParamCache.fcval;
		//特征冗余度最小阀值
		double feature_filter_threshold = SysParamCache.minrdval;
		//是否启用特征过滤
		boolean is_feature_filter =  SysParamCache.frdval;
		//特征选择方式
		long feature_choose_type = SysParamCache.fcmethod; 

		
		Map<String,Object> featureFilterList = new LinkedHashMap<String,Object>();
		//过滤掉的特征
		Map<String,String> filteredCorrelat = new HashMap<String,String>();
		
		//modelCorrelat:key:特征主键   value:特征间相关度，格式为 特征名:相关度;特征名:相关度;...
		Set<Map.Entry<String,Object>> modelCorrelatSet = modelCorrelat.entrySet();
		// Features are visited in the map's iteration order, so an earlier surviving feature can
		// remove later ones.
		for (Map.Entry<String,Object> modelCorrelatEntry : modelCorrelatSet) {
			String modelCorrelationName = modelCorrelatEntry.getKey();
			String modelCorrelatValue = (String) modelCorrelatEntry.getValue();
			//先放入map
			make_db_feature_map(featureFilterList, modelCorrelationName, modelCorrelatValue, "");
			
			//剔除class的特征过滤
			if ("class".equalsIgnoreCase(modelCorrelationName))
				continue;
			
			//多重类相关性过滤
			if (filteredCorrelat.containsKey(modelCorrelationName))
				continue;
			
			//剔除NaN的特征
			if (StringUtil.length(modelCorrelatValue) == 0 || "NaN".equals(modelCorrelatValue)) {
				// This second record turns ISCHOICE to "0" and empties RELEMEASURE.
				make_db_feature_map(featureFilterList, modelCorrelationName, "", "特征值为NAN");
				if (isDebug) {
					log.debug(modelCorrelationName+"被过滤，由于特征值为NAN");
				}
				continue;
			}
			

			String[][] modelCorrelatValArray = s2a(modelCorrelatValue);
			
			//特征选择
			if (feature_choose_is) {
				if (feature_choose_type != 2) {	//按最大相关度间距过滤
					// With fewer than four pairs b is empty and nothing is filtered. tmp drops the
					// class pair, and sorting the rows of this shallow copy leaves the original
					// order unchanged.
					Double[] b = new Double[Math.max(modelCorrelatValArray.length-3, 0)];
					String[][] tmp =Arrays.copyOf(modelCorrelatValArray, modelCorrelatValArray.length-1);
					
					arrayDesc(tmp);
					// b[i-1] belongs to row i and compares the ratio to the row above with the
					// ratio to the row below. Sorted values 0.9, 0.8, 0.2, 0.1, 0.05 give b =
					// {-2.875, 2, 0}, so findMaxValIndex returns 1 and rows 1 and 2 are filtered.
					for (int i=1;i<tmp.length-1;i++) {
						double miss_a = 0;
						double miss_a1 = StringUtil.parseToDouble(tmp[i][1]);
						// A zero divisor leaves the ratio at 0 rather than Infinity.
						if (miss_a1!=0) miss_a =StringUtil.parseToDouble(tmp[i-1][1])/miss_a1;
						
						double miss_b = 0;
						double miss_b1 = StringUtil.parseToDouble(tmp[i+1][1]);
						if (miss_b1!=0) miss_b =miss_a1/miss_b1;
						b[i-1] = miss_a-miss_b;
					}
					
					int index = findMaxValIndex(b);
					for (int i=index;i<b.length;i++) {
						String correlatName = tmp[i][0];
						String correlatValue = tmp[i][1];
						
						//多重类相关性过滤
						if (filteredCorrelat.containsKey(correlatName))
							continue;
						String mess = modelCorrelationName+"与"+correlatName+"的特征相关度为："+correlatValue+"。"+correlatName+"被过滤，由于最大特征相关度间距";
						make_db_feature_map(featureFilterList, correlatName, modelCorrelatValue,	mess);
						filteredCorrelat.put(correlatName, correlatValue);
						if (isDebug) {
							log.debug(mess);
						}
					}
						
				} else {		//按与class的相关度阀值过滤
					
					// The last pair is the class correlation; a magnitude below minreleval removes
					// the current feature itself.
					String correlatName = modelCorrelatValArray[modelCorrelatValArray.length-1][0];
					String correlatValue = modelCorrelatValArray[modelCorrelatValArray.length-1][1];
					if ( (!filteredCorrelat.containsKey(correlatName)) && Math.abs(StringUtil.parseToDouble(correlatValue)) < feature_choose_threshold ) {
						String mess = modelCorrelationName+"与class的特征相关度为："+correlatValue+"。"+modelCorrelationName+"被过滤，由于特征相关度小于阀值"+feature_choose_threshold;
						make_db_feature_map(featureFilterList, modelCorrelationName, modelCorrelatValue,	mess);
						filteredCorrelat.put(modelCorrelationName, correlatValue);
						if (isDebug) {
							log.debug(mess);
						}
					}
					
				}
			}
			
			//特征过滤
			if (is_feature_filter) {
				// Stops before the class pair, and the self pair is excluded by name below.
				for (int i=0;i<modelCorrelatValArray.length-1;i++) {
					String correlatName = modelCorrelatValArray[i][0];
					String correlatValue = modelCorrelatValArray[i][1];
					
					//多重类相关性过滤
					if (filteredCorrelat.containsKey(correlatName))
						continue;
					
					if ( StringUtil.parseToDouble(correlatValue) > feature_filter_threshold && !correlatName.equals(modelCorrelationName)) {
						String mess = modelCorrelationName+"与"+correlatName+"相关度为："+correlatValue+"。"+correlatName+"被过滤，由于特征冗余的阀值超过"+feature_filter_threshold;
						make_db_feature_map(featureFilterList, correlatName, modelCorrelatValue,	mess);
						filteredCorrelat.put(correlatName, correlatValue);
						if (isDebug) {
							log.debug(mess);
						}
					}
				}
			}
			
			
		}
		return featureFilterList;
	}
	
	/**
	 * ISCHOICE is "1" the first time a feature is recorded and "0" on every later call, so a
	 * second record marks it not chosen. RELEMEASURE and FCDESC are overwritten, except by a record
	 * with no description, which keeps the reason a feature was filtered for.
	 */
	private void make_db_feature_map(Map<String,Object> featureList,String e1,String fc,String fcdesc ) {
		Map<String,Object> featureMap = MapUtil.getMap(featureList, e1);
		if (featureMap == null) {
			featureMap = new HashMap<String,Object>();
		}
		featureMap.put("FEATURECODE", e1);
		featureMap.put("ISCHOICE", StringUtil.length(MapUtil.getString(featureMap, "ISCHOICE")) == 0 ? "1":"0");
		if (StringUtil.length(fcdesc) > 0 || !featureMap.containsKey("FCDESC")) {
			featureMap.put("RELEMEASURE", fc);
			featureMap.put("FCDESC", fcdesc);
		}
		featureList.put(e1,featureMap);
	}
	
	//找出波峰索引
	private int findMaxValIndex(Double[] d) {
		// Returns one past the largest magnitude's position, turning it into a tmp row; ties go to
		// the later position because of >=, and an empty array gives 1.
		Double min = 0d;
		int index = 0;
		for (int i=0;i<d.length;i++  ) {
			if (Math.abs(d[i]) >= min) {
				min = Math.abs(d[i]);
				index = i;
			}
		}		
		return index +1;
	}
	
	//字符串转二维数组
	private String[][] s2a(String s) {
		// Splits on ";" and ":" and keeps each correlation's absolute value as a string, so
		// "f1:-0.4;class:0.3" yields magnitudes 0.4 and 0.3; a pair without ":" throws.
		String[] ss = s.split(";");
		String[][] r = new String[ss.length][2];
		for (int i=0;i<ss.length;i++)  {
			r[i][0] = ss[i].split(":")[0];
			r[i][1] = StringUtil.parseToString(Math.abs(StringUtil.parseToDouble(ss[i].split(":")[1])));
		}
		return r;
	}
	
	//二维数组按值降序
	private void arrayDesc(String[][] s){
		// Bubble sort in place; the strict < keeps rows with equal values in their order.
		for(int j=0;j<s.length;j++){
			for (int i=0; i<s.length - 1; i++)
	        {
				if ( StringUtil.parseToDouble(s[i][1]) < StringUtil.parseToDouble(s[i+1][1])) {
					String[] ss = s[i];
					s[i] = s[i+1];
					s[i+1] = ss;
				}
	        }
		}
		
	}
}
