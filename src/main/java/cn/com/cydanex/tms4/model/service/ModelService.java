package cn.com.cydanex.tms4.model.service;

import cn.com.cydanex.rapid.base.dao.Page;

import java.util.List;
import java.util.Map;

/**
 * Sampling calls queryTxnDataForSampling with type 0 for risk rows, 1 for no-risk rows and 2 for
 * strong-auth rows. max_rows is the target count and rows is that class's total.
 */
public interface ModelService {
	/**
	 * 从交易数据类型配置、特征、引用特征、统计等配置中结合模型训练建模所需字段、交易标识配置，组装成模型训练所需结构信息
	 * @param model_name 交易模型名称
	 */
	public Map<String, Object> buildTxnModel(String... model_name);

	/**
	 * 获取统计新数据
	 * 
	 * @param modelColumns
	 *            模型字段
	 * @param txnids
	 *            交易子配置
	 * @param timesfrom
	 *            开始时间
	 * @param timesto
	 *            结束时间
	 * @return
	 */
	public Page<Map<String, Object>> queryTxnDataForStat(String modelColumns, String txnids, long timesfrom, long timesto, int pageNo, int pageSize);

	/**
	 * 获取模型计算数据
	 * 
	 * @param modelColumns
	 *            模型字段
	 * @param txnids
	 *            交易子配置
	 * @param timesfrom
	 *            开始时间
	 * @param timesto
	 *            结束时间
	 * @return
	 */
	public Page<Map<String, Object>> queryTxnDataForCalculat(String modelColumns, String txnids, long timesfrom, long timesto, int pageNo, int pageSize);

	/**
	 * 数据抽样查询
	 * 
	 * @param modelColumns
	 *            模型字段
	 * @param txnids
	 *            交易子配置
	 * @param timesFrom
	 *            开始时间
	 * @param timesTo
	 *            结束时间
	 * @return
	 */
	public List<Map<String, Object>> queryTxnDataForSampling(String modelColumns, String txnids, long timesFrom, long timesTo, int max_rows, double rows, int type);

	/**
	 * 查询系统参数
	 * 
	 * @param sysParamModule
	 *            参数模块
	 * @return
	 */
	public List<Map<String, Object>> sysParamList(String sysParamModule);

	/**
	 * 获取最近的统计特征列表
	 * 
	 * @param modelId
	 *            模型主键
	 * @param traindate
	 *            模型训练开始时间
	 * @return
	 */
	public List<Map<String, Object>> lastFeatureStatList(String modelId, String traindate);

	/**
	 * 根据特征名获取特征
	 * 
	 * @param feature_list
	 * @param featureName
	 * @return
	 */
	Map<String, Object> queryFeatureByFeatureName(List<Map<String, Object>> feature_list, String featureName);

	void saveTmsModel(Map<String, Object> cur_risk_model, Map<String, Object> mTrain, Map<String, Object> db_oper);

	/**
	 * 更新模型状态
	 * 
	 * @param mTrain
	 * @param txn_model
	 * @param refreshInfo
	 */
	void createAuthInfo(Map<String, Object> mTrain, Map<String, Object> txn_model, String refreshInfo);

	/**
	 * 训练记录表
	 * 
	 * @param txn_model
	 */
	Map<String, Object> saveMTain(Map<String, Object> txn_model);

	/**
	 * 获取当前运行的模型
	 * 
	 * @return
	 */
	public Map<String, Object> curRiskModelTms();

	/**
	 * 获取临时表中当前运行的模型
	 * 
	 * @return
	 */
	public Map<String, Object> curRiskModelTmp();

	/**
	 * 判断是否存在模型
	 */
	public boolean isExistsRiskModel();

	/**
	 * 查询模型历史
	 * 
	 * @param modelID
	 * @return
	 */
	public Map<String, Object> queryRiskModelHis(String modelID);

	public Map<String, Object> queryRunningRiskModelHis(String modelID);

	/**
	 * 保存模型到临时表中
	 * 
	 * @param txn_model
	 * @param cur_risk_model
	 * @param mTrain
	 * @param fTrain
	 * @param relemeasure
	 * @return
	 */
	Map<String, Object> saveTmpModel(Map<String, Object> txn_model, Map<String, Object> cur_risk_model, Map<String, Object> mTrain, Map<String, Object> fTrain, Map<String, Object> relemeasure);


	/**
	 * AbstractModelService neither implements nor redeclares this method, so every concrete
	 * subclass must supply it.
	 */
	void saveModelToDB(Map<String, Object> txn_model, Map<String, Object> cur_risk_model, Map<String, Object> statResultMap, Map<String, Object> featureChooseResult, Map<String, Object> mTrain);
}
