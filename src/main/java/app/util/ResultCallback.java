/*
 * Declares success and failure notifications, each carrying a TulipType result.
 */
package app.util;

import com.alsarel.tulip.Type.TulipType;

public interface ResultCallback {
    void onSuccess(TulipType result);

    void onFail(TulipType result);
}
