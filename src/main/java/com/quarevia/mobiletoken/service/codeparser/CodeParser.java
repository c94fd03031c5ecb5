/*
 * Entry point for activation codes: a lazily created singleton rejects empty input, sends otpauth
 * TOTP URIs to StandardCodeParser and everything else to DkeyCodeParser.
 */
package com.quarevia.mobiletoken.service.codeparser;

import android.text.TextUtils;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;

/**
 * 激活码解析器
 *
 */
public class CodeParser implements ICodeParser {
	private volatile static CodeParser instance;
	
	private CodeParser() {
	}

	public static CodeParser getInstance() {
		// Double-checked locking: the field is volatile, so no thread sees a partly built
		// instance.
		if (instance == null) {
			synchronized (CodeParser.class) {
				if (instance == null) {
					instance = new CodeParser();
				}
			}
		}
		return instance;
	}

	public CommonActivatedCode parse(String activationCode)
			throws IllegalArgumentException {
		if (TextUtils.isEmpty(activationCode)) {
			throw new IllegalArgumentException("The code is empty");
		}
		//Standard code
		if(activationCode.trim().startsWith("otpauth://" + "totp" + "/"))
		{
			return new StandardCodeParser().parse(activationCode);
		}
		else
		{
			return new DkeyCodeParser().parse(activationCode);
		}
	}
}
