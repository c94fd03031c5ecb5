/*
 * Contract for turning an activation code string into a CommonActivatedCode, with bad input
 * reported as IllegalArgumentException.
 */
package com.quarevia.mobiletoken.lib.codeparser;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;

public interface ICodeParser {
    CommonActivatedCode parse(String code, String deviceId) throws IllegalArgumentException;

    /**
     * Every implementation shown forwards this form with an empty device id.
     */
    @Deprecated
    CommonActivatedCode parse(String code) throws IllegalArgumentException;
}
