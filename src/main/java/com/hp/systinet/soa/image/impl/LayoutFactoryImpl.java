package com.hp.systinet.soa.image.impl;

import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.LayoutFactory;

import java.io.File;

/**
 * Default layout factory. It knows the layout method "flat": each directory and
 * file of the image is a directory and file of the same name under its root.
 */
public class LayoutFactoryImpl implements LayoutFactory {

    public ImageEntryDirectory getLayout(File root, String method) {
        // Comparing from the literal also rejects a null method. root is neither checked nor
        // created here.
        if (!"flat".equals(method)) {
            throw new RuntimeException("Unknown layout method: " + method);
        }
        return new ImageEntryDirectoryImpl(root);
    }
}
