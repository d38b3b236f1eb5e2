package com.hp.systinet.soa.image;

import java.io.File;

/**
 * Tells where an image is kept.
 */
public interface StorageFactory {

    /**
     * Returns the root directory that keeps the named image.
     */
    File getStorage(String image);
}
