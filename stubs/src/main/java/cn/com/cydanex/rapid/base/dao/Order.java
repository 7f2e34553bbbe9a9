package cn.com.cydanex.rapid.base.dao;

/**
 * Stand-in for the framework's sort order of a page query. The project only passes an empty one,
 * which leaves the order to the query itself.
 */
public class Order {
}
