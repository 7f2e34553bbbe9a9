/*
 * Empty marker interface for statistics functions in this package.
 */
package cn.com.cydanex.tms4.model.stat;

public interface ModelStatFunc {
}
