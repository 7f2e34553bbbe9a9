package cn.com.cydanex.rapid.base.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Stand-in for the framework's data access object: only the members this project calls, handed on
 * to Spring JDBC. Rows come back as maps whose keys ignore case, so the upper-case column names of
 * the code find PostgreSQL's lower-case ones.
 */
public class SimpleDao {

	private final JdbcTemplate jdbcTemplate;

	private final NamedParameterJdbcTemplate namedTemplate;

	public SimpleDao(DataSource dataSource) {
		this.jdbcTemplate = new JdbcTemplate(dataSource);
		this.namedTemplate = new NamedParameterJdbcTemplate(jdbcTemplate);
	}

	public List<Map<String, Object>> queryForList(String sql, Object... args) {
		return jdbcTemplate.queryForList(sql, args);
	}

	/**
	 * One page of the rows of sql (with :NAMED parameters); pages are counted from 1.
	 */
	public Page<Map<String, Object>> pageQuery(String sql, Map<String, Object> params, int pageIndex, int pageSize, Order order) {
		Map<String, Object> args = new HashMap<String, Object>(params);
		args.put("PAGE_SIZE", pageSize);
		args.put("PAGE_OFFSET", (long) (pageIndex - 1) * pageSize);
		return new Page<Map<String, Object>>(namedTemplate.queryForList(sql + " LIMIT :PAGE_SIZE OFFSET :PAGE_OFFSET", args));
	}

	public int executeUpdate(String sql, Map<String, Object> params) {
		return namedTemplate.update(sql, params);
	}

	public List<Map<String, Object>> listAll(String table) {
		return jdbcTemplate.queryForList("SELECT * FROM " + table);
	}

	public int create(String table, Map<String, Object> row) {
		List<Object> args = new ArrayList<Object>();
		StringBuilder columns = new StringBuilder(), values = new StringBuilder();
		for (Map.Entry<String, Object> e : row.entrySet()) {
			columns.append(columns.length() == 0 ? "" : ",").append(e.getKey());
			values.append(values.length() == 0 ? "?" : ",?");
			args.add(e.getValue());
		}
		return jdbcTemplate.update("INSERT INTO " + table + " (" + columns + ") VALUES (" + values + ")", args.toArray());
	}

	public int update(String table, Map<String, Object> row, Map<String, Object> conds) {
		List<Object> args = new ArrayList<Object>();
		return jdbcTemplate.update("UPDATE " + table + " SET " + join(row, ",", args) + where(conds, args), args.toArray());
	}

	public int delete(String table, Map<String, Object> conds) {
		List<Object> args = new ArrayList<Object>();
		return jdbcTemplate.update("DELETE FROM " + table + where(conds, args), args.toArray());
	}

	private static String where(Map<String, Object> conds, List<Object> args) {
		return conds.isEmpty() ? "" : " WHERE " + join(conds, " AND ", args);
	}

	private static String join(Map<String, Object> map, String separator, List<Object> args) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Object> e : map.entrySet()) {
			sb.append(sb.length() == 0 ? "" : separator).append(e.getKey()).append("=?");
			args.add(e.getValue());
		}
		return sb.toString();
	}
}
