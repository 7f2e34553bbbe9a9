/*
 * Keeps per-code tallies as "code:risk|norisk" entries joined by ";", such as "A:1|0;B:0|2".
 * Entries come from a list of known codes, a raw string, one new value with its confirmation flag,
 * or one whole entry merged from elsewhere. An entry with the same name has its two counts summed,
 * and a new name is added at the end. Once the list has more entries than
 * SysParamCache.maxdiffval, or a value is empty, src becomes "NaN". Every later append keeps that
 * marker, and the count lookups then return 0.
 */
package cn.com.cydanex.tms4.model.datatype;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.MapUtil;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 编码列表类目类 如 CODE1:0|0;CODE2:1|0;CODE3:2|1
 * 风险类别类[添加||规模有限制] 统计+变量名 的详细列表
 *
 */
public class ModelCode {
	private static final String NAN = "NaN";
	public String src;// 统计+变量名 的详细列表

	public ModelCode() {
		src = "";
	}

	public ModelCode(String s) {
		if (s.split(";").length > SysParamCache.maxdiffval) {
			src = NAN;
		} else {
			src = s;
		}
	}

	/**
	 * 初始化编码列表变量（风险笔数|非风险笔数）
	 *
	 * @param code_list
	 * @param feature_val
	 * @param riskConfirm
	 */
	public ModelCode(List<Map<String, Object>> code_list, String feature_val, String riskConfirm) {
		boolean isRiskConfirm_y = "1".equals(riskConfirm);//确认风险
		boolean isRiskConfirm_n = "0".equals(riskConfirm);//确认非风险
		if (StringUtil.length(feature_val) == 0) {
			src = NAN;
			return;
		}
		if (code_list.size() > SysParamCache.maxdiffval) {
			src = NAN;
			return;
		}
		String feature_stat_val = "";
		// Each listed code gets one entry set to "0|0", except the one whose CODE_KEY equals
		// feature_val: it gets "1|0" when riskConfirm is "1" and "0|1" when it is "0". For codes
		// A,B with feature_val "B" and riskConfirm "1", the result is "A:0|0;B:1|0"; a feature_val
		// not in the list leaves every entry at "0|0".
		for (Map<String, Object> map : code_list) {
			String code = MapUtil.getString(map, "CODE_KEY");
			if (feature_val.equals(code)) {
				if (isRiskConfirm_y) feature_stat_val += ";" + feature_val + ":" + "1" + "|" + "0";
				else if (isRiskConfirm_n) feature_stat_val += ";" + feature_val + ":" + "0" + "|" + "1";
					else feature_stat_val += ";" + feature_val + ":" + "0" + "|" + "0";
			} else {
				feature_stat_val += ";" + code + ":" + "0" + "|" + "0";
			}
		}
		// Drops the ";" added before the first entry.
		feature_stat_val = feature_stat_val.substring(1, feature_stat_val.length());
		src = feature_stat_val;
	}

	/**
	 * 是否存在变量列表
	 *
	 * @return
	 */
	public boolean isNaN() {
		return src.equals(NAN);
	}

	/**
	 * 增加新的统计变量值 并汇总
	 *
	 * @param feature_val		变量名
	 * @param confirmrisk		风险或非风险
	 */
	public void append(String feature_val, String confirmrisk) {
		boolean isRiskConfirm_y = "1".equals(confirmrisk);
		boolean isRiskConfirm_n = "0".equals(confirmrisk);
		if (NAN.equals(src) || StringUtil.length(feature_val) == 0) {
			src = NAN;
			return;
		}
		String stat_feature_val = feature_val + ":" + (isRiskConfirm_y ? "1" : "0") + "|" + (isRiskConfirm_n ? "1" : "0");
		String stat_name;//变量名
		String stat_value1;
		String stat_value2;
		// An empty list takes the new entry as it is, with whole-number counts such as "A:1|0".
		if (StringUtil.length(src) == 0) {
			src = stat_feature_val;
			return;
		}
		stat_name = feature_val;
		stat_value1 = isRiskConfirm_y ? "1" : "0";
		stat_value2 = isRiskConfirm_n ? "1" : "0";
		String[] stat = src.split(";");
		boolean isExists = false;
		for (int i = 0; i < stat.length; i++) {
			String[] one_stat = stat[i].split(":");//分割（比如名  1|2）
			// Counts are re-added as doubles, so "A:1|0" plus value "A" with flag "0" becomes
			// "A:1.0|1.0"; break stops at the first matching name.
			if (stat_name.equals(one_stat[0])) {//存在变量名
				//比如：1|2 += 1
				one_stat[1] = (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[0]) + StringUtil.parseToDouble(stat_value1)) + "|" + (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[1]) + StringUtil.parseToDouble(stat_value2));
				stat[i] = one_stat[0] + ":" + one_stat[1];
				isExists = true;
				break;
			}
		}
		// The list is rejoined only when an entry changed; an unseen name is appended at the end,
		// so insertion order is kept.
		if (isExists) {
			String s = "";
			for (int i = 0; i < stat.length; i++) {
				if (StringUtil.length(s) == 0)
					s = stat[i];
				else s += ";" + stat[i];
			}
			src = s;
		} else {
			src += ";" + stat_feature_val;
		}

		// The limit is checked after the change, so a list with exactly maxdiffval entries still
		// takes an update to an existing name but turns to "NaN" on a new one.
		if (src.split(";").length > SysParamCache.maxdiffval) {
			src = NAN;
			return;
		}
	}

	/**
	 * 增加新的统计变量值 并汇总
	 *
	 * @param a_s		变量名:1|2
	 */
	public void append(String a_s) {
		// a_s must be "name:risk|norisk" or "NaN". It is merged the same way as a single value.
		if (NAN.equals(src) || NAN.equals(a_s) || StringUtil.length(a_s) == 0) {
			src = NAN;
			return;
		}
		if (StringUtil.length(src) == 0) {
			src = a_s;
			return;
		}
		String stat_name;//变量名
		String stat_value;
		// a_s must contain ":", and its counts must contain "|". Its counts are added to the entry
		// of the same name, so "A:1|0" merged with "A:2|3" gives "A:3.0|3.0".
		stat_name = a_s.split(":")[0];
		stat_value = a_s.split(":")[1];
		String[] stat = src.split(";");
		boolean isExists = false;
		for (int i = 0; i < stat.length; i++) {
			String[] one_stat = stat[i].split(":");
			if (stat_name.equals(one_stat[0])) {
				one_stat[1] = (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[0]) + StringUtil.parseToDouble(StringUtils.split(stat_value, "|")[0])) + "|" + (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[1]) + StringUtil.parseToDouble(StringUtils.split(stat_value, "|")[1]));
				stat[i] = one_stat[0] + ":" + one_stat[1];
				isExists = true;
				break;
			}
		}
		if (isExists) {
			String s = "";
			for (int i = 0; i < stat.length; i++) {
				if (StringUtil.length(s) == 0)
					s = stat[i];
				else s += ";" + stat[i];
			}
			src = s;
		} else {
			src += ";" + a_s;
		}
		if (src.split(";").length > SysParamCache.maxdiffval) {
			src = NAN;
			return;
		}
	}


	/**
	 * 客户认为风险的 交易笔数
	 *
	 * @param name
	 * @return
	 */
	public double riskNumber(String name) {
		// Returns the first count of the first entry called name, or 0 when the name is absent or
		// the list is NaN.
		if (isNaN()) return 0;
		String[] s0 = src.split(";");
		for (int i = 0; i < s0.length; i++) {
			if (s0[i].split(":")[0].equals(name)) {
				return StringUtil.parseToDouble(StringUtils.split(s0[i].split(":")[1], "|")[0]);
			}
		}
		return 0;
	}

	/**
	 * 客户认为非风险的 交易笔数
	 *
	 * @param name
	 * @return
	 */
	public double noRiskNumber(String name) {
		if (isNaN()) return 0;
		String[] s0 = src.split(";");
		for (int i = 0; i < s0.length; i++) {
			if (s0[i].split(":")[0].equals(name)) {
				return StringUtil.parseToDouble(StringUtils.split(s0[i].split(":")[1], "|")[1]);
			}
		}
		return 0;
	}

	@Override
	public String toString() {
		return this.src;
	}
}
