/*
 * Builds SQL pieces from the transaction configuration: a model's select column list, the chain of
 * TAB_NAME prefixes from the top level down, and a quoted IN-list. The level helpers depend on the
 * two-character step held in LEVEL_LEN.
 */
package cn.com.cydanex.tms4.model.common;

import cn.com.cydanex.tms4.model.StaticParameter;

import java.util.List;
import java.util.Map;

/**
 * 交易配置公共方法。交易配置的TAB_NAME按层级编码:每下一级在上级TAB_NAME后加两位,
 * 如 T0 -> T001 -> T00101
 */
public class TransCommon {

	/**
	 * 每级编码的长度
	 */
	private static final int LEVEL_LEN = 2;

	/**
	 * 模型查询的字段:模型的全部特征字段加上风险标识字段
	 */
	public static String modelColumns(Map<String, Object> model) {
		StringBuilder sb = new StringBuilder();
		List<Map<String, Object>> fd_list = MapUtil.getList(model, StaticParameter.TXNMODEL_FD_LIST);
		// A missing fd_list leaves only the three fixed columns.
		for (int i = 0; fd_list != null && i < fd_list.size(); i++) {
			sb.append(MapUtil.getString(fd_list.get(i), "FD_NAME")).append(",");
		}
		return sb.append("CONFIRMRISK,ISRISK,ISCORRECT").toString();
	}

	/**
	 * 从顶级到自身的各级TAB_NAME,如 T00101 返回 [T0, T001, T00101]
	 */
	public static String[] cutToIds(String tabName) {
		// Rounding up gives an odd trailing character its own last level; e.g. T00101 (length 6)
		// gives 3 levels, and a length-5 code also gives 3, the last being the whole code.
		int levels = (tabName.length() + LEVEL_LEN - 1) / LEVEL_LEN;
		String[] ids = new String[levels];
		for (int i = 0; i < levels; i++) {
			// Math.min stops the last prefix at the end of the code.
			ids[i] = tabName.substring(0, Math.min(tabName.length(), (i + 1) * LEVEL_LEN));
		}
		return ids;
	}

	/**
	 * 转换为SQL的IN条件列表,如 'T0','T001'
	 */
	public static String arr2str(String[] ids) {
		StringBuilder sb = new StringBuilder();
		for (String id : ids) {
			// The first id gets no leading comma; an empty array gives an empty string.
			sb.append(sb.length() == 0 ? "'" : ",'").append(id).append("'");
		}
		return sb.toString();
	}
}
