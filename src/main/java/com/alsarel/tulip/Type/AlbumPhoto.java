package com.alsarel.tulip.Type;

import java.io.Serializable;

/**
 * One album photo. Serializable because the photo list is handed to the viewer screen as an extra.
 * The three urls match the large, small and blur files that an upload sends.
 */
public class AlbumPhoto implements TulipType, Serializable {
    /**
     * A field added that is not Serializable would break passing the list as an extra.
     */
    public int photo_id;
    public String large_photo_url;
    public String small_photo_url;
    public String blur_photo_url;
    public String comment;
}
