/*
 * Mutable holder for the outcome of an OTP check. It carries a valid flag plus a result, OTP type,
 * error message and use-OTP flag.
 */
package hmon.agent.filter.otp;

public class OtpValidationResult {

	/**
	 * Defaults to false, so a result whose flag was never set reads as invalid.
	 */
	private boolean validOtp;

	/**
	 * 로그인 결과
	 */
	private String result;

	/**
	 * OTP유형
	 */
	private String otpType;

	/**
	 * 에러메시지
	 */
	private String errorMessage;

	/**
	 * OTP 사용 여부
	 */
	private boolean useOtp = true;

	public String getResult()
	{
		return this.result;
	}

	public String getOtpType()
	{
		return this.otpType;
	}

	public String getErrorMessage()
	{
		return this.errorMessage;
	}

	public void setResult(String result)
	{
		this.result = result;
	}

	public void setOtpType(String otpType)
	{
		this.otpType = otpType;
	}

	public void setErrorMessage(String errorMessage)
	{
		this.errorMessage = errorMessage;
	}

	public boolean isUseOtp()
	{
		return this.useOtp;
	}

	public void setUseOtp(boolean useOtp)
	{
		this.useOtp = useOtp;
	}

	@Override
	public String toString()
	{
		// validOtp is left out, so the text shows only result, otpType, errorMessage and useOtp.
		return "OtpStatus [result=" + this.result + ", otpType=" + this.otpType
				+ ", errorMessage=" + this.errorMessage + ", useOtp=" + this.useOtp + "]";
	}

	public boolean isValidOtp() {
		return this.validOtp;
	}

	public void setValidOtp(boolean validOtp) {
		this.validOtp = validOtp;
	}
}
