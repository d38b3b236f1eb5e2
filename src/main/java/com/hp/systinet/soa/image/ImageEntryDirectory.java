package com.hp.systinet.soa.image;

import java.io.OutputStream;
import java.util.Iterator;

/**
 * A directory of an image; the root directory stands for the whole image.
 */
public interface ImageEntryDirectory extends ImageEntry {

    /** Iterates over the ImageEntry entries of this directory, in name order. */
    Iterator iterator();

    ImageEntryDirectory createEntryDirectory(String name);

    /**
     * The caller must close the returned stream.
     */
    OutputStream createEntryFile(String name);

    /**
     * Called on the root once the image is no longer used.
     */
    void close();
}
