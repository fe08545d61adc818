package com.calravik.retail.android.internal.data.server.json.payload;

import com.calravik.retail.android.internal.model.push.PushPayload;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushPayloadParser {
    private PushPayloadParser() {
    }

    public static PushPayload parse(JSONObject json) throws JSONException {
        throw new UnsupportedOperationException("TODO");
    }
}
