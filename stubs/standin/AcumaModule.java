// Stand-in for the Acuma module (a device), plain Java without Android: listens on each loopback TCP port
// given, with that module's values from a properties file, and answers the pad as the module does.
// mvn -q compile exec:java -Dexec.mainClass=standin.AcumaModule -Dexec.args="7001 module1.properties ..."
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syrafen.coldchainpad.buzz.buzdelegate.bean.CommonData;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

public class AcumaModule {
    private final Gson gson = new Gson();
    private final Properties values;
    private OutputStream out;
    private int msgId;
    private String msisdn = "";

    AcumaModule(Properties values) {
        this.values = values;
    }

    public static void main(String[] args) throws IOException {
        for (int i = 0; i + 1 < args.length; i += 2) {
            Properties values = new Properties();
            try (Reader reader = Files.newBufferedReader(Paths.get(args[i + 1]), StandardCharsets.UTF_8)) {
                values.load(reader);
            }
            ServerSocket server = new ServerSocket(Integer.parseInt(args[i]), 1, InetAddress.getLoopbackAddress());
            System.out.println("module listening on port " + args[i]);
            new Thread(() -> {
                while (true) {
                    try (Socket pad = server.accept()) {
                        new AcumaModule(values).serve(pad);
                    } catch (IOException e) {
                        System.out.println("port " + server.getLocalPort() + ": " + e);
                    }
                }
            }).start();
        }
    }

    private void serve(Socket pad) throws IOException {
        DataInputStream in = new DataInputStream(pad.getInputStream());
        out = pad.getOutputStream();
        send(message("syn"));
        while (true) {
            byte[] head = new byte[10];
            in.readFully(head);
            byte[] rest = new byte[Integer.parseInt(new String(head, 5, 4, StandardCharsets.US_ASCII), 16) - 10];
            in.readFully(rest);
            JsonObject request = gson.fromJson(new String(rest, 0, rest.length - 10, StandardCharsets.UTF_8), JsonObject.class);
            String cmd = request.get("cmd").getAsString();
            JsonObject reply = message(cmd.equals("ack") ? "nak" : cmd);
            JsonObject params = new JsonObject();
            if (cmd.equals("info")) {
                for (String key : values.stringPropertyNames()) {
                    if (!key.equals("keys")) params.addProperty(key, values.getProperty(key));
                }
            } else if (cmd.equals("set")) {
                msisdn = request.getAsJsonObject("params").get("msisdn").getAsString();
            } else if (cmd.equals("query")) {
                for (JsonElement key : request.getAsJsonArray("params")) {
                    String name = key.getAsString();
                    params.addProperty(name, name.equals("msisdn") ? msisdn : values.getProperty(name, ""));
                }
            }
            if (params.size() > 0) reply.add("params", params);
            send(reply);
            if (cmd.equals("ack")) {
                for (String key : values.getProperty("keys", "").split(",")) {
                    if (key.isBlank()) continue;
                    JsonObject report = message("report");
                    report.addProperty("keyValue", Integer.parseInt(key.trim()));
                    send(report);
                }
            }
        }
    }

    private JsonObject message(String cmd) {
        JsonObject message = new JsonObject();
        message.addProperty("cmd", cmd);
        message.addProperty("msgId", msgId++);
        return message;
    }

    private void send(JsonObject message) throws IOException {
        out.write(gson.fromJson(message, CommonData.class).combineToBytes(gson));
    }
}
