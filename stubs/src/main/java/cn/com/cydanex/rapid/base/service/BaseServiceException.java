package cn.com.cydanex.rapid.base.service;

/**
 * Stand-in for the framework's unchecked service exception.
 */
public class BaseServiceException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseServiceException(String msg) {
		super(msg);
	}

	public BaseServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
