/*
 * dtuResultUp2 answer: an overall result plus named checks, whose failed names appear in the
 * failure line.
 */
package com.syrafen.coldchainpad.model.po;

import java.util.List;

/**
 * 服务器 dtuResultUp2 返回的上报结果
 */
public class DtuResult {
    private boolean result;
    private List<CheckList> checkList;

    public boolean getResult() {
        return result;
    }

    public List<CheckList> getCheckList() {
        return checkList;
    }
}
