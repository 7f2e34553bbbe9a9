/*
 * Accumulates, over one batch of transactions, the sums of squared deviations and deviation
 * cross-products that variances and covariances of model features are built from. call() takes
 * each transaction against every feature statistic in statResultMap in two passes: the first adds
 * each feature's squared deviation from its mean, and the second has calculatCrossProduct add its
 * product of deviations with every feature. Both passes write into one result map, and each mean
 * is a stat sum divided by the shared count n.
 */
package cn.com.cydanex.tms4.model.calculat;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class FeatureCorrelationCalculatThread implements Callable<Map<String,Object>> {
	private Logger log = Logger.getLogger(FeatureCorrelationCalculatThread.class);
	private boolean isDebug = false;
	private List<Map<String, Object>> txnDataList;
	private Map<String, Object>  statResultMap;
	
	
	/**
	 * statResultMap is only read; each value is the string "NaN" or an Object[] of category pairs
	 * and numeric Double[] rows.
	 */
	public FeatureCorrelationCalculatThread(List<Map<String, Object>> txnDataList, Map<String, Object>  statResultMap){
		this.txnDataList=txnDataList;
		this.statResultMap = statResultMap;
	}
	
	@SuppressWarnings("unchecked")
	public Map<String,Object> call() {
		if (isDebug) {
			log.debug(Thread.currentThread().getName()+"方差因子开始");
			log.debug("处理交易数："+txnDataList.size());
		}
		
		// Key is feature or feature.category; value is Object[]{squared-deviation sum, map of
		// cross-product sums}, or "NaN".
		Map<String,Object> feature_calculat_result = new LinkedHashMap<String,Object>();
		long t1=0, t2=0;
		try {
			// The last element of the first "class" stat array is n, the divisor of every mean
			// below. A missing "class" entry throws. An n of zero
			// gives Infinity or NaN, not an exception.
			Object[] class_object=(Object[])statResultMap.get("class");
			Double[] a=(Double[])class_object[0];
			double n=a[a.length-1];
			for(Map<String, Object> txnData : txnDataList) {
				String isRiskConfirm = MapUtil.getString(txnData, "CONFIRMRISK");
		    	String feature_name_a, feature_name_b, feature_val_a, feature_val_b;
		    	Set<Map.Entry<String, Object>> statFeaturesList = statResultMap.entrySet();
		    	for(Map.Entry<String, Object> entry : statFeaturesList){ // 遍历所有要计算的特征
		    		feature_name_a=entry.getKey();
		    		feature_val_a=MapUtil.getString(txnData, feature_name_a);
		    		Object feature_stat = entry.getValue();
		    		// A "NaN" feature gets no sums and is skipped again as feature b.
		    		if("NaN".equals(feature_stat)){
		    			feature_calculat_result.put(feature_name_a, "NaN");
		    			continue;
		    		}
		    		boolean a_is_num=false;
		    		long t1_1=System.currentTimeMillis();
		    		Object[] one_feature=(Object[])feature_stat;
		    		for(int i=0;i<one_feature.length;i++){
		    			Object[] fss=(Object[])one_feature[i];
		    			Object[] os=null;
		    			// A two-element row is one category, [value, Double[] counts], whose
		    			// indicator is 1 on a match and 0 otherwise. With counts {1.0, 1.0} and n
		    			// 10 the mean is 0.2, so a match adds 0.64 and a miss 0.04.
		    			if(fss.length==2){
		    				Object  o=MapUtil.getObject(feature_calculat_result, feature_name_a+"."+fss[0]);
		    				if(o==null){
		    					// Slot 0 holds the running squared-deviation sum. Slot 1 holds the
		    					// map of cross-product sums that calculatCrossProduct fills.
		    					os=new Object[]{0.0d, new LinkedHashMap<String, Double>()};
		    				}else{
		    					os=(Object[])o;
		    				}
		    				Object object=feature_calculat_result.get(feature_name_a+"."+fss[0]);
		    				double src_val=0;
		    				if(object!=null){
		    					src_val=StringUtil.parseToDouble(((Object[])object)[0]);
		    				}
		    				Double[] t=(Double[])fss[1];
		    				double avg=(t[0]+t[1])/n;
		    				os[0]=src_val+(fss[0].equals(feature_val_a)?Math.pow(1-avg, 2):Math.pow(0-avg, 2));
		    				feature_calculat_result.put(feature_name_a+"."+fss[0], os);
		    			}else{
		    				// Any other row is numeric; its third slot is taken as the feature's
		    				// sum.
		    				a_is_num=true;
		    				Object  o=MapUtil.getObject(feature_calculat_result, feature_name_a);
		    				if(o==null){
		    					os=new Object[]{0.0d, new LinkedHashMap<String, Double>()};
		    				}else{
		    					os=(Object[])o;
		    				}
		    				double avg = 0d;
		    				Double[] feature_stat_split = (Double[]) fss;
							// For class the mean uses the first slot times
							// SysParamCache.riskweight, and the value becomes riskweight for a
							// confirmed-risk transaction ("1"), else 0.
							if ("class".equals(feature_name_a)) {
								avg = feature_stat_split[0] * SysParamCache.riskweight / n;
								feature_val_a = "1".equals(isRiskConfirm) ? SysParamCache.riskweight + "" : "0";
							} else {
								avg = feature_stat_split[2] / n;
							}
		    				Double a1=((Double)os[0]);
							// Double.parseDouble throws on a missing or non-numeric value, which
							// the catch block rethrows, ending the whole batch.
							os[0]= a1+ Math.pow(Double.parseDouble(feature_val_a) - avg, 2);//a计算方差
		    				feature_calculat_result.put(feature_name_a, os);
		    			}
		    		}
		    		t1+=System.currentTimeMillis()-t1_1;
		    		
		            long t2_1=System.currentTimeMillis();
	    			// Pairs a with every feature b, itself included; it must follow the first
	    			// pass, since calculatCrossProduct only adds to entries that pass created.
	    			for(Map.Entry<String, Object> entry1 : statFeaturesList){
	    				feature_name_b = entry1.getKey();
	    				feature_val_b = MapUtil.getString(txnData, feature_name_b);
	    				Object stat_b = entry1.getValue();
	    				if("NaN".equals(stat_b)){
			    			continue;
			    		}
	    				Object[] fs_b = (Object[]) stat_b;
	    				for(int i=0;i<one_feature.length;i++){
			    			Object[] fss_a=(Object[])one_feature[i];
			    			if(fss_a.length==2){
			    				Double[] t=(Double[])fss_a[1];
			    				double  sum_a=t[0]+t[1];
		    					// The indicator "1"/"0" and the category's counts give the same
		    					// mean as in the first pass.
		    					calculatCrossProduct(feature_calculat_result, feature_name_a+"."+fss_a[0], feature_val_a.equals(fss_a[0])?"1":"0", 
										n, sum_a,
										feature_name_b, feature_val_b, 
										fs_b, isRiskConfirm);
			    			} else{
			    				double sum_a =0;
			    				Double[] feature_stat_split = (Double[]) fss_a;
								if ("class".equals(feature_name_a)) {
									sum_a = feature_stat_split[0]*SysParamCache.riskweight;
									feature_val_a = "1".equals(isRiskConfirm) ? SysParamCache.riskweight + ""
											: "0";
								} else if(a_is_num){
									sum_a = feature_stat_split[2];
								}
								calculatCrossProduct(feature_calculat_result, feature_name_a, feature_val_a, n, sum_a, feature_name_b, feature_val_b, fs_b, isRiskConfirm);
			    			}
	    				}
	    			}
	                t2+=System.currentTimeMillis()-t2_1;
		    	}
			}
		} catch (Exception e) {
			txnDataList = null;
			log.error(Thread.currentThread().getName()+" 模型运算出错了，由于", e);
			// A failure is thrown on, so that no partial sums pass for the batch's result. The list
			// reference is dropped on both paths.
			throw e;
		}
		if (isDebug) {
			log.debug(Thread.currentThread().getName()+"方差因子结束. t1="+t1+" t2="+t2);
		}
		txnDataList = null;
		return feature_calculat_result;
	}
	
	/**
	 * Adds (val_a - sum_a/n) * (val_b - sum_b/n) to a's cross-product map for each row of b's
	 * stat, under feature_name_b.category or feature_name_b. Example: val_a 5, sum_a 30, n 10 and
	 * a matching category of b with counts summing to 4 add (5-3)*(1-0.4) = 1.2.
	 */
	@SuppressWarnings("unchecked")
	private void calculatCrossProduct(Map<String, Object> result, String feature_name_a, String feature_val_a, double n, double sum_a, String feature_name_b, String feature_val_b,
			Object[] fs1, String isRiskConfirm) {
		for(int j=0;j<fs1.length;j++){
			Object[] fss1=(Object[])fs1[j];
			Object[] os=(Object[])MapUtil.getObject(result, feature_name_a);
			if(os!=null){
				Map<String, Double> a_m=(Map<String, Double>)os[1];
				if(fss1.length==2){
					Double[] t=(Double[])fss1[1];
					double sum_b=t[0]+t[1];
					double val_a=Double.parseDouble(feature_val_a);
					double val_b=feature_val_b.equals(fss1[0])?1:0;
					// The total already stored is read back through MapUtil.getDouble first, so
					// calls across transactions accumulate.
					a_m.put(feature_name_b+"."+fss1[0], MapUtil.getDouble(a_m, feature_name_b+"."+fss1[0])+((val_a-sum_a/n)*(val_b-sum_b/n)));
				}else{
					double sum_b = 0d;
					Double[] t=(Double[])fss1;
					if ("class".equals(feature_name_b)) {
						sum_b=t[0]*SysParamCache.riskweight;
						feature_val_b = "1".equals(isRiskConfirm) ? SysParamCache.riskweight + "" : "0";
					} else {
						sum_b=t[2];
					}
					a_m.put(feature_name_b, MapUtil.getDouble(a_m, feature_name_b)+((Double.parseDouble(feature_val_a)-sum_a/n)*(Double.parseDouble(feature_val_b)-sum_b/n)));
				}
			}
		}
	}
}
