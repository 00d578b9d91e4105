// Stand-in for the payment SDK's message texts: plain English texts for the keys the checkout shows.
package com.elnerio.android.lib.c;

import android.content.Context;

import com.elnerio.android.lib.MessageKeys;

import java.util.EnumMap;
import java.util.Map;

public class Messages {
    private static final Map<MessageKeys, String> texts = new EnumMap<>(MessageKeys.class);

    public static void load(Context context) {
        texts.put(MessageKeys.error, "Error");
        texts.put(MessageKeys.missing_permission, "Missing permission: ");
        texts.put(MessageKeys.missing_premission_instructions, ". Allow it in the settings.");
        texts.put(MessageKeys.missing_required_parameter, "Missing required parameter:");
        texts.put(MessageKeys.invalid_value, "Invalid value:");
    }

    public static String get(MessageKeys key) {
        return texts.get(key);
    }
}
