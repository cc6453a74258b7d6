/*
 * Decides whether a login needs an OTP and, if so, checks it. init builds the number validator and
 * the login service from class names in the config, so it must run before verifyOtp. verifyOtp
 * first asks isNeedToOtpCheck and returns a valid result when no check is needed. Otherwise it
 * rejects a missing number and passes the rest to the validator, turning a false answer or any
 * exception into an invalid result with an error message.
 */
package hmon.agent.filter.otp;

import hmon.agent.filter.login.LoginService;
import hmon.agent.filter.login.auth.AuthInfo;
import hmon.agent.filter.util.ClassUtil;
import hmon.agent.filter.util.WebUtils;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncidentOtpService implements OtpService {
	private Logger logger = LoggerFactory.getLogger(getClass());

	private OtpNumberValidator otpNumberValidator;
	private LoginService loginService;

	@Override
	public void init(Map<String, String> configDatas) {
		this.otpNumberValidator = (OtpNumberValidator) ClassUtil.createInstanceAndInit("hmon.sso.otpValidatorClassName", configDatas);
		this.loginService = (LoginService) ClassUtil.createInstanceAndInit("hmon.sso.loginServiceClassName", configDatas);
	}

	@Override
	public OtpValidationResult verifyOtp(HttpServletRequest req, AuthInfo authInfo, String otpNumber) {
		// An exempt user gets a valid result even when the number is null or blank.
		if (!isNeedToOtpCheck(req, authInfo)) {
			OtpValidationResult validationResult = new OtpValidationResult();
			validationResult.setValidOtp(true);
			return validationResult;
		}

		// Whitespace-only input such as "   " counts as not entered and falls through to the
		// not-entered result at the end.
		if ((otpNumber != null) && !otpNumber.trim().equals("")) {
			try {
				if (otpNumberValidator.validate(authInfo.getId(), otpNumber)) {
					OtpValidationResult validationResult = new OtpValidationResult();
					validationResult.setValidOtp(true);
					return validationResult;
				}

				OtpValidationResult validationResult = new OtpValidationResult();
				validationResult.setValidOtp(false);
				validationResult.setErrorMessage("유효하지 않은 OTP 번호입니다.");
				return validationResult;
			} catch (Exception e) {
				this.logger.error(e.getMessage(), e);
				OtpValidationResult validationResult = new OtpValidationResult();
				validationResult.setValidOtp(false);
				validationResult.setErrorMessage("OTP 번호 검증 도중 에러가 발생했습니다.");
				return validationResult;
			}
		}

		OtpValidationResult validationResult = new OtpValidationResult();
		validationResult.setValidOtp(false);
		validationResult.setErrorMessage("OTP 번호가 입력되지 않았습니다.");
		return validationResult;
	}

	private boolean isNeedToOtpCheck(HttpServletRequest req, AuthInfo authInfo) {
		// A client IP on the producing line is exempt for every user. Any other IP defers to the
		// login service's per-user OTP flag.
		if (!this.loginService.isInProducingLineIP(WebUtils.getClientIP(req))) {
			return this.loginService.isOtpUser(authInfo.getId());
		}

		return false;
	}

}
