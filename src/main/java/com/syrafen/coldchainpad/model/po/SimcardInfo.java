package com.syrafen.coldchainpad.model.po;

/**
 * 服务器 simcardGetInfo2 返回的 sim 卡信息
 */
public class SimcardInfo {
    /**
     * This is null when the answer has no msisdn field.
     */
    private String msisdn;

    public String getMsisdn() {
        return msisdn;
    }
}
