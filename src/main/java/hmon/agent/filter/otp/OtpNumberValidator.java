/*
 * Checks a user's OTP number by calling a remote validation stub, passing a fixed client id and
 * credentials held in fields.
 */
package hmon.agent.filter.otp;

import com.initech.motp.stub.cpobj.CPObjStub;
import com.initech.objcommon.ObjectException;

import hmon.agent.filter.config.Initializable;

import java.io.IOException;
import java.util.Map;

public class OtpNumberValidator implements Initializable {

	@Override
	public void init(Map<String, String> configDatas) {
	}

	private int cpId = 101;
	private String cpUser = "CP_USER_PLACEHOLDER";
	private String cpPassword = "CP_PASSWORD_PLACEHOLDER";

	private String serverIp = "203.0.113.10";
	private String serverPort = "8082";

	/**
	 * Field initializers run in declaration order, so the address fields are set before the stub
	 * is built at construction. init ignores the config, so the config cannot change the server
	 * address.
	 */
	private CPObjStub stub = new CPObjStub(serverIp, Integer.parseInt(serverPort));

	public boolean validate(String userId, String otpNumber) throws IOException, ObjectException {
		return stub.validateUser(cpId, userId, otpNumber, cpUser, cpPassword);
	}
}
