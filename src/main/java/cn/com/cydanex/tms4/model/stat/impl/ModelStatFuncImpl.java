/*
 * Declares an implementation of ModelStatFunc that adds no members of its own.
 */
package cn.com.cydanex.tms4.model.stat.impl;

import cn.com.cydanex.tms4.model.stat.ModelStatFunc;

public class ModelStatFuncImpl implements ModelStatFunc {

}
