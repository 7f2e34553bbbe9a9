/*
 * Supplies the two hooks of AbstractCacheRefresh for the risk model cache: getIpList lists the
 * servers of type "1" through the TMS.SERVER.LIST statement, and againNum gives a retry count of
 * 3.
 */
package cn.com.cydanex.tms4.model.cache;

import cn.com.cydanex.rapid.base.dao.SimpleDao;
import cn.com.cydanex.rapid.base.dao.SqlMap;
import cn.com.cydanex.tms4.model.common.MapUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <pre>
 * 风险模型缓存刷新实现类,定义了取服务器IP地址的方案,以及取不到值时重跑次数
 * </pre>
 * 
 */
@Service("riskModelRefresh")
public class RiskModelRefresh extends AbstractCacheRefresh {

	@Autowired
	private SqlMap ieSqlMap;

	@Autowired
	private SimpleDao tmsSimpleDao;

	public List<Map<String, Object>> listServer(Map<String, String> conds) {
		// 获取主机类型参数
		String servType = MapUtil.getString(conds, "SERVTYPE");
		// The statement text is looked up by key in ieSqlMap and run with the SERVTYPE value as
		// its only positional parameter.
		String sql = this.ieSqlMap.getSql("TMS.SERVER.LIST");
		return this.tmsSimpleDao.queryForList(sql, new Object[] { servType });
	}

	@Override
	protected List<Map<String, Object>> getIpList() {
		Map<String, String> conds = new HashMap<String, String>();
		conds.put("SERVTYPE", "1");// 风险模型取ENG
		return this.listServer(conds);
	}

	@Override
	protected int againNum() {
		return 3;// 重新访问次数
	}

}
