package cn.com.cydanex.tms4.model.cache;

/**
 * <pre>
 * 缓存数据刷新类型:考虑到有可能同一个缓存可能同时存在多个ENG服务器上,
 * 这里定义缓存刷新接口
 * </pre>
 * 
 */
public interface CacheRefresh{
	
	/**
	 * Called once per data name, since the same cache may live on several ENG servers.
	 */
	public String refresh(String m_dataName);
	
}
