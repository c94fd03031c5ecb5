package com.quarevia.mobiletoken.service.codeparser;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;

/**
 * 激活码解析接口
 */
public interface ICodeParser {
	/**
	 * 解析激活码
	 */
	CommonActivatedCode parse(final String activationCode)
            throws IllegalArgumentException;
}
