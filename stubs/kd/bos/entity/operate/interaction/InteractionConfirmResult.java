// Stand-in for the platform's interaction answers: sponsor -> answer, read from JSON.
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class InteractionConfirmResult {

    private final Map<String, String> results = new HashMap<>();

    public static InteractionConfirmResult fromJsonString(String json) {
        InteractionConfirmResult result = new InteractionConfirmResult();
        if (json != null && !json.trim().isEmpty()) {
            Map<String, String> answers = new Gson().fromJson(json, new TypeToken<Map<String, String>>() { }.getType());
            result.results.putAll(answers);
        }
        return result;
    }

    public Map<String, String> getResults() {
        return results;
    }
}
