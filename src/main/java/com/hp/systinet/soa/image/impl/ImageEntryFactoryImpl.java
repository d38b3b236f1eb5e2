package com.hp.systinet.soa.image.impl;

import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.ImageEntryFactory;
import com.hp.systinet.soa.image.LayoutFactory;
import com.hp.systinet.soa.image.StorageFactory;

import java.io.File;

/**
 * Default image entry factory. Unless other factories are set, an image is kept
 * in the directory named by its path and laid out by LayoutFactoryImpl.
 */
public class ImageEntryFactoryImpl implements ImageEntryFactory {

    private LayoutFactory layoutFactory = new LayoutFactoryImpl();
    private StorageFactory storageFactory = new StorageFactoryImpl();

    public ImageEntryDirectory getImage(String image) {
        File root = storageFactory.getStorage(image);
        if (!root.isDirectory()) {
            throw new RuntimeException("Image not found: " + image);
        }
        // Existing images are always opened with the flat layout, whatever method created them.
        return layoutFactory.getLayout(root, "flat");
    }

    public ImageEntryDirectory createImage(String image, String method) {
        File root = storageFactory.getStorage(image);
        // The layout is looked up first, so an unknown method creates no directory.
        ImageEntryDirectory imageDir = layoutFactory.getLayout(root, method);
        // mkdirs returns false for an existing directory, so creating over an existing image
        // reuses it instead of failing.
        if (!root.mkdirs() && !root.isDirectory()) {
            throw new RuntimeException("Cannot create image: " + image);
        }
        return imageDir;
    }

    public ImageEntryDirectory getOverlayedImage(ImageEntryDirectory base, String overlay) {
        // The overlay must already exist. The base stays open and remains the caller's to close.
        return new OverlayImageEntryDirectory(base, getImage(overlay));
    }

    public void setLayoutFactory(LayoutFactory layoutFactory) {
        this.layoutFactory = layoutFactory;
    }

    public void setStorageFactory(StorageFactory storageFactory) {
        this.storageFactory = storageFactory;
    }
}
