/*
 * Fetches the next value of a named database sequence. The SQL text comes from the injected SqlMap
 * under "TMS.COMMON.SEQUENCEID"; its first ${SEQUENCENAME} placeholder is replaced by the sequence
 * name. The query then runs through the SimpleDao passed in by the caller.
 */
package cn.com.cydanex.tms4.model.common;

import cn.com.cydanex.rapid.base.dao.SimpleDao;
import cn.com.cydanex.rapid.base.dao.SqlMap;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 获取数据库序列组件
 */
@Component("ieSequenceService")
public class SequenceService {

	@Autowired
	private SqlMap ieSqlMap;

	/**
	 * 获取数据库序列
	 * 
	 * @param simpleDao
	 *            orm框架，用于执行查询
	 * @param seqName
	 *            序列名称
	 * @return 序列下一个值
	 */
	public long getSequenceId(SimpleDao simpleDao, String seqName) {
		// SQL模板中的${SEQUENCENAME}替换为序列名称
		String seqNext = ieSqlMap.getSql("TMS.COMMON.SEQUENCEID");
		if(!StringUtil.isEmpty(seqNext)){
			seqNext = seqNext.replaceFirst("\\$\\{SEQUENCENAME\\}", seqName);
		}
		// The first row's SEQUENCEID column is read; an empty result list makes get(0) throw.
		List<Map<String, Object>> seq = simpleDao.queryForList(seqNext);
		return StringUtil.parseToLong(String.valueOf(seq.get(0).get("SEQUENCEID")));
	}
	
	/**
	 * 获取数据库序列
	 * 
	 * @param simpleDao
	 *            orm框架，用于执行查询
	 * @param seqName
	 *            序列名称
	 * @return 序列下一个值
	 */
	public String getSequenceIdToString(SimpleDao simpleDao, String seqName) {
		// Same lookup as getSequenceId, with the number converted to its decimal text.
		return String.valueOf(getSequenceId(simpleDao,seqName));
	}
}
