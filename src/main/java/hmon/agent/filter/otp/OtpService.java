/*
 * Contract for an initializable service that checks an OTP number for an authenticated user, given
 * the current HTTP request.
 */
package hmon.agent.filter.otp;

import hmon.agent.filter.config.Initializable;
import hmon.agent.filter.login.auth.AuthInfo;

import javax.servlet.http.HttpServletRequest;

public interface OtpService extends Initializable {
	public OtpValidationResult verifyOtp(HttpServletRequest req, AuthInfo authInfo, String otpNumber);
}
