/*
 * Drives SerialDexDelegateImpl through openSerialPorts and checks what it writes back, its UI
 * lines, its status calls and its server calls. open binds a listener for each chosen position
 * before the delegate connects. send writes a frame, and reply reads one while running the looper.
 * handshake and toQuery chain these calls to bring position 1 to a known step. The net callback
 * answers from answers, giving netError when the stored answer is a Throwable.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The delegate as the pad joins it, through openSerialPorts; each port's module is played by a loopback socket.
 * Frames are written here with ' for ".
 */
@RunWith(RobolectricTestRunner.class)
public class SerialDexDelegateImplTest {
    private final Gson gson = new Gson();
    private final List<String> lines = new ArrayList<>();
    private final List<String> status = new ArrayList<>();
    private final List<String> calls = new ArrayList<>();
    private final Map<String, Object> answers = new HashMap<>();
    /**
     * One module socket per position 0 to 3, closed after each test; a null slot means that
     * position got no port.
     */
    private final Socket[] modules = new Socket[4];

    @After
    public void close() throws IOException {
        for (Socket module : modules) if (module != null) module.close();
    }

    /**
     * A null keyCount leaves KEY_COUNT out of the task map; ports that are not in positions stay
     * null and the delegate skips them.
     */
    private void open(String keyCount, int... positions) throws IOException {
        HashMap<String, String> params = new HashMap<>();
        params.put("TASK_ID", "T1");
        params.put("Gsm_Imei", "IMEI号");
        if (keyCount != null) params.put("KEY_COUNT", keyCount);
        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        delegate.init(params);
        delegate.setUiValueCallback((value, pos) -> lines.add(pos + ":" + value.first.first));
        delegate.setStatusCallback(new AbsSerialDexDelegate.IStatusCallback() {
            public void start(int pos) { status.add("start " + pos); }
            public void end(boolean success, int pos) { status.add("end " + success + " " + pos); }
        });
        delegate.setNetCallback((method, p, pos, listener) -> {
            // The TreeMap sorts the keys, so the recorded string has a fixed order, e.g.
            // simcardGetInfo2{imei=8612, imsi=4600, taskId=T1}.
            calls.add(method + new TreeMap<>(p));
            Object answer = answers.get(method);
            if (answer instanceof Throwable) listener.netError((Throwable) answer, pos);
            else listener.netSuccess(answer, pos);
        });
        ServerSocket[] servers = new ServerSocket[4];
        String[] ports = new String[4];
        for (int pos : positions) {
            // Port 0 lets the system pick a free port, and the backlog of 1 holds the delegate's
            // connection until the accept below, so openSerialPorts does not block before accept.
            servers[pos] = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            ports[pos] = String.valueOf(servers[pos].getLocalPort());
        }
        delegate.openSerialPorts(ports);
        for (int pos : positions) {
            modules[pos] = servers[pos].accept();
            // The five-second read timeout makes a missing frame fail the test with
            // SocketTimeoutException instead of hanging it.
            modules[pos].setSoTimeout(5000);
            servers[pos].close();
        }
    }

    private void send(int pos, String json) throws IOException {
        // Gson's lenient default reader accepts the single quotes, and combineToBytes writes the
        // json back with double quotes inside a full frame.
        modules[pos].getOutputStream().write(gson.fromJson(json, CommonData.class).combineToBytes(gson));
    }

    /** Runs the main looper, a tenth of a second of Android time at a step. */
    private void run(int tenths) throws InterruptedException {
        for (int i = 0; i < tenths; i++) {
            Thread.sleep(5);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** The json of the next frame that the pad writes to this position. */
    private String reply(int pos) throws Exception {
        DataInputStream in = new DataInputStream(modules[pos].getInputStream());
        // The wait can take up to 300 looper steps, so up to 30 s of Android time passes while
        // waiting, which also moves the delegate's delayed work forward.
        for (int i = 0; i < 300 && in.available() == 0; i++) run(1);
        byte[] head = new byte[10];
        in.readFully(head);
        // Bytes 5 to 8 of the ten-byte head hold the hex frame length; for a 43-byte ack, 0x2B −
        // 10 = 33 bytes remain.
        byte[] rest = new byte[Integer.parseInt(new String(head, 5, 4, StandardCharsets.UTF_8), 16) - 10];
        in.readFully(rest);
        // Dropping the last ten bytes removes ;CCCC;ETX> and leaves the json, whose quotes become
        // ' to match the expected strings.
        return new String(rest, 0, rest.length - 10, StandardCharsets.UTF_8).replace('"', '\'');
    }

    private void handshake(String keyCount) throws Exception {
        open(keyCount, 1);
        send(1, "{'cmd':'syn','msgId':0}");
        assertEquals("{'cmd':'ack','msgId':0}", reply(1));
        send(1, "{'cmd':'nak','msgId':1}");
    }

    /** Takes position 1 from syn to the pad's query; KEY_COUNT null means the four keys of the default. */
    private void toQuery(String keyCount) throws Exception {
        handshake(keyCount);
        if (keyCount == null) {
            // Keys go 4, 3, 2, 1; once they are all in, the pad asks for info.
            for (int key = 4; key >= 1; key--) send(1, "{'cmd':'report','msgId':1,'keyValue':" + key + "}");
        }
        assertEquals("{'cmd':'info','msgId':1}", reply(1));
        answers.put("simcardGetInfo2", gson.fromJson("{'msisdn':'1480'}", SimcardInfo.class));
        send(1, "{'cmd':'info','msgId':2,'params':{'Gsm_Imei':'8612','Gsm_Imsi':'4600','Mcu_VER':'1.2'}}");
        assertEquals("{'cmd':'set','msgId':2,'params':{'msisdn':'1480'}}", reply(1));
        send(1, "{'cmd':'set','msgId':3}");
        // The pad's msgIds count its own frames, 0 to 3 here, apart from the module's msgIds.
        assertEquals("{'cmd':'query','msgId':3,'params':['GPO_Compressor','GPO_Fan','GPO_Dry','GPO_Beep','msisdn']}", reply(1));
    }

    @Test
    public void moduleGoesFromSynToReported() throws Exception {
        toQuery(null);
        assertTrue(lines.containsAll(List.of("1:串口通信正常", "1:按键校验通过", "1:IMEI号:8612", "1:Mcu_VER:1.2")));
        assertEquals(List.of("simcardGetInfo2{imei=8612, imsi=4600, taskId=T1}"), calls);
        answers.put("dtuResultUp2", gson.fromJson("{'result':true,'checkList':[]}", DtuResult.class));
        send(1, "{'cmd':'query','msgId':4,'params':{'GPO_Fan':'1','msisdn':'1480'}}");
        run(5);
        // The report merges the query params, the info params and the task's TASK_ID, and adds MAC
        // from Gsm_Imei and VERSION from Mcu_VER. It carries the module's Gsm_Imei 8612 rather
        // than the task's value.
        assertEquals("dtuResultUp2{GPO_Fan=1, Gsm_Imei=8612, Gsm_Imsi=4600, MAC=8612, Mcu_VER=1.2, TASK_ID=T1, VERSION=1.2, msisdn=1480}",
                calls.get(1));
        assertTrue(lines.contains("1:上报成功"));
        assertEquals(List.of("start 1", "end true 1"), status);
    }

    @Test
    public void positionsRunApart() throws Exception {
        open("0", 0, 3);
        send(3, "{'cmd':'syn','msgId':0}");
        assertEquals("{'cmd':'ack','msgId':0}", reply(3));
        send(0, "{'cmd':'syn','msgId':0}");
        assertEquals("{'cmd':'ack','msgId':0}", reply(0));
        send(3, "{'cmd':'nak','msgId':1}");
        assertEquals("{'cmd':'info','msgId':1}", reply(3));
        // start comes on syn, in arrival order, while the serial-OK line comes only after nak, so
        // position 0, which got no nak, has no line.
        assertEquals(List.of("start 3", "start 0"), status);
        assertEquals(List.of("3:串口通信正常"), lines);
    }

    @Test
    public void keyCheckFailsAfterThirtySeconds() throws Exception {
        handshake("2");
        send(1, "{'cmd':'report','msgId':1,'keyValue':2}");
        // 295 steps are 29.5 s of looper time with no failure yet; ten more steps cross 30 s.
        run(295);
        assertFalse(lines.contains("1:按键校验失败"));
        run(10);
        assertTrue(lines.contains("1:按键校验失败"));
        assertFalse(lines.contains("1:按键校验通过"));
        // After the failed key check, the pad writes no info frame.
        assertEquals(0, modules[1].getInputStream().available());
    }

    @Test
    public void emptyImeiIsAskedOnceMore() throws Exception {
        handshake("0");
        reply(1);
        answers.put("simcardGetInfo2", new IOException("timeout"));
        send(1, "{'cmd':'info','msgId':2,'params':{'Gsm_Imei':''}}");
        // 4.5 s pass with nothing written and no server call: the first empty Gsm_Imei only makes
        // the pad ask for info again, and only later.
        run(45);
        assertEquals(0, modules[1].getInputStream().available());
        assertEquals("{'cmd':'info','msgId':2}", reply(1));
        assertTrue(calls.isEmpty());
        // A second empty Gsm_Imei no longer re-asks: the pad calls the server with an empty imei,
        // the stored IOException becomes netError, and nothing more is written.
        send(1, "{'cmd':'info','msgId':3,'params':{'Gsm_Imei':'','Gsm_Imsi':'4600'}}");
        run(60);
        assertEquals(0, modules[1].getInputStream().available());
        assertEquals(List.of("simcardGetInfo2{imei=, imsi=4600, taskId=T1}"), calls);
        assertTrue(lines.containsAll(List.of("1:Imei号为空，尝试再次获取信息", "1:再次尝试失败", "1:获取服务器sim卡信息失败")));
    }

    @Test
    public void failedReportsEndFalse() throws Exception {
        toQuery("0");
        answers.put("dtuResultUp2", gson.fromJson("{'result':false,'checkList':[{'name':'GPO_Fan','checkResult':false},"
                + "{'name':'msisdn','checkResult':true},{'name':'GPO_Dry','checkResult':false}]}", DtuResult.class));
        send(1, "{'cmd':'query','msgId':4,'params':{'GPO_Fan':'0'}}");
        run(5);
        // Each check whose checkResult is false is named in list order, followed by two spaces;
        // the passing msisdn is left out.
        assertTrue(lines.containsAll(List.of("1:上报失败", "1:失败原因:GPO_Fan  GPO_Dry  ")));
        answers.put("dtuResultUp2", new IOException("timeout"));
        send(1, "{'cmd':'query','msgId':5,'params':{'GPO_Fan':'0'}}");
        run(5);
        // A plain error appends its message after a space, while UnknownHostException gives the
        // network-fault line instead.
        assertTrue(lines.contains("1:上报失败 timeout"));
        answers.put("dtuResultUp2", new UnknownHostException("pad.server"));
        send(1, "{'cmd':'query','msgId':6,'params':{'GPO_Fan':'0'}}");
        run(5);
        assertTrue(lines.contains("1:上报失败,网络连接故障"));
        // Each query answer ends the run again, false every time, while start comes only once.
        assertEquals(List.of("start 1", "end false 1", "end false 1", "end false 1"), status);
    }
}
