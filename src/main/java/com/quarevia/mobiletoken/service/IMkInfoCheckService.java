/*
 * Contract for the flag that marks an MkInfo check as pending.
 */
package com.quarevia.mobiletoken.service;

public interface IMkInfoCheckService {
    boolean needCheck();

    boolean getNeedCheck();

    void setNeedCheck(boolean needCheck);
}
