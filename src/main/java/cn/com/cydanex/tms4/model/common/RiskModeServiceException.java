/*
 * Service exception for the risk model package that passes its message and an optional cause
 * straight to BaseServiceException.
 */
package cn.com.cydanex.tms4.model.common;

import cn.com.cydanex.rapid.base.service.BaseServiceException;

public class RiskModeServiceException extends BaseServiceException {

	private static final long serialVersionUID = 1L;

	public RiskModeServiceException(String msg) {
		super(msg);
	}

	public RiskModeServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
