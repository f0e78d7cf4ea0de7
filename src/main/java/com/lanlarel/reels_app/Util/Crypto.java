package com.lanlarel.reels_app.Util;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * The fields every request starts with. Gson turns an instance into the request's JsonObject, so
 * it holds no Context. encrypt makes the single "data" string the server decodes.
 */
public class Crypto {

    private String package_name;

    public Crypto(Context context) {
        this.package_name = context.getPackageName();
    }

    /**
     * Base64 (no line wraps) of the UTF-8 bytes of json.
     */
    public static String encrypt(String json) {
        return Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }
}
