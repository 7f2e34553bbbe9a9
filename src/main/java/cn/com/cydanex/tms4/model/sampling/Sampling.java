/*
 * Builds a training sample from risky, no-risk and strong-authentication-passed transaction rows
 * in the configured ratio. The class counts from stat_rs are summed, clamped to the configured
 * bounds and split into per-class quotas. Each quota is fetched through ModelService for the
 * window from the model's TRAINDATE to the training start. With sampling_type "1" each list is
 * padded by repetition or cut to its quota before the lists are joined.
 */
package cn.com.cydanex.tms4.model.sampling;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.CalendarUtil;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.RiskModeServiceException;
import cn.com.cydanex.tms4.model.common.StringUtil;
import cn.com.cydanex.tms4.model.common.TransCommon;
import cn.com.cydanex.tms4.model.datatype.ModelClass;
import cn.com.cydanex.tms4.model.service.ModelService;
import cn.com.cydanex.tms4.model.stat.ModelStat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 抽样类
 *
 */
@Service("sampling")
public class Sampling {
	static Logger log = Logger.getLogger(Sampling.class);
	static boolean isDebug = log.isDebugEnabled();
	@Autowired
	private ModelService modelServiceImp;// 数据服务
	@Autowired
	private ModelStat modelStat;// 数据服务

	/**
	 * 按抽样比例抽取有风险、无风险、强认证通过数据；sampling_type为"1"时做非平衡数据处理（不足复制，超出截取）
	 * 
	 * @param model
	 * @param stat_rs
	 * @param mTrain
	 * @param sampling_type
	 * @return
	 */
	public List<Map<String, Object>> sampling_unbalance(Map<String, Object> model, Map<String, Object> stat_rs,
			Map<String, Object> mTrain, String sampling_type) {
		long s_t = 0;
		if (isDebug) {
			s_t = System.currentTimeMillis();
			log.debug("1".equals(sampling_type) ? "数据抽样（非平衡数据处理）开始" : "数据抽样（无需处理）开始");
		}
		// Indexes 0, 1 and 2 give the weights of the risky, no-risk and strong-authentication
		// classes, so the array needs at least three entries.
		double SAMPLING_RATIO[] = SysParamCache.sampleRatio;// 抽样比例
		long SAMPLING_MAX = SysParamCache.maxsamplenum;// 抽样总和上限
		long SAMPLING_MIN = SysParamCache.minsamplenum;// 抽样总和下限

		ModelClass class_stats = new ModelClass(stat_rs.get("class").toString());
		double confirmrisk_num = class_stats.riskNum();// 有风险
		double norisk_num = class_stats.noRiskNum();// 无风险个数
		double iscorrect_y_num = class_stats.correctOrConfirmNoRiskNum();// 强认证通过

		// Either the no-risk or the strong-authentication count may be zero, but not both, and the
		// risky count must be non-zero.
		if (confirmrisk_num == 0 || (norisk_num == 0 && iscorrect_y_num == 0)) {
			throw new RiskModeServiceException("数据抽样失败，由于累计有风险个数、累计无风险个数或强认证通过个数为零!");
		}

		double sum = confirmrisk_num + norisk_num + iscorrect_y_num;// 总和
		String startDate = MapUtil.getString(model, "TRAINDATE");
		if (StringUtil.length(startDate) == 0) {
			throw new RiskModeServiceException("数据抽样失败，由于模型开始时间为空!");
		}
		long startTime = CalendarUtil.parseStringToTimeMillis(startDate, "yyyyMMddHHmmss");// 模型开始时间
		long endTime = 0;
		String currTime = MapUtil.getString(mTrain, "STARTTIME");
		String currDate = MapUtil.getString(mTrain, "STARTDATE");
		String traintype = MapUtil.getString(mTrain, "TRAINTYPE");

		// Training type "0" ends the window at STARTDATE parsed with a date-only pattern, "1" at
		// the full STARTTIME; any other value leaves endTime at 0.
		if ("0".equals(traintype)) {
			endTime = CalendarUtil.parseStringToTimeMillis(currDate, "yyyyMMdd");
		}
		if ("1".equals(traintype)) {
			endTime = CalendarUtil.parseStringToTimeMillis(currTime, "yyyyMMddHHmmss");
		}

		String model_columns = TransCommon.modelColumns(model);// 模型字段
		String txnids = modelStat.queryTxnIdByModelId(model); // 模型交易配置

		// 抽样个数调整
		double sampling_num = sum;// 抽样总数
		// Example with minimum 1000 and maximum 50000: a class sum of 300 is raised to 1000 and
		// 80000 is cut to 50000. A raised total can ask for more rows than exist, which type "1"
		// pads by repetition.
		if (sum <= SAMPLING_MIN) {// 小于下限
			sampling_num = SAMPLING_MIN;
		} else
			if (sum >= SAMPLING_MAX) {// 大于上限
				sampling_num = SAMPLING_MAX;
			}
		List<Map<String, Object>> confirmRiskList = null;// 有风险
		// Each quota is the class weight over the weight total times sampling_num, truncated:
		// weights {1,2,1} and 1000 give 250, 500 and 250, while {1,1,1} gives 333 each, 999 in
		// all.
		int query_confirmrisk_num = (int) ((SAMPLING_RATIO[0] / (SAMPLING_RATIO[0] + SAMPLING_RATIO[1] + SAMPLING_RATIO[2])) * sampling_num);// 有风险个数
		if (query_confirmrisk_num > 0 && confirmrisk_num > 0) {// 有风险个数大于0
			// The last argument selects the class (0 risky, 1 no-risk, 2 strong-authentication),
			// and the class total is passed alongside the quota.
			confirmRiskList = modelServiceImp.queryTxnDataForSampling(model_columns, txnids, startTime, endTime, query_confirmrisk_num, confirmrisk_num, 0);// 查询有风险数据
		}

		int query_norisk_num = (int) ((SAMPLING_RATIO[1] / (SAMPLING_RATIO[0] + SAMPLING_RATIO[1] + SAMPLING_RATIO[2])) * sampling_num);// 无风险个数
		List<Map<String, Object>> noRiskList = null;// 无风险
		// A class whose quota truncates to 0 or whose count is 0 keeps a null list and adds
		// nothing to the sample.
		if (query_norisk_num > 0 && norisk_num > 0) {// 无风险个数大于0
			noRiskList = modelServiceImp.queryTxnDataForSampling(model_columns, txnids, startTime, endTime, query_norisk_num, norisk_num, 1);// 查询无风险数据
		}

		int query_iscorrect_y_num = (int) ((SAMPLING_RATIO[2] / (SAMPLING_RATIO[0] + SAMPLING_RATIO[1] + SAMPLING_RATIO[2])) * sampling_num);// 强认证通过个数
		List<Map<String, Object>> iscorrectList = null;// 强认证通过
		if (query_iscorrect_y_num > 0 && iscorrect_y_num > 0) {// 强认证通过个数大于0
			iscorrectList = modelServiceImp.queryTxnDataForSampling(model_columns, txnids, startTime, endTime, query_iscorrect_y_num, iscorrect_y_num, 2);// 查询强认证通过数据
		}

		if ("1".equals(sampling_type)) {
			if (confirmRiskList != null && confirmRiskList.size() > 0) {// 风险数据大于0
				// Example: 120 risky rows fetched for a quota of 250 are repeated up to 250, while
				// 400 rows are cut to their first 250 as a subList view of the fetched list.
				if (confirmRiskList.size() < query_confirmrisk_num) {
					confirmRiskList = copyData(confirmRiskList, query_confirmrisk_num);// 复制提取风险数据
				} else
					confirmRiskList = confirmRiskList.subList(0, query_confirmrisk_num);// 截取提取风险数据
			}
			if (noRiskList != null && noRiskList.size() > 0) {// 无风险数据大于0
				if (noRiskList.size() < query_norisk_num) {
					noRiskList = copyData(noRiskList, query_norisk_num);// 复制提取无风险数据
				} else
					noRiskList = noRiskList.subList(0, query_norisk_num);// 截取提取无风险数据
			}
			if (iscorrectList != null && iscorrectList.size() > 0) {// 强认证通过数据大于0
				if (iscorrectList.size() < query_iscorrect_y_num) {
					iscorrectList = copyData(iscorrectList, query_iscorrect_y_num);// 复制提取强认证通过数据
				} else
					iscorrectList = iscorrectList.subList(0, query_iscorrect_y_num);// 截取提取强认证通过数据
			}
		}

		// Rows are joined risky first, then no-risk, then strong-authentication.
		List<Map<String, Object>> samplingList = new ArrayList<Map<String, Object>>();// 抽样数据
		if (confirmRiskList != null) {// 不为空
			samplingList.addAll(confirmRiskList);
		}
		if (noRiskList != null) {// 不为空
			samplingList.addAll(noRiskList);
		}
		if (iscorrectList != null) {// 不为空
			samplingList.addAll(iscorrectList);
		}

		if (isDebug) {// 输出抽样信息
			String mess = ("1".equals(sampling_type) ? "数据抽样（非平衡数据处理）" : "数据抽样（无需处理）") + ",抽取有风险数据：" + (confirmRiskList == null ? 0 : confirmRiskList.size()) + "条;" + "抽取无风险数据：" + (noRiskList == null ? 0 : noRiskList.size()) + "条;" + "抽取认证通过数据：" + (iscorrectList == null ? 0 : iscorrectList.size()) + "条;";
			String old_mess = MapUtil.getString(mTrain, "MODELDESC");
			// The summary goes onto MODELDESC on a new line, or replaces it when it is blank, and
			// only when debug logging is enabled.
			mTrain.put("MODELDESC", (("".equals(old_mess.trim()) ? "" : old_mess + "\n") + mess));
			log.debug((mess));
			log.debug(("1".equals(sampling_type) ? "数据抽样（非平衡数据处理）" : "数据抽样（无需处理）") + "结束，耗时：" + (System.currentTimeMillis() - s_t));
		}
		return samplingList;
	}

	/**
	 * Returns srcList followed by repeated leading runs of it until max_num rows exist; with 3
	 * rows and max_num 8 it grows 3, 6, then 8. srcList must be non-empty or the list would never
	 * grow, so callers check size() > 0 first.
	 */
	private List<Map<String, Object>> copyData(List<Map<String, Object>> srcList, long max_num) {
		List<Map<String, Object>> newList = new ArrayList<Map<String, Object>>();
		newList.addAll(srcList);
		int src_size = srcList.size();
		while (newList.size() < max_num) {
			int miss_num = (int) (max_num - newList.size());
			newList.addAll(srcList.subList(0, src_size < miss_num ? src_size : miss_num));
		}
		return newList;
	}
}
