/*
 * Builds the analytics properties for a card-open event: the user's verified status, and a price
 * of 1 for a paid card or 0 for a free one.
 */
package app.chat;

import java.util.HashMap;

import app.util.AppPreferences;

class TrackingProperties extends HashMap<String, Object> {
    final TargetCardFragment fragment;

    TrackingProperties(TargetCardFragment fragment) {
        super();
        this.fragment = fragment;
        this.put("user verified status", AppPreferences.getUserVerified());
        this.put("price", !fragment.freeCard ? 1 : 0);
    }
}
