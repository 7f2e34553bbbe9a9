/*
 * Keeps per-value tallies as "value:risk|norisk" entries joined by ";". The list grows either by
 * one value with its confirmation flag or by one whole entry merged from elsewhere. An entry with
 * the same name has its counts summed, and a new name is appended. More than
 * SysParamCache.maxdiffval entries, or an empty value, turns src into "NaN", which stays.
 * correlSum gives each entry's total, and the two lookups return one count by name.
 */
package cn.com.cydanex.tms4.model.datatype;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.common.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * 字符串类目类 如 CODE2:1|0;CODE3:2|1
 *
 */
public class ModelString {
	private static final String NAN = "NaN";
	public String src;// 统计+变量名 的详细列表

	public ModelString() {
		src = "";
	}

	/**
	 * The size limit is applied to the raw string as given, without parsing its entries.
	 */
	public ModelString(String s) {
		if (s.split(";").length > SysParamCache.maxdiffval) {
			src = NAN;
		} else {
			src = s;
		}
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
	 * 添加当前变量值信息
	 * @param feature_val		变量值
	 * @param riskConfirm		确认风险或非风险
	 */
	public void append(String feature_val, String riskConfirm) {
		boolean isRiskConfirm_y = "1".equals(riskConfirm);//确认风险
		boolean isRiskConfirm_n = "0".equals(riskConfirm);//确认非风险
		if (NAN.equals(src) || StringUtil.length(feature_val) == 0) {//当前列表已无效或变量值不存在
			src = NAN;
			return;
		}
		String stat_feature_val = feature_val + ":" + (isRiskConfirm_y ? "1" : "0") + "|" + (isRiskConfirm_n ? "1" : "0");//如 CODE2:1|0
		String stat_name;//变量名
		String stat_value1;//风险笔数
		String stat_value2;//非风险笔数
		// The first value starts the list with whole-number counts such as "A:1|0"; later counts
		// under the same name become doubles.
		if (StringUtil.length(src) == 0) {//编码变量列表不存在
			src = stat_feature_val;
			return;
		}
		stat_name = feature_val;//变量名
		stat_value1 = isRiskConfirm_y ? "1" : "0";
		stat_value2 = isRiskConfirm_n ? "1" : "0";
		String[] stat = src.split(";");//每个变量的统计信息
		boolean isExists = false;//默认不存在
		for (int i = 0; i < stat.length; i++) {
			String[] one_stat = stat[i].split(":");//变量名:1|2
			// Stops at the first matching name. For example, "A:1|0;B:0|1" plus "B" with flag "1"
			// gives "A:1|0;B:1.0|1.0".
			if (stat_name.equals(one_stat[0])) {//变量存在
				one_stat[1] = (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[0]) + StringUtil.parseToDouble(stat_value1)) + "|" + (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[1]) + StringUtil.parseToDouble(stat_value2));
				stat[i] = one_stat[0] + ":" + one_stat[1];
				isExists = true;
				break;
			}
		}
		if (isExists) {//该变量存在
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

		// The limit is checked after the change, so a full list still accepts updates to existing
		// names but turns to "NaN" when a new name pushes it past the limit.
		if (src.split(";").length > SysParamCache.maxdiffval) {//超过最大值
			src = NAN;
			return;
		}
	}

	/**
	 * 添加当前变量值信息
	 *
	 * @param a_s				变量值:1|2
	 */
	public void append(String a_s) {
		if (NAN.equals(src) || StringUtil.length(a_s) == 0 || NAN.equals(a_s)) {//当前列表已无效
			src = NAN;
			return;
		}
		if (StringUtil.length(src) == 0) {//当前变量列表不存在
			src = a_s;
			return;
		}
		String stat_name;//变量名
		String stat_value;//变量值1|2
		stat_name = a_s.split(":")[0];
		// a_s must contain ":", and its counts must contain "|". It is merged by name the same way
		// as a single value, with both counts added.
		stat_value = a_s.split(":")[1];
		String[] stat = src.split(";");
		boolean isExists = false;//默认变量不存在
		for (int i = 0; i < stat.length; i++) {
			String[] one_stat = stat[i].split(":");//状态和统计次数[1*2]
			if (stat_name.equals(one_stat[0])) {//变量存在
				one_stat[1] = (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[0]) + StringUtil.parseToDouble(StringUtils.split(stat_value, "|")[0])) + "|" + (StringUtil.parseToDouble(StringUtils.split(one_stat[1], "|")[1]) + StringUtil.parseToDouble(StringUtils.split(stat_value, "|")[1]));
				stat[i] = one_stat[0] + ":" + one_stat[1];
				isExists = true;
				break;
			}
		}
		if (isExists) {//存在时，继续添加，修改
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
	 * 关联变量统计
	 *
	 * @return
	 */
	public List<String[]> correlSum() {
		// Every entry must hold a name and a count pair. The two counts are summed, so "A:1|2"
		// yields {"A", "3.0"}, and the results keep list order.
		List<String[]> r = new ArrayList<String[]>();
		String[] s0 = this.src.split(";");
		for (int i = 0; i < s0.length; i++) {
			r.add(new String[]{s0[i].split(":")[0], (StringUtil.parseToDouble(StringUtils.split(s0[i].split(":")[1], "|")[0]) + StringUtil.parseToDouble(StringUtils.split(s0[i].split(":")[1], "|")[1])) + ""});

		}
		return r;
	}

	/**
	 * 风险交易的 交易笔数
	 *
	 * @param name
	 * @return
	 */
	public double riskNumber(String name) {
		// Returns 0 both for a NaN list and for a name that is not present, so callers cannot tell
		// the two cases apart.
		if (isNaN()) return 0;
		String[] s0 = this.src.split(";");
		for (int i = 0; i < s0.length; i++) {
			if (s0[i].split(":")[0].equals(name)) {
				return StringUtil.parseToDouble(StringUtils.split(s0[i].split(":")[1], "|")[0]);
			}
		}
		return 0;
	}

	/**
	 * 非风险交易的 交易笔数
	 *
	 * @param name
	 * @return
	 */
	public double noRiskNumber(String name) {
		if (isNaN()) return 0;
		String[] s0 = this.src.split(";");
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
