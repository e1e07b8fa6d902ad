package com.calridex.agrisong.bean;

/**
 * 获取验证码结果返回
 */
public class CertNumResult {

	/**
	 * Held as a String, so compare it as text, not as a number.
	 */
	public String errno;// 错误码
	public String errmsg;// 错误信息

}
