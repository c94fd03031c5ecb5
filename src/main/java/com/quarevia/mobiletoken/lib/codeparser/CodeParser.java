package com.quarevia.mobiletoken.lib.codeparser;

import android.text.TextUtils;

import com.quarevia.mobiletoken.bean.CommonActivatedCode;

public class CodeParser implements ICodeParser{
    /**
     * Volatile is required for the double-checked locking in getInstance, so no thread can see a
     * partly constructed instance.
     */
    private static volatile CodeParser instance;

    private CodeParser(){}

    public static CodeParser getInstance(){
        if (instance == null){
            synchronized (CodeParser.class){
                if (instance == null){
                    instance = new CodeParser();
                }
            }
        }

        return instance;
    }

    @Override
    public CommonActivatedCode parse(String code, String deviceId) throws IllegalArgumentException {
        // Null and empty codes are rejected here, before trim() could be called on them.
        if (TextUtils.isEmpty(code)){
            throw new IllegalArgumentException("The code is empty");
        }else if (code.trim().startsWith("otpauth://totp/")){
            return new StandardCodeParser().parse(code, deviceId);
        }else {
            return new DkeyCodeParser().parse(code, deviceId);
        }
    }

    @Override
    public CommonActivatedCode parse(String code) throws IllegalArgumentException {
        // Forwards an empty device id, which the delegates only store when the code forbids
        // syncing to other devices.
        return parse(code, "");
    }
}
