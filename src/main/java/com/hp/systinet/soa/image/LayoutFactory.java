package com.hp.systinet.soa.image;

import java.io.File;

/**
 * Lays out an image kept in a root directory.
 */
public interface LayoutFactory {

    /**
     * Returns the image's root directory laid out by the named layout method.
     */
    ImageEntryDirectory getLayout(File root, String method);
}
