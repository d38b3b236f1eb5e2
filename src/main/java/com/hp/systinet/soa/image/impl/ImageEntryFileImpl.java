package com.hp.systinet.soa.image.impl;

import com.hp.systinet.soa.image.ImageEntryFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A file of a flat image, kept as a file of the same name.
 */
class ImageEntryFileImpl implements ImageEntryFile {

    private final File file;

    ImageEntryFileImpl(File file) {
        this.file = file;
    }

    public String getName() {
        return file.getName();
    }

    public InputStream getInputStream() {
        try {
            // Opens a new stream on every call. A missing or unreadable file raises a
            // RuntimeException wrapping the FileNotFoundException.
            return new FileInputStream(file);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
