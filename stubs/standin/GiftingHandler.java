// Stand-in for the game's gifting server, under /gifting/ of the stand-in server: Campaigns/ answers the
// campaigns and Gifting_Code/ checks a code (and marks it used when the request says "used": true) from
// the campaigns-and-codes file gifting.json of the server's folder; "${server}" in it is the server's URL.
// Which codes are used is kept while the server runs.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

class GiftingHandler implements HttpHandler {
    private final File file;
    private final Set<String> used = new HashSet<String>();

    GiftingHandler(File root) {
        file = new File(root, "gifting.json");
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            JSONObject gifting = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                    .replace("${server}", "http://127.0.0.1:" + exchange.getLocalAddress().getPort()));
            String answer;
            if (path.endsWith("/Campaigns/")) {
                answer = gifting.getJSONArray("campaigns").toString();
            } else if (path.endsWith("/Gifting_Code/")) {
                answer = code(gifting, request.isEmpty() ? new JSONObject() : new JSONObject(request)).toString();
            } else {
                StandInServer.respond(exchange, 404, new byte[0]);
                return;
            }
            StandInServer.respond(exchange, 200, answer.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            StandInServer.respond(exchange, 400, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The campaign's name and id with the gift's type and data, or with an error. */
    private JSONObject code(JSONObject gifting, JSONObject request) throws JSONException {
        String code = request.optString("code");
        JSONObject gift = gifting.getJSONObject("codes").optJSONObject(code);
        JSONObject answer = new JSONObject();
        if (gift == null) {
            return answer.put("error", "unknown-code");
        }
        JSONArray campaigns = gifting.getJSONArray("campaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            if (campaigns.getJSONObject(i).optLong("id") == gift.optLong("campaign")) {
                answer.put("campaign", campaigns.getJSONObject(i).optString("name"));
            }
        }
        answer.put("id", gift.optLong("campaign"));
        if (used.contains(code)) {
            return answer.put("error", "used");
        }
        if (request.optBoolean("used")) {
            used.add(code);
        }
        return answer.put("type", gift.optString("type")).put("data", gift.optString("data"));
    }
}
