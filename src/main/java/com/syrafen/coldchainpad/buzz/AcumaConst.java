package com.syrafen.coldchainpad.buzz;

/**
 * 项目的一些全局静态常量
 */
public class AcumaConst {

    /**
     * 采用4个设备同时做
     */
    public static final int SERIAL_COUNT = 4;
}
