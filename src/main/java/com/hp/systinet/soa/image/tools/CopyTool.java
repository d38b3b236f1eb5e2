/*
 * Copies one image to a new image from the command line, optionally reading the source through an
 * overlay image. main parses the options, builds an ImageEntryFactory and, when class names are
 * given, loads the layout and storage factories into it. It then hands the image paths to the copy
 * method. That method opens the source, creates the destination and recursively recreates every
 * directory and streams every file. Any failure ends in errorExit, which either exits with status
 * 1 or throws an Error, depending on a system property.
 */
package com.hp.systinet.soa.image.tools;

import com.hp.systinet.soa.image.ImageEntry;
import com.hp.systinet.soa.image.ImageEntryDirectory;
import com.hp.systinet.soa.image.ImageEntryFactory;
import com.hp.systinet.soa.image.ImageEntryFile;
import com.hp.systinet.soa.image.LayoutFactory;
import com.hp.systinet.soa.image.StorageFactory;
import com.hp.systinet.soa.image.impl.ImageEntryFactoryImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.commons.io.IOUtils;

/**
 * Copy tool takes the input directory structure and
 * copies it to the output directory structure.
 */
public class CopyTool {

    /**
     * Each short option name pairs with the long name that follows it; only -i/--image and
     * -o/--output are declared required.
     */
    protected static final String IMGDIR_PARAM = "i";
    protected static final String IMGDIR_PARAM_LONG = "image";
    protected static final String OVERLAY_PARAM = "r";
    protected static final String OVERLAY_PARAM_LONG = "overlay";
    protected static final String DEST_PARAM = "o";
    protected static final String DEST_PARAM_LONG = "output";
    protected static final String METHOD_PARAM = "m";
    protected static final String METHOD_PARAM_LONG = "method";
    /** LayoutFactory */
    protected static final String FACTORY_PARAM = "f";
    protected static final String FACTORY_PARAM_LONG = "layout-factory";
    /** StorageFactory */
    protected static final String STORAGE_PARAM = "s";
    protected static final String STORAGE_PARAM_LONG = "storage-factory";

    /**
     * Set once by the constructor; every image is opened, overlaid or created through this
     * factory.
     */
    private ImageEntryFactory imageEntryFactory;

    public static void main(String[] args) {
        Options options = new Options();
        addInputImageOption(options);
        addOverlayImageOption(options);
        addDestImageOption(options);
        addMethodOption(options);
        addLayoutOption(options);
        addStorageOption(options);

        CommandLine cmd = null;
        try {
            // A missing required option (-i or -o) also fails parsing here, so the usage text is
            // printed before exiting.
            cmd = new PosixParser().parse(options, args);
        } catch (ParseException e) {
            HelpFormatter f = new HelpFormatter();
            f.printHelp(CopyTool.class.getName(), options, true);
            // When errorExit throws instead of exiting, control never reaches the code below with
            // cmd still null.
            errorExit(1, e);
        }


        try {        
            ImageEntryFactory imageEntryFactory = new ImageEntryFactoryImpl();
            String factory = cmd.getOptionValue(FACTORY_PARAM);
            if (factory != null) {
                // The named class must have an accessible no-argument constructor and implement
                // LayoutFactory; otherwise the exception reaches the catch below and ends with
                // status 1.
                LayoutFactory lf = (LayoutFactory) (Class.forName(factory).newInstance());
                imageEntryFactory.setLayoutFactory(lf);
            }
            String storage = cmd.getOptionValue(STORAGE_PARAM);
            if (storage != null) {
                StorageFactory sf = (StorageFactory) (Class.forName(storage).newInstance());
                imageEntryFactory.setStorageFactory(sf);
            }


            CopyTool tools = new CopyTool(imageEntryFactory);

            // Options left off the command line arrive as null, so the copy method's null checks
            // decide the overlay and layout-method defaults.
            tools.doCopy(cmd.getOptionValue(IMGDIR_PARAM),
                    cmd.getOptionValue(OVERLAY_PARAM),
                    cmd.getOptionValue(DEST_PARAM),
                    cmd.getOptionValue(METHOD_PARAM));
        } catch (Exception e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            errorExit(1,e);
        }
    }

    private CopyTool(ImageEntryFactory imageEntryFactory) {
        this.imageEntryFactory = imageEntryFactory;
    }


    /**
     * Opens both images before copying and closes them in the finally block even when the copy
     * throws; an overlay image is closed first, in its own finally, before the source it was built
     * on.
     */
    private void doCopy(String image, String overlay, String dest, String method) {
        ImageEntryDirectory sourceImg = imageEntryFactory.getImage(image);
        // Without -m the destination image is created with the "flat" method.
        ImageEntryDirectory destImg = imageEntryFactory.createImage(dest, method != null ? method : "flat");
        try {
            if (overlay != null) {
                // The copy then reads from the overlayed view of the source rather than from the
                // source itself.
                ImageEntryDirectory overlayImg = imageEntryFactory.getOverlayedImage(sourceImg, overlay);
                try {
                    doCopy(overlayImg, destImg, "");
                } finally {
                    overlayImg.close();
                }
            } else {
                doCopy(sourceImg, destImg, "");
            }
        } finally {
            sourceImg.close();
            destImg.close();
        }
    }

    /**
     * Copy image entries from source directory to destination directory.
     * An extra pad string argument marks an indent.
     */
    private void doCopy(ImageEntryDirectory source, ImageEntryDirectory dest, String pad) {
        // Walks the tree depth-first and prints only directory names, each indented one space
        // deeper per level. For example, a top-level directory "a" holding "b" prints "a" and then
        // " b".
        for (Iterator it = source.iterator(); it.hasNext();) {
            ImageEntry imageEntry = (ImageEntry) it.next();


            // Any entry that is not a directory is cast to ImageEntryFile; an entry of another
            // type would throw ClassCastException and abort the copy.
            if (imageEntry instanceof ImageEntryDirectory) {
                ImageEntryDirectory srcDir = (ImageEntryDirectory) imageEntry;
                System.out.println(pad + srcDir.getName());
                // The destination directory is created before recursing so the child entries have
                // a parent to be written into.
                ImageEntryDirectory dstDir = dest.createEntryDirectory(srcDir.getName());
                doCopy(srcDir, dstDir, pad + " ");
            } else {
                ImageEntryFile srcFile = (ImageEntryFile) imageEntry;
                InputStream srcStream = srcFile.getInputStream();
                OutputStream dstStream = dest.createEntryFile(srcFile.getName());
                try {
                    // The streams are closed after the copy, and quietly when it fails. An
                    // IOException is wrapped unchecked, which aborts the whole copy, and main
                    // reports it with status 1.
                    IOUtils.copy(srcStream, dstStream);
                    srcStream.close();
                    dstStream.close();
                } catch (IOException e) {
                    IOUtils.closeQuietly(srcStream);
                    IOUtils.closeQuietly(dstStream);
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * OptionBuilder keeps its settings in static state until create() builds the option and resets
     * it, so each option's calls must finish with create() before the next option starts.
     */
    private static void addInputImageOption(Options options) {
        OptionBuilder.withLongOpt(IMGDIR_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("image");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("source image");
        options.addOption(OptionBuilder.create(IMGDIR_PARAM));
    }

    private static void addOverlayImageOption(Options options) {
        OptionBuilder.withLongOpt(OVERLAY_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("image");
        // Optional; when absent, the source is copied directly.
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("overlay image");
        options.addOption(OptionBuilder.create(OVERLAY_PARAM));
    }

    private static void addDestImageOption(Options options) {
        OptionBuilder.withLongOpt(DEST_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("image");
        OptionBuilder.isRequired();
        OptionBuilder.withDescription("destination image");
        options.addOption(OptionBuilder.create(DEST_PARAM));
    }

    private static void addMethodOption(Options options) {
        OptionBuilder.withLongOpt(METHOD_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("method");
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("layout method");
        options.addOption(OptionBuilder.create(METHOD_PARAM));
    }

    private static void addLayoutOption(Options options) {
        OptionBuilder.withLongOpt(FACTORY_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("class");
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("layout factory class");
        options.addOption(OptionBuilder.create(FACTORY_PARAM));
    }

    private static void addStorageOption(Options options) {
        OptionBuilder.withLongOpt(STORAGE_PARAM_LONG);
        OptionBuilder.hasArg();
        OptionBuilder.withArgName("class");
        OptionBuilder.isRequired(false);
        OptionBuilder.withDescription("storage factory class");
        options.addOption(OptionBuilder.create(STORAGE_PARAM));
    }

    static private void errorExit(int status, Throwable t) {
        // Unless the doSystemExit property is set to "true" in any letter case, or left unset, the
        // JVM keeps running and the caller receives an Error wrapping the cause instead.
        if (Boolean.valueOf(System.getProperty("doSystemExit", "true")).booleanValue()) {
            System.exit(status);
        } else {
            throw new Error(t);
        }
    }
}
