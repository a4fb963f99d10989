package org.evdevia.util.aop;

/** Stand-in: an unchecked failure of a data access object. */
public class DAOException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DAOException(String message) {
		super(message);
	}

	public DAOException(String message, Throwable cause) {
		super(message, cause);
	}
}
