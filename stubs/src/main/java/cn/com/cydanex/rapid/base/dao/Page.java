package cn.com.cydanex.rapid.base.dao;

import java.util.List;

/**
 * Stand-in for the framework's query page: the rows of one page.
 */
public class Page<T> {

	private final List<T> list;

	public Page(List<T> list) {
		this.list = list;
	}

	public List<T> getList() {
		return list;
	}
}
