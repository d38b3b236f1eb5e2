/*
 * Maps an image directory one-to-one onto a file-system directory: iterator wraps each child as a
 * directory or file entry, and the create methods make real subdirectories and files beneath it.
 */
package com.hp.systinet.soa.image.impl;

import com.hp.systinet.soa.image.ImageEntry;
import com.hp.systinet.soa.image.ImageEntryDirectory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A directory of a flat image, kept as a directory of the same name.
 */
class ImageEntryDirectoryImpl implements ImageEntryDirectory {

    private final File dir;

    ImageEntryDirectoryImpl(File dir) {
        this.dir = dir;
    }

    public String getName() {
        return dir.getName();
    }

    public Iterator iterator() {
        File[] files = dir.listFiles();
        // All children share one parent, so sorting by File path order yields the name order the
        // interface promises.
        Arrays.sort(files);
        List<ImageEntry> entries = new ArrayList<ImageEntry>();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                entries.add(new ImageEntryDirectoryImpl(files[i]));
            } else {
                entries.add(new ImageEntryFileImpl(files[i]));
            }
        }
        return entries.iterator();
    }

    public ImageEntryDirectory createEntryDirectory(String name) {
        File sub = new File(dir, name);
        // mkdir fails on an existing directory, so the isDirectory check lets a repeated name
        // return that directory; a missing parent or a file of that name still fails.
        if (!sub.mkdir() && !sub.isDirectory()) {
            throw new RuntimeException("Cannot create directory: " + sub);
        }
        return new ImageEntryDirectoryImpl(sub);
    }

    public OutputStream createEntryFile(String name) {
        try {
            // Opening truncates any existing file of that name; the caller must close the stream.
            return new FileOutputStream(new File(dir, name));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void close() {
        // A flat image holds nothing open.
    }
}
