/*
 * Shared constants for the model package: the keys under which model maps hold their lists,
 * relation map and engine, a time pattern and separator strings. TYPE_SRC groups field types into
 * three categories: string, code and number.
 */
package cn.com.cydanex.tms4.model;

import java.util.HashMap;
import java.util.Map;

/**
 * 模型相关常量
 */
public class StaticParameter{

	//引擎表数据参数
    public static final Map<String, String> TYPE_SRC;
    static
    {
        // The types acc, datetime, devid, userid and ip fall under string, code stays code, and
        // double, long and money become number.
        TYPE_SRC = new HashMap<>();
        TYPE_SRC.put("string", "string");
        TYPE_SRC.put("acc", "string");
        TYPE_SRC.put("datetime", "string");
        TYPE_SRC.put("devid", "string");
        TYPE_SRC.put("userid", "string");
        TYPE_SRC.put("ip", "string");
        TYPE_SRC.put("code", "code");

        TYPE_SRC.put("double", "number");
        TYPE_SRC.put("long", "number");
        TYPE_SRC.put("money", "number");                      
    }
    
    public static final String MODELCOLUMNS="${MODELCOLUMNS}";
    
    //模型开始时间模式
    public static final String MODEL_STARTTIME_PATTERN="yyyyMMddHHmmss";
    
    /**
     * The key for the feature list in a transaction model, checked by RiskModelService before
     * training.
     */
    public static final String TXNMODEL_FD_LIST="fd_list";
    
    public static final String TXNMODEL_CODE_LIST="code_list";
    
    public static final String TXNMODEL_TXN_LIST="txn_list";

    /**
     * 模型关系的特征列表
     */
    public static final String RISKMODEL_FEATURE_LIST="f_list";
    /**
     * 模型计算特征列表
     */
    public static final String RISKMODEL_RELATION_MAPS="r_maps";
    /**
     * 模型计算精度
     */
    public static final String RISKMODEL_PRECISION_LIST="p_list";
    /**
     * 模型引擎
     */
    public static final String RISKMODEL_ENGINE="engine";
    
    /**
     * 分号
     */
    public static final String split_semicolon=";";
    /**
     * 冒号
     */
    public static final String split_colon=":";
    /**
     * 管道符号
     */
    public static final String cut_hyphen="|";
    /**
     * 连接符
     */
    public static final String split_hyphen="|";
}
