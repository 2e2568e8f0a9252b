/*
 * Builds one command at a time for the hardware. Each send method wraps a command name, the
 * current msgId and optional arguments in CommonData, stores the encoded bytes and increments
 * msgId, and parse hands those bytes out. Only the most recently built command is held.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.ISendable;
import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acuma 指令发送对象
 */
public class AcumaSender implements ISendable {
    private byte[] datas;
    /**
     * Starts at 0 and rises by one for each built command; resetMsgId returns it to 0.
     */
    private int msgId = 0;
    private Gson gson = new Gson();

    /**
     * 重置MsgId
     */
    public void resetMsgId() {
        msgId = 0;
    }

    /**
     * 设置发送连接信号
     */
    public AcumaSender sendConnectCmd() {
        Log.d("xxxx", "in connected cmd");
        // The ack command carries no arguments, so its payload is null.
        CommonData<String> data = new CommonData<>("ack", msgId, null);
        datas = data.combineToBytes(this.gson);
        Log.d("xxxx", new String(datas));
        msgId++;
        return this;
    }

    /**
     * 设置发送信息信号
     */
    public AcumaSender sendGetInfoCmd() {
        Log.d("xxxx", "in getinfo cmd");
        CommonData<String> data = new CommonData<>("info", msgId, null);
        datas = data.combineToBytes(this.gson);
        msgId++;
        return this;
    }

    /**
     * 设置发送信息查询信号
     */
    public AcumaSender sendQueryCmd() {
        Log.d("xxxx", "in query cmd");
        List<String> list = new ArrayList<>();
        list.add("GPO_Compressor");
        list.add("GPO_Fan");
        list.add("GPO_Dry");
        list.add("GPO_Beep");
        list.add("msisdn");
        CommonData<List<String>> data = new CommonData<>("query", msgId, list);
        datas = data.combineToBytes(this.gson);
        msgId++;
        return this;
    }

    /**
     * 设置参数
     */
    public AcumaSender sendSetMsisdnCmd(String msisdn) {
        Log.d("xxxx", "in set cmd");
        Map<String, String> map = new HashMap<>();
        map.put("msisdn", msisdn);
        // The number is sent as a single-entry map under the key "msisdn".
        CommonData<Map<String, String>> data = new CommonData<>("set", msgId, map);
        datas = data.combineToBytes(this.gson);
        msgId++;
        return this;
    }

    /**
     * 返回待发送的数据
     */
    @Override
    public byte[] parse() {
        // Null until a send method has run; calling parse again returns the same bytes without
        // building a new command.
        return datas;
    }
}
