// Stand-in for the pad's server: answers simcardGetInfo2 and dtuResultUp2 as JSON, from a properties file
// of its data: imsi.<imsi>=<msisdn of that sim card>, expect.<key>=<value that every module must report>.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class PadServer {
    private final Properties data;

    public PadServer(Properties data) {
        this.data = data;
    }

    public String answer(String method, Map<String, String> params) {
        JsonObject answer = new JsonObject();
        if (method.equals("simcardGetInfo2")) {
            answer.addProperty("msisdn", msisdn(params.get("imsi")));
        } else if (method.equals("dtuResultUp2")) {
            Map<String, String> expected = new TreeMap<>();
            for (String name : data.stringPropertyNames()) {
                if (name.startsWith("expect.")) expected.put(name.substring(7), data.getProperty(name));
            }
            expected.put("msisdn", msisdn(params.get("Gsm_Imsi")));
            boolean result = true;
            JsonArray checkList = new JsonArray();
            for (Map.Entry<String, String> check : expected.entrySet()) {
                boolean passed = check.getValue().equals(params.get(check.getKey()));
                result &= passed;
                JsonObject item = new JsonObject();
                item.addProperty("name", check.getKey());
                item.addProperty("checkResult", passed);
                checkList.add(item);
            }
            answer.addProperty("result", result);
            answer.add("checkList", checkList);
        } else {
            throw new IllegalArgumentException("unknown method " + method);
        }
        return answer.toString();
    }

    private String msisdn(String imsi) {
        String msisdn = data.getProperty("imsi." + imsi);
        if (msisdn == null) throw new IllegalArgumentException("unknown imsi " + imsi);
        return msisdn;
    }
}
