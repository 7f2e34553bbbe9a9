/*
 * Implements ModelStatFunc with a Spring-injected SysParamCache field and an encodeStat method
 * that takes a JdbcTemplate and four strings.
 */
package cn.com.cydanex.tms4.model.stat.impl;

import cn.com.cydanex.tms4.model.cache.SysParamCache;
import cn.com.cydanex.tms4.model.stat.ModelStatFunc;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;

public class ModelStringStatFuncImpl implements ModelStatFunc {
	@Autowired
	private  SysParamCache sysParam;

	public String encodeStat(JdbcTemplate jdbcTemplate, String feature_stat_val, String feature_val, String confirmrisk,
			String isrisk) {

		// No argument is read, so encodeStat returns an empty string and never null, whatever it
		// is passed.
		String res = "";
		return res;
	}

}
