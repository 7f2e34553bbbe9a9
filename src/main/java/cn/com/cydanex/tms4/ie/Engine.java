package cn.com.cydanex.tms4.ie;

import java.util.List;
import java.util.Map;

/**
 * Order of use: add attributes with the class last, add weighted rows, build, then classify or
 * validate. Before deserializeClassifier, the same attributes must be added.
 */
public interface Engine {

	/**
	 * 添加属性
	 * 
	 * @param name
	 * @param bool
	 */
	void addAttr(String name, boolean bool);

	/**
	 * 添加带权值的训练数据
	 * 
	 * @param datum
	 * @param score
	 * @throws Exception
	 */
	void addTransaction(Map<String, Object> datum, double score) throws Exception;

	/**
	 * 添加带权值的训练数据
	 * 
	 * @param data
	 * @param score
	 * @throws Exception
	 */
	public void addTransaction(List<Map<String, Object>> data, double score) throws Exception;

	/**
	 * 创建模型
	 * 
	 * @param options
	 * @throws Exception
	 */
	void buildClassifier(String options) throws Exception;

	/**
	 * 预测
	 * 
	 * @param data
	 * @return
	 * @throws Exception
	 */
	double[] classifyInstance(Map<String, Object> data) throws Exception;

	/**
	 * 验证模型
	 * 
	 * @throws Exception
	 */
	void validateClassifier() throws Exception;

	/**
	 * 获取F1值
	 * 
	 * @return
	 */
	public double getF1score();

	/**
	 * 分类F1值
	 * 
	 * @return
	 */
	public double[] getClassf1score();

	/**
	 * 算法模型序列化
	 * 
	 * @return
	 * @throws Exception
	 */
	public byte[] serializeClassifier() throws Exception;

	/**
	 * 反序列化算法模型
	 * 
	 * @param data
	 * @throws Exception
	 */
	public void deserializeClassifier(byte[] data) throws Exception;
}
