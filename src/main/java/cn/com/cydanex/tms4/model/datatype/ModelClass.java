/*
 * Keeps five pipe-separated transaction counters in one string, built from one transaction's flags
 * and then grown by merging another record or by folding in another transaction's flags. In order,
 * the slots count riskConfirm "1", risk "0", correct "1" or riskConfirm "0", correct "0", and the
 * total. The accessors split the string on every call and read one slot.
 */
package cn.com.cydanex.tms4.model.datatype;

import cn.com.cydanex.tms4.model.common.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 类目类（风险|非风险|非风险(客户认为非风险的也认为非风险)|非风险(风控抽查正常交互认为非风险)|总笔数）
 *
 */
public class ModelClass {
	public String src;// 统计+变量名 的详细 //如：4|3|4|1|8

	public ModelClass(String stat_val) {
		src = stat_val;
	}

	/**
	 * A slot is "1" only when its flag matches exactly; any other value, null included, gives "0",
	 * and the total always starts at "1". For example, risk "0", correct "1" and riskConfirm null
	 * give "0|1|1|0|1".
	 */
	public ModelClass(String risk, String correct, String riskConfirm) {
		boolean isRiskConfirm_y = "1".equals(riskConfirm);//确认风险
		boolean isRiskConfirm_n = "0".equals(riskConfirm);//确认非风险
		boolean isRisk_n = "0".equals(risk);//非风险交易
		boolean iscorrect_y = "1".equals(correct);//确认非风险
		boolean iscorrect_n = "0".equals(correct);//未确认
		src = (isRiskConfirm_y ? "1" : "0") + "|"//客户认为是风险
				+ (isRisk_n ? "1" : "0") + "|"//非风险交易
				+ ((iscorrect_y || isRiskConfirm_n) ? "1" : "0") + "|"//客户认为非风险//无响应也算非风险
				+ (iscorrect_n ? "1" : "0") + "|"//风控抽查正常交互认为非风险
				+ "1";//总交易次数
	}

	/**
	 * 统计合并 汇总
	 * @param feature_val
	 */
	public void append(String feature_val) {
		// Both strings need at least five slots. The sums are doubles, so "0|1|1|0|1" merged with
		// "1|0|0|1|1" gives "1.0|1.0|1.0|1.0|2.0".
		String[] stat = StringUtils.split(src, "|");
		String[] a_stat = StringUtils.split(feature_val, "|");
		src = (StringUtil.parseToDouble(stat[0]) + StringUtil.parseToDouble(a_stat[0])) + "|"//客户认为是风险
				+ (StringUtil.parseToDouble(stat[1]) + StringUtil.parseToDouble(a_stat[1])) + "|"//非风险交易
				+ (StringUtil.parseToDouble(stat[2]) + StringUtil.parseToDouble(a_stat[2])) + "|"//客户认为非风险
				+ (StringUtil.parseToDouble(stat[3]) + StringUtil.parseToDouble(a_stat[3])) + "|"//风控抽查正常交互认为非风险
				+ (StringUtil.parseToDouble(stat[4]) + StringUtil.parseToDouble(a_stat[4]));//总交易次数
	}

	public void append(String risk, String correct, String riskConfirm) {
		boolean isRiskConfirm_y = "1".equals(riskConfirm);//确认风险
		boolean isRiskConfirm_n = "0".equals(riskConfirm);//确认非风险
		boolean isRisk_n = "0".equals(risk);//非风险
		boolean iscorrect_y = "1".equals(correct);//确认
		boolean iscorrect_n = "0".equals(correct);//未确认
		// Each slot is parsed as a long and raised by one when its flag matches, then written back
		// as a whole number; the total always rises by one.
		String[] stat = StringUtils.split(src, "|");
		String s = "";
		long fs0 = StringUtil.parseToLong(stat[0]);
		if (isRiskConfirm_y) fs0++;
		long fs1 = StringUtil.parseToLong(stat[1]);
		if (isRisk_n) fs1++;
		long fs2 = StringUtil.parseToLong(stat[2]);
		// Slot 2 rises only once even when both conditions hold, so it counts transactions rather
		// than matches.
		if (iscorrect_y || isRiskConfirm_n) fs2++;//无响应也算非风险
		long fs3 = StringUtil.parseToLong(stat[3]);
		if (iscorrect_n) fs3++;
		long fs4 = StringUtil.parseToLong(stat[4]);
		fs4++;//总交易
		s = fs0 + "|" + fs1 + "|" + fs2 + "|" + fs3 + "|" + fs4;
		src = s;
	}

	/**
	 * 客户认为风险的交易笔数
	 *
	 * @return
	 */
	public double riskNum() {
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[0]);
	}
	/**
	 * 非风险交易笔数
	 *
	 * @return
	 */
	public double noRiskNum() {
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[1]);
	}
	/**
	 * 无响应|客户认为非风险 交易笔数
	 *
	 * @return
	 */
	public double correctOrConfirmNoRiskNum() {
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[2]);
	}
	/**
	 * 风控抽查正常交互认为非风险 交易笔数
	 *
	 * @return
	 */
	public double noCorrectNum() {
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[3]);
	}
	/**
	 * 总交易笔数
	 *
	 * @return
	 */
	public double transNumber() {
		return StringUtil.parseToDouble(StringUtils.split(src, "|")[4]);
	}

	@Override
	public String toString() {
		return src;
	}
}
