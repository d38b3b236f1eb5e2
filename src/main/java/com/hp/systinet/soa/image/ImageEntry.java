package com.hp.systinet.soa.image;

/**
 * An entry of an image, either a directory or a file.
 */
public interface ImageEntry {

    /**
     * Name of the entry within its directory; overlays match entries by it.
     */
    String getName();
}
