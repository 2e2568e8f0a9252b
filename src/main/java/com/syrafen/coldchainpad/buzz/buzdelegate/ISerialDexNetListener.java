/*
 * Receives the answer to one INetCallback request, tagged with the requesting position.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

/**
 * 服务器请求的回调，pos 为发起请求的串口位置
 */
public interface ISerialDexNetListener {

    void netSuccess(Object obj, Integer pos);

    void netError(Throwable throwable, Integer pos);
}
