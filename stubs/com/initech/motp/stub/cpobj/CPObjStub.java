package com.initech.motp.stub.cpobj;

import com.initech.objcommon.ObjectException;

import java.io.IOException;

/**
 * Stand-in (stubs/) for the mOTP client; see README. Not part of the packaged jar.
 * It opens no connection: the valid number for a user is given by the system property
 * "motp.stub.number.&lt;userId&gt;", and every other number is refused.
 */
public class CPObjStub {
	public static final String NUMBER_PROPERTY_PREFIX = "motp.stub.number.";

	public CPObjStub(String ip, int port) {
	}

	public boolean validateUser(int cpId, String userId, String otpNumber, String cpUser, String cpPassword) throws IOException, ObjectException {
		String validNumber = System.getProperty(NUMBER_PROPERTY_PREFIX + userId);
		return validNumber != null && validNumber.equals(otpNumber);
	}
}
