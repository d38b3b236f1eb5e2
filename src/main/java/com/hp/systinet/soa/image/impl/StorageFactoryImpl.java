package com.hp.systinet.soa.image.impl;

import com.hp.systinet.soa.image.StorageFactory;

import java.io.File;

/**
 * Default storage factory: an image is kept in the directory whose path is its name.
 */
public class StorageFactoryImpl implements StorageFactory {

    public File getStorage(String image) {
        // A relative name resolves against the working directory.
        return new File(image);
    }
}
