/*
 * One named check of a dtuResultUp2 answer; in the tests, Gson reflection fills it.
 */
package com.syrafen.coldchainpad.model.po;

/**
 * 上报结果中的一项校验
 */
public class CheckList {
    private String name;
    private boolean checkResult;

    public String getName() {
        return name;
    }

    public boolean getCheckResult() {
        return checkResult;
    }
}
