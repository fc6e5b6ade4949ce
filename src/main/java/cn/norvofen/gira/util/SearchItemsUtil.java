/*
 * Loads a JSON array from a file in the app's assets and turns it into a list through JSONUtil.
 * The package's own TextUtils reads the stream as text.
 */
package cn.norvofen.gira.util;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class SearchItemsUtil {

    private Context context;

    public SearchItemsUtil(Context context) {
        this.context = context;
    }

    /**
     * Returns null if the asset cannot be opened or read, or if its text is empty. Malformed JSON
     * gives an empty list. Once opened, the stream is closed in the finally block.
     */
    public List<?> parseItems(String filename) {
        List<?> items = null;
        InputStream is = null;
        try {
            is = context.getAssets().open(filename);
            if (is != null) {
                String json = TextUtils.stringFromStream(is);
                if (!android.text.TextUtils.isEmpty(json)) {
                    items = JSONUtil.toArrayList(json);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return items;
    }

}
