/*
 * Gson-mapped Acuma message that frames itself for the port, and parses a received json body back
 * into a message with string params.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.bean;

import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.syrafen.coldchainpad.buzz.buzdelegate.parser.AcumaParser;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * Acuma 协议的一条消息 {"cmd":…,"msgId":…,"params":…,"keyValue":…}
 */
public class CommonData<T> extends SerialData {
    private String cmd;
    private int msgId;
    private T params;
    private Integer keyValue;

    public CommonData(String cmd, int msgId, T params) {
        this.cmd = cmd;
        this.msgId = msgId;
        this.params = params;
    }

    public String getCmd() {
        return cmd;
    }

    public T getParams() {
        return params;
    }

    public Integer getKeyValue() {
        return keyValue;
    }

    /**
     * 组包 "&lt;STX;LLLL;json;CCCC;ETX&gt;"，LLLL 为整包长度，CCCC 为 json 的异或校验，均为4位十六进制
     */
    public byte[] combineToBytes(Gson gson) {
        // Gson skips null fields, so a message without params or keyValue serializes as cmd and
        // msgId only, e.g. {"cmd":"ack","msgId":0}, which is 23 bytes.
        String json = gson.toJson(this);
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        // Masking to the low byte keeps the checksum between 0000 and 00FF.
        String checkSum = String.format("%04X", AcumaParser.xor(bytes, 0, bytes.length) & 0xFF);
        // The 20 is the fixed frame text, ten bytes before the json and ten after it, so that ack
        // frame is 23 + 20 = 43 = 002B; the length counts UTF-8 bytes, not chars.
        return String.format("<STX;%04X;%s;%s;ETX>", bytes.length + 20, json, checkSum).getBytes(StandardCharsets.UTF_8);
    }

    public static CommonData<HashMap<String, String>> getInstance(Gson gson, byte[] json) {
        return gson.fromJson(new String(json, StandardCharsets.UTF_8),
                new TypeToken<CommonData<HashMap<String, String>>>() {
                }.getType());
    }
}
