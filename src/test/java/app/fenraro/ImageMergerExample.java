/*
 * Flattens the -Dargs JSON into a HashMap, sends it with -Dmethod through call, and prints the
 * text of the Reply that call registers with the messenger. ImageMergerPluginTest reuses call and
 * Reply, so the wording built here is what its assertions match.
 */
package app.fenraro;

import B1.j_2;
import B1.k_2;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import w1.a_2;

/**
 * Plays the Flutter engine for one call: attaches ImageMergerPlugin, sends -Dmethod with -Dargs (a
 * JSON object) over "image_merger", prints the reply and detaches. Not run by mvn test; see the
 * README.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageMergerExample {

    /** Keeps the plug-in's reply, in the words the example prints. */
    public static class Reply implements k_2.d_2 {
        /**
         * Set only by a success; after an error or not-implemented reply it stays null.
         */
        public Object value;
        public String text;

        @Override
        public void a(Object value) {
            this.value = value;
            text = "success: " + value;
        }

        @Override
        public void b(String code, String message, Object details) {
            text = "error " + code + ": " + message;
        }

        @Override
        public void c() {
            text = "not implemented";
        }
    }

    public static Reply call(k_2.b_2 messenger, String method, Map<String, ?> args) {
        Reply reply = new Reply();
        // The Reply is returned right after sending; its text stays null until one of its three
        // methods has run.
        messenger.a("image_merger", new j_2(method, args), reply);
        return reply;
    }

    @Test
    public void run() throws JSONException {
        // A missing -Dargs parses as an empty object; json.get keeps org.json types, so a nested
        // object arrives as a JSONObject rather than a Map.
        JSONObject json = new JSONObject(System.getProperty("args", "{}"));
        Map<String, Object> args = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            args.put(key, json.get(key));
        }

        k_2.b_2 messenger = new k_2.b_2();
        a_2.b_2 binding = new a_2.b_2(messenger);
        ImageMergerPlugin plugin = new ImageMergerPlugin();
        plugin.d(binding);
        System.out.println(call(messenger, System.getProperty("method"), args).text);
        plugin.h(binding);
    }
}
