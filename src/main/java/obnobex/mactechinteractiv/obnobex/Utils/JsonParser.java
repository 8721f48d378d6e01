/*
 * Reads a URL's whole body in 8 KB chunks, decodes it as UTF-8 and parses one JSON object from it.
 * The stream is closed in every case, and IO and parse errors go to the caller.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class JsonParser {

    public static JSONObject readJsonFromUrl(String url) throws IOException, JSONException {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            return new JSONObject(body.toString("UTF-8"));
        }
    }
}
