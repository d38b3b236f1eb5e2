package com.hp.systinet.soa.image.impl;

import com.hp.systinet.soa.image.ImageEntry;
import com.hp.systinet.soa.image.ImageEntryDirectory;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * A read-only view of an overlay directory layered over a base directory: the
 * entries of both in name order, where the overlay's entry replaces the base's of
 * the same name, except that two directories of one name are layered again.
 */
class OverlayImageEntryDirectory implements ImageEntryDirectory {

    private final ImageEntryDirectory base;
    private final ImageEntryDirectory overlay;

    OverlayImageEntryDirectory(ImageEntryDirectory base, ImageEntryDirectory overlay) {
        this.base = base;
        this.overlay = overlay;
    }

    public String getName() {
        // A merged directory takes the overlay's name, which matches the base's name for nested
        // layers.
        return overlay.getName();
    }

    public Iterator iterator() {
        Map<String, ImageEntry> entries = new TreeMap<String, ImageEntry>();
        // Base comes first so that an overlay entry of the same name replaces it.
        ImageEntryDirectory[] layers = {base, overlay};
        for (int i = 0; i < layers.length; i++) {
            for (Iterator it = layers[i].iterator(); it.hasNext();) {
                ImageEntry entry = (ImageEntry) it.next();
                ImageEntry under = entries.get(entry.getName());
                // Only two directories merge; a file over a directory, or the reverse, hides the
                // lower entry. Example: base lib/{a.jar, ext/b.jar} and overlay lib/ext/c.jar give
                // lib/{a.jar, ext/{b.jar, c.jar}}.
                if (under instanceof ImageEntryDirectory && entry instanceof ImageEntryDirectory) {
                    entry = new OverlayImageEntryDirectory((ImageEntryDirectory) under,
                            (ImageEntryDirectory) entry);
                }
                entries.put(entry.getName(), entry);
            }
        }
        // Built anew on each call, so later changes to either layer show up.
        return entries.values().iterator();
    }

    public ImageEntryDirectory createEntryDirectory(String name) {
        throw new UnsupportedOperationException("An overlayed image is read-only");
    }

    public OutputStream createEntryFile(String name) {
        throw new UnsupportedOperationException("An overlayed image is read-only");
    }

    /**
     * Closes the overlay image; the base image is closed by whoever opened it.
     */
    public void close() {
        overlay.close();
    }
}
