/*
 * Runs a module test on each serial position. The pad hands in the task map with init and sets the
 * UI, status and net callbacks, then calls openSerialPorts. That call gives each non-null port
 * among the first SERIAL_COUNT its own sender and its own SerialConnectionManager. Each incoming
 * message reaches the subclass's parse together with its position, manager and sender, and the
 * subclass reports through the shared callbacks, each call tagged with that position.
 */
package com.syrafen.coldchainpad.buzz.buzdelegate;

import android.util.Pair;

import com.bugull.okserial.SerialConnectionManager;
import com.bugull.okstream.iocore.IParser;
import com.bugull.okstream.iocore.ISendable;
import com.bugull.okstream.pojo.SerialData;
import com.syrafen.coldchainpad.buzz.AcumaConst;

import java.io.IOException;
import java.util.HashMap;

/**
 * 由 pad 加载的串口测试代理：pad 传入任务参数、三个回调和串口，每个串口位置的模块由代理自行测试
 */
public abstract class AbsSerialDexDelegate {

    /**
     * 界面信息回调，value 为 ((文本, 等级 0 失败 / 1 成功 / 2 进行中), "")
     */
    public interface IUiValueCallback {
        void delieveUiValue(Pair<Pair<String, Integer>, String> value, int pos);
    }

    /**
     * 测试开始和结束回调
     */
    public interface IStatusCallback {
        void start(int pos);

        void end(boolean success, int pos);
    }

    /**
     * 服务器请求回调，由 pad 请求 method 并把结果交给 listener
     */
    public interface INetCallback {
        void net(String method, HashMap<String, String> params, int pos, ISerialDexNetListener listener);
    }

    /**
     * Task map from init, kept by reference rather than copied; the tests put TASK_ID and
     * KEY_COUNT here.
     */
    protected HashMap<String, String> params;

    protected final SerialConnectionManager[] managers = new SerialConnectionManager[AcumaConst.SERIAL_COUNT];

    protected final ISendable[] senders = new ISendable[AcumaConst.SERIAL_COUNT];

    protected IUiValueCallback uiValueCallback;

    protected IStatusCallback statusCallback;

    protected INetCallback netCallback;

    public abstract IParser provideParser();

    public abstract ISendable provideSender();

    public void init(HashMap<String, String> params) {
        this.params = params;
    }

    public void setUiValueCallback(IUiValueCallback uiValueCallback) {
        this.uiValueCallback = uiValueCallback;
    }

    public void setStatusCallback(IStatusCallback statusCallback) {
        this.statusCallback = statusCallback;
    }

    public void setNetCallback(INetCallback netCallback) {
        this.netCallback = netCallback;
    }

    /**
     * 打开串口，ports[pos] 为该位置的串口，null 表示该位置不测试
     */
    public void openSerialPorts(String... ports) throws IOException {
        for (int i = 0; i < ports.length && i < AcumaConst.SERIAL_COUNT; i++) {
            if (ports[i] == null) continue;
            final int pos = i;
            // A sender and a parser are made for each opened position, so message ids run apart:
            // in the tests, positions 0 and 3 both answer their first syn with msgId 0.
            senders[pos] = provideSender();
            // The lambda reads managers[pos] and senders[pos] when a message arrives, not when it
            // is created, so it sees the manager stored only after this constructor returns.
            managers[pos] = new SerialConnectionManager(ports[pos], provideParser(),
                    data -> parse(data, pos, managers[pos], senders[pos]));
        }
    }

    protected abstract void parse(SerialData data, int pos, SerialConnectionManager scm, ISendable sender);

    public abstract void manualResult(Pair<String, String> value, Integer pos);
}
