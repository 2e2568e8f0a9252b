/*
 * Finds framed packets in bytes read from the hardware and turns each complete one into a
 * SerialData. parse flips a buffer given in write mode and skips one byte at a time past anything
 * that is not a valid header. It stops on a partial packet and compacts the buffer so leftover
 * bytes wait for the next call, and each payload goes through parseBuzData.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import android.util.Log;

import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.pojo.SerialData;
import com.google.gson.Gson;
import com.orhanobut.logger.Logger;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * 为Acuma 硬件定制的解析流对象<br>
 * 每一个解析出来的数据就是一个被"&lt;STX;...;ETX&gt;"包裹的数据
 */
public class AcumaParser implements IParser {
    private Gson gson = new Gson();

    public AcumaParser() {
        Log.d("yyyy", "in acuma creator");
    }

    /**
     * Returns null when no packet completed; the buffer is left in write mode holding only
     * unparsed bytes.
     */
    @Override
    public List<SerialData> parse(ByteBuffer buffer) {
        List<SerialData> serialDatas = null;
        buffer.flip();
        while (buffer.hasRemaining() && buffer.remaining() >= 5) {
            // When these bytes are not a header, drop one byte and retry, so a header that starts
            // later is still found.
            if (buffer.get(0) != 0x3c || buffer.get(1) != 0x53
                    || buffer.get(2) != 0x54 || buffer.get(3) != 0x58
                    || buffer.get(4) != 0x3b) {
                buffer.get();
                buffer.compact();
                buffer.flip();
                continue;
            }
            if (buffer.remaining() < 10) {// 协议头"<STX;" + 4位长度 + ";"共10字节
                break;
            }
            if (buffer.get(9) != 0x3b) {
                buffer.get();
                buffer.compact();
                buffer.flip();
                continue;
            }
            if (buffer.remaining() < 9) {
                break;
            }
            // 4位十六进制字符表示的整包长度
            int length;
            try {
                // Four ASCII hex digits weighted by powers of 16: "002A" gives 2*16+10 = 42.
                length = Integer.parseInt(String.valueOf((char) buffer.get(5)), 16)
                        * 16 * 16 * 16
                        + Integer.parseInt(String.valueOf((char) buffer.get(6)), 16)
                        * 16 * 16
                        + Integer.parseInt(String.valueOf((char) buffer.get(7)), 16)
                        * 16 + Integer.parseInt(String.valueOf((char) buffer.get(8)), 16);
            } catch (NumberFormatException e) {// 长度不是十六进制字符，按无效长度跳过
                length = 0;
            }
            // The frame itself takes 20 bytes, so a length of 42 leaves 22 payload bytes; shorter
            // lengths mark a false header.
            if (length < 20) {// 整包长度至少包含包头包尾共20字节
                buffer.get();
                buffer.compact();
                buffer.flip();
                continue;
            }
            // For an incomplete packet the header stays in place and is parsed again after more
            // bytes arrive.
            if (buffer.remaining() < length) {
                break;
            }
            // Skips the 10 header bytes; after the payload one more byte is dropped before the
            // checksum.
            buffer.getLong();
            buffer.getShort();
            // 去掉包头包尾后的数据长度
            int realLen = length - 20;
            byte[] datas = new byte[realLen];
            buffer.get(datas);
            buffer.get();
            // Compacting drops what was read, so the frame tail starts at index 0 after the flip.
            buffer.compact();

            buffer.flip();
            int rawCheckSum;
            try {
                rawCheckSum = Integer.parseInt(String.valueOf((char) buffer.get()), 16)
                        * 16 * 16 * 16
                        + Integer.parseInt(String.valueOf((char) buffer.get()), 16)
                        * 16 * 16
                        + Integer.parseInt(String.valueOf((char) buffer.get()), 16)
                        * 16
                        + Integer.parseInt(String.valueOf((char) buffer.get()), 16);
            } catch (NumberFormatException e) {// 校验和不是十六进制字符，丢弃此包
                buffer.compact();
                buffer.flip();
                continue;
            }
            // 跳过‘；’
            buffer.get();

            // A packet without the closing trailer is discarded, since its bytes are already
            // consumed.
            if (buffer.get() == 0x45 && buffer.get() == 0x54 && buffer.get() == 0x58 && buffer.get() == 0x3E) {
                if (serialDatas == null) {
                    serialDatas = new ArrayList<>();
                }
                SerialData serialData = parseBuzData(datas);
                serialDatas.add(serialData);
            }
            buffer.compact();
            buffer.flip();
        }
        buffer.compact();
        return serialDatas;
    }

    /**
     * Falls back to the raw bytes when CommonData.getInstance throws, so one bad payload does not
     * stop parse.
     */
    private SerialData parseBuzData(byte[] rawDatas) {
        Logger.d(new String(rawDatas));
        SerialData data = null;
        try {
            data = CommonData.getInstance(gson, rawDatas);
        } catch (Exception e) {
            e.printStackTrace();
            data = new SerialData(rawDatas);
        }
        return data;
    }

    /**
     * XORs the bytes from index offset up to, but not including, index len.
     */
    public static byte xor(byte[] b, int offset, int len) {
        byte checkSum = 0;
        for (int i = offset; i < len; i++) {
            checkSum = (byte) (b[i] ^ checkSum);
        }
        return checkSum;
    }
}
