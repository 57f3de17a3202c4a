package com.alsarel.tulip.Type;

import java.util.ArrayList;

/**
 * Wrapper for the album photo list of one user.
 */
public class AlbumPhotos implements TulipType {
    /**
     * No initializer, so this stays null until assigned; check it before iterating.
     */
    public ArrayList<AlbumPhoto> albumPhotos;
}
