/*
 * Checks the Acuma frame byte by byte. The first test covers AcumaSender's frames, with their
 * lengths, checksums and running msgId. The others cover AcumaParser taking frames out of a
 * ByteBuffer that the test fills with put and hands over without flip: through garbage, a split
 * frame, two frames at once, and corrupt hex fields.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AcumaFrameTest {

    private static String text(AcumaSender sender) {
        return new String(sender.parse(), StandardCharsets.UTF_8);
    }

    @Test
    public void senderBuildsFramesAndCountsMsgId() {
        AcumaSender sender = new AcumaSender();
        // The four calls take msgId 0 to 3, and resetMsgId goes back to 0. The ack json is 23
        // bytes and the info json 24, which gives the lengths 43 = 002B and 44 = 002C.
        assertEquals("<STX;002B;{\"cmd\":\"ack\",\"msgId\":0};004D;ETX>", text(sender.sendConnectCmd()));
        assertEquals("<STX;002C;{\"cmd\":\"info\",\"msgId\":1};002B;ETX>", text(sender.sendGetInfoCmd()));
        assertEquals("<STX;004D;{\"cmd\":\"set\",\"msgId\":2,\"params\":{\"msisdn\":\"14801234567\"}};0041;ETX>",
                text(sender.sendSetMsisdnCmd("14801234567")));
        assertEquals("<STX;0071;{\"cmd\":\"query\",\"msgId\":3,\"params\":[\"GPO_Compressor\",\"GPO_Fan\",\"GPO_Dry\",\"GPO_Beep\",\"msisdn\"]};0040;ETX>",
                text(sender.sendQueryCmd()));
        sender.resetMsgId();
        assertEquals("<STX;002B;{\"cmd\":\"ack\",\"msgId\":0};004D;ETX>", text(sender.sendConnectCmd()));
    }

    private static ByteBuffer buffer(byte[]... parts) {
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        for (byte[] part : parts) buffer.put(part);
        return buffer;
    }

    private static String cmd(SerialData data) {
        return ((CommonData<?>) data).getCmd();
    }

    @Test
    public void parserReadsSplitFrameAfterGarbage() {
        byte[] frame = new AcumaSender().sendSetMsisdnCmd("148").parse();
        AcumaParser parser = new AcumaParser();
        ByteBuffer buffer = buffer("x;ETX>".getBytes(StandardCharsets.UTF_8), Arrays.copyOf(frame, 30));
        // The leading x;ETX> has no frame start. The 30 bytes kept are the 10-byte head plus 20
        // bytes of the 49-byte json, so no whole frame is there yet and parse gives null.
        assertNull(parser.parse(buffer));
        buffer.put(frame, 30, frame.length - 30);
        List<SerialData> messages = parser.parse(buffer);
        assertEquals(1, messages.size());
        assertEquals("set", cmd(messages.get(0)));
        assertEquals("148", ((CommonData<HashMap<String, String>>) messages.get(0)).getParams().get("msisdn"));
        // Position 0 shows that the parser removed the garbage and the frame it used, leaving the
        // buffer empty for further writes.
        assertEquals(0, buffer.position());
    }

    @Test
    public void parserReadsEveryFrameInOneBuffer() {
        AcumaSender sender = new AcumaSender();
        List<SerialData> messages = new AcumaParser().parse(buffer(sender.sendConnectCmd().parse(), sender.sendGetInfoCmd().parse()));
        assertEquals(2, messages.size());
        assertEquals("ack", cmd(messages.get(0)));
        assertEquals("info", cmd(messages.get(1)));
    }

    @Test
    public void parserSkipsNoiseInLengthAndChecksum() {
        AcumaSender sender = new AcumaSender();
        byte[] badChecksum = sender.sendConnectCmd().parse();
        // The checksum's first digit sits 9 bytes from the end, just after the ;, and G is not a
        // hex digit.
        badChecksum[badChecksum.length - 9] = 'G';
        AcumaParser parser = new AcumaParser();
        // The first noise has a non-hex length, so two bad frames come before the one good info
        // frame.
        ByteBuffer buffer = buffer("<STX;00G0;".getBytes(StandardCharsets.UTF_8), badChecksum, sender.sendGetInfoCmd().parse());
        List<SerialData> messages = parser.parse(buffer);
        assertEquals(1, messages.size());
        assertEquals("info", cmd(messages.get(0)));
        assertEquals(0, buffer.position());
    }
}
