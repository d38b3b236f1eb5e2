package com.hp.systinet.soa.image;

/**
 * Opens and creates images, using a LayoutFactory and a StorageFactory.
 */
public interface ImageEntryFactory {

    /**
     * Opens an image that already exists.
     */
    ImageEntryDirectory getImage(String image);

    /**
     * method names the layout passed to the LayoutFactory, such as "flat".
     */
    ImageEntryDirectory createImage(String image, String method);

    /**
     * Returns the overlay image layered over the base image.
     */
    ImageEntryDirectory getOverlayedImage(ImageEntryDirectory base, String overlay);

    /**
     * Replacing a factory affects only images opened or created afterwards.
     */
    void setLayoutFactory(LayoutFactory layoutFactory);

    void setStorageFactory(StorageFactory storageFactory);
}
