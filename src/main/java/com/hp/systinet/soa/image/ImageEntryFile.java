package com.hp.systinet.soa.image;

import java.io.InputStream;

/**
 * A file of an image.
 */
public interface ImageEntryFile extends ImageEntry {

    InputStream getInputStream();
}
