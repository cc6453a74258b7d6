package com.initech.objcommon;

/**
 * Stand-in (stubs/) for the mOTP client's exception; see README. Not part of the packaged jar.
 */
public class ObjectException extends Exception {
	private static final long serialVersionUID = 1L;
}
