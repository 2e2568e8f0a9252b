/*
 * Runs SerialDexDelegateImpl against real ports under Robolectric. The task map comes from the
 * task properties file, and the net callback answers from a PadServer built from the server file.
 * The UI and status callbacks print to standard output. After openSerialPorts the test keeps
 * advancing the main looper until every listed port has reported end, or until the step limit is
 * reached.
 */
package com.syrafen.coldchainpad;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.google.gson.Gson;
import com.syrafen.coldchainpad.buzz.buzdelegate.AbsSerialDexDelegate;
import com.syrafen.coldchainpad.buzz.buzdelegate.SerialDexDelegateImpl;
import com.syrafen.coldchainpad.model.po.DtuResult;
import com.syrafen.coldchainpad.model.po.SimcardInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import standin.PadServer;

/**
 * The pad app's part, under Robolectric: mvn -q test -Dtest=AcumaExample -Dtask=… -Dserver=… -Dports=7001,7002
 */
@RunWith(RobolectricTestRunner.class)
public class AcumaExample {

    private static Properties load(String file) throws IOException {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(Paths.get(file), StandardCharsets.UTF_8)) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    public void run() throws Exception {
        HashMap<String, String> task = new HashMap<>();
        // Properties loaded from a file hold only String keys and values, so these casts hold.
        load(System.getProperty("task")).forEach((key, value) -> task.put((String) key, (String) value));
        PadServer server = new PadServer(load(System.getProperty("server")));
        Gson gson = new Gson();
        String[] ports = System.getProperty("ports").split(",");
        Set<Integer> ended = new HashSet<>();

        SerialDexDelegateImpl delegate = new SerialDexDelegateImpl();
        delegate.init(task);
        delegate.setUiValueCallback((value, pos) -> System.out.println(pos + ": " + value.first.first));
        delegate.setStatusCallback(new AbsSerialDexDelegate.IStatusCallback() {
            public void start(int pos) {
                System.out.println(pos + ": start");
            }

            public void end(boolean success, int pos) {
                System.out.println(pos + ": end " + success);
                ended.add(pos);
            }
        });
        delegate.setNetCallback((method, params, pos, listener) -> {
            Object answer;
            try {
                // The JSON text is mapped by method name: simcardGetInfo2 becomes SimcardInfo and
                // any other method becomes DtuResult. PadServer's IllegalArgumentException for an
                // unknown method or imsi, and Gson's JsonSyntaxException for bad JSON, are both
                // RuntimeExceptions, so each reaches the delegate as netError.
                answer = gson.fromJson(server.answer(method, params),
                        method.equals("simcardGetInfo2") ? SimcardInfo.class : DtuResult.class);
            } catch (RuntimeException e) {
                listener.netError(e, pos);
                return;
            }
            listener.netSuccess(answer, pos);
        });
        delegate.openSerialPorts(ports);
        // The loop runs at most 120 steps, each a 100 ms real sleep plus one second of looper
        // time, so the wait ends after 120 s of Android time. ended is a set, so repeated end
        // calls for one position count once.
        for (int second = 0; second < 120 && ended.size() < ports.length; second++) {
            Thread.sleep(100);
            // Robolectric's paused main looper runs posted work only when the test advances it, so
            // work posted to it waits for these steps.
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
    }
}
