/*
 * Keeps running statistics for one numeric feature as "max|min|sum|risk|norisk", seeded from a
 * single value and then grown by merging another record or by adding one more value with its
 * confirmation flag. An empty value, or a "NaN" record on either side, turns src into "NaN". That
 * marker stays, and every accessor then returns 0.
 */
package cn.com.cydanex.tms4.model.datatype;

import cn.com.cydanex.tms4.model.common.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 数值类目类,最大|最小|合计|风险笔数|非风险笔数
 *
 */
public class ModelNumber {
	private static final String NAN = "NaN";
	public String src;

	/**
	 * The string is taken as a ready five-field record; only emptiness is checked.
	 */
	public ModelNumber(String feature_val) {
		if (StringUtil.length(feature_val) == 0) src = NAN;
		else src = feature_val;
	}

	/**
	 * One value fills max, min and sum. For example, "5" with risk "1" gives "5|5|5|1|0", and a
	 * risk other than "1" or "0" gives "5|5|5|0|0".
	 */
	public ModelNumber(String feature_val, String risk) {
		boolean isRisk_y = "1".equals(risk);
		boolean isRisk_n = "0".equals(risk);
		if (StringUtil.length(feature_val) == 0)
			src = NAN;
		else if (isRisk_y)
			src = feature_val + "|" + feature_val + "|" + feature_val + "|" + "1" + "|" + "0";
		else if (isRisk_n)
			src = feature_val + "|" + feature_val + "|" + feature_val + "|" + "0" + "|" + "1";
		else
			src = feature_val + "|" + feature_val + "|" + feature_val + "|" + "0" + "|" + "0";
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
	 * 统计合并 汇总
	 *
	 * @param feature_val		最大|最小|合计|风险笔数|非风险笔数
	 */
	public void append(String feature_val) {
		// Merges two records: the larger max, the smaller min, and summed sum and counts. A "NaN"
		// record on either side makes the result "NaN".
		if (NAN.equals(src) || NAN.equals(feature_val)) {
			src = NAN;
			return;
		}
		String[] stat = StringUtils.split(src, "|");
		String[] a_stat = StringUtils.split(feature_val, "|");
		// Every field comes out as a double, so "5|2|7|1|0" merged with "9|3|12|0|1" gives
		// "9.0|2.0|19.0|1.0|1.0".
		src = ((StringUtil.parseToDouble(stat[0]) > StringUtil.parseToDouble(a_stat[0]) ? StringUtil.parseToDouble(stat[0]) : StringUtil.parseToDouble(a_stat[0])) + "|")//最大
				+ (StringUtil.parseToDouble(stat[1]) < StringUtil.parseToDouble(a_stat[1]) ? StringUtil.parseToDouble(stat[1]) : StringUtil.parseToDouble(a_stat[1])) + "|"//最小
				+ (StringUtil.parseToDouble(stat[2]) + StringUtil.parseToDouble(a_stat[2])) + "|"//合计
				+ (StringUtil.parseToDouble(stat[3]) + StringUtil.parseToDouble(a_stat[3])) + "|"//风险笔数
				+ (StringUtil.parseToDouble(stat[4]) + StringUtil.parseToDouble(a_stat[4]));//非风险笔数
	}

	/**
	 * 添加当前变量值，并汇总
	 *
	 * @param feature_val
	 * @param riskConfirm
	 */
	public void append(String feature_val, String riskConfirm) {
		boolean isRiskConfirm_y = "1".equals(riskConfirm);
		boolean isRiskConfirm_n = "0".equals(riskConfirm);
		if (NAN.equals(src) || NAN.equals(feature_val) || StringUtil.length(feature_val) == 0) {//如前后有一个不存在，则统计变量不存在
			src = NAN;
			return;
		}
		String[] stat = StringUtils.split(src, "|");
		// Max and min keep the stored text when the new value does not beat them, and ties also
		// keep the old text. So "5|5|5|1|0" plus value "3" with flag "0" gives "5|3|8.0|1|1".
		String s = "";
		//当前变量与现存最大值比较，大则替换，小则保存
		if (StringUtil.parseToDouble(feature_val) > StringUtil.parseToDouble(stat[0])) s = feature_val + "";
		else s = stat[0];
		//当前变量与现存最小值比较，小则替换，大则保存
		if (StringUtil.parseToDouble(feature_val) < StringUtil.parseToDouble(stat[1])) s += "|" + feature_val;
		else s += "|" + stat[1];

		s += "|" + (StringUtil.parseToDouble(feature_val) + StringUtil.parseToDouble(stat[2]));//合计和
		// The counts are parsed as longs and raised by one only for flag "1" or "0"; any other
		// flag changes only max, min and sum.
		long fs3 = StringUtil.parseToLong(stat[3]);
		if (isRiskConfirm_y) fs3++;//风险笔数
		long fs4 = StringUtil.parseToLong(stat[4]);
		if (isRiskConfirm_n) fs4++;//非风险笔数
		s += "|" + fs3 + "|" + fs4;
		src = s;
	}

	/**
	 * 最大值
	 *
	 * @return
	 */
	public double max() {
		if (isNaN()) return 0;
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[0]);
	}

	/**
	 * 最小值
	 *
	 * @return
	 */
	public double min() {
		if (isNaN()) return 0;
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[1]);
	}

	/**
	 * 合计
	 *
	 * @return
	 */
	public double sum() {
		if (isNaN()) return 0;
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[2]);
	}

	/**
	 * 风险笔数
	 *
	 * @return
	 */
	public double riskNumber() {
		if (isNaN()) return 0;
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[3]);
	}

	/**
	 * 非风险笔数
	 *
	 * @return
	 */
	public double noRiskNumber(String name) {
		if (isNaN()) return 0;
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[4]);
	}

	@Override
	public String toString() {
		return this.src;
	}
}
