/*
 * Turns a push message body into a PushPayload: the text is Base64-decoded, gunzipped, read as
 * UTF-8 and parsed as JSON by PushPayloadParser. An IOException while decompressing or a
 * JSONException while parsing yields Absent instead of an error.
 */
package com.calravik.retail.android.internal.b.geofence;

import android.content.Context;
import android.util.Base64;

import com.calravik.retail.android.internal.data.server.json.payload.PushPayloadParser;
import com.calravik.retail.android.internal.model.push.PushPayload;
import com.calravik.retail.android.internal.util.Absent;
import com.calravik.retail.android.internal.util.Log;
import com.calravik.retail.android.internal.util.Optional;
import com.calravik.retail.android.internal.util.Present;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class MessageMarshaller {
    public static Optional<PushPayload> parseMessage(Context context, String content) {
        try {
            String s = decompress(context, content);
            return parseJson(s);
        } catch (IOException e) {
            // Bad gzip data, such as a wrong header, reaches here as an IOException.
            return Absent.instance();
        }
    }

    private static Optional<PushPayload> parseJson(String json){
        try {
            JSONObject object = new JSONObject(json);
            return new Present<>(PushPayloadParser.parse(object));
        } catch (JSONException e) {
            return Absent.instance();
        }
    }

    private static String decompress(Context context, String input) throws IOException {
        byte[] bytes = Base64.decode(input, Base64.DEFAULT);

        // Four or fewer decoded bytes skip decompression and return an empty string.
        if (bytes.length <= 4) {
            return "";
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        GZIPInputStream gzip = null;
        try {
            gzip = new GZIPInputStream(new ByteArrayInputStream(bytes));
            int symbol = 0;

            // Reads one byte per call until read() returns -1 at the end of the stream.
            while (symbol != -1) {
                symbol = gzip.read();
                if (symbol != -1) {
                    output.write(symbol);
                }
            }
        } finally {
            // A failure to close is only logged, so the bytes already read are still decoded and
            // returned.
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    Log.debug(context, "MessageMarshaller",
                            "Failed to close stream", e);
                }
            }
        }
        output.close();
        // The bytes are decoded as UTF-8, a charset every Java runtime must provide, so the
        // encoding lookup does not fail.
        return new String(output.toByteArray(), "UTF-8");
    }
}
