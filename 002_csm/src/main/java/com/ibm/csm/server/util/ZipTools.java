package com.ibm.csm.server.util;

import com.ibm.csm.server.log.Log;
import com.ibm.csm.server.log.RMLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.util.regex.Pattern;

/**
 * This class provides util functions to derive the zip api;
 * It is designed to zip or unzip files or directories
 *
 * @see java.util.zip
 */
public class ZipTools {
    /**
     * False, so trace() logs nothing. Other methods call RMLog directly regardless of this flag.
     */
    private boolean DEBUG = false;

    public void trace(String method, String text) {
        if (DEBUG) {
            RMLog.log.trace(this, method, text);
        }
    }


	/**
	 * Zip the given directories into the zip file named exportFileName.
	 *
	 * @param exportFileName
	 *            The name of the zip file you want to zip into.
	 * @param dirsToZip
	 *            The names of the directories to zip.
	 * @throws IOException If the zip file cannot be created or finished.
	 * */
	public void zipDirectory(String exportFileName, String... dirsToZip) throws IOException {
		final String METHOD = "zipDirectory";

		File export = new File(exportFileName);
		ZipOutputStream zipStream = null;

		try {
		    zipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(export)));
		    for (String dirToZip : dirsToZip) {
	            // Each directory is handled separately. A failure is logged and the next directory
	            // is still added, so the archive may be partial.
	            try {
	                File f = new File(dirToZip);
	                // Removes the last occurrence of the last name element. For
	                // example, "/srv/csm/logs" gives "/srv/csm/".
	                zipFile(f, zipStream, dirToZip.substring(0, dirToZip.lastIndexOf(f.getName())));
	            } catch(Throwable e) {
	                Log.exception(this, "zipDirectory", e);
	            }
		    }
		} catch (IOException ioe) {
			// A failure to create the output file is printed and passed to the caller.
			ioe.printStackTrace();
			throw ioe;

		} finally {
		    if (zipStream != null) {
		        try {
                    zipStream.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    throw ioe;
                }
		    }
		}
	}


	/**
     *
     * @param f the file to be added. It can be a directory
     * @param zStream
     *            the output stream to be written to.
     * @param startingPath the path the zip entry names are relative to
     *
     * @throws IOException If an I/O error has occurred.
     */
    private void zipFile(File f, ZipOutputStream zStream, String startingPath) throws IOException {
        final String METHOD = "zipFile";

        if (f.isDirectory()) {
            // listFiles returns null if the directory cannot be read. The resulting exception
            // abandons the rest of this top-level directory.
            File[] files = f.listFiles();
            for (int i = 0; i < files.length; i++) {
            	// Directories get no entry of their own, so empty directories are not stored.
            	zipFile(files[i], zStream, startingPath);

            }
        } else {
        	RMLog.log.trace(this, "zipFile", "Zipping: " + f.getCanonicalPath());
            InputStream in = new FileInputStream(f);
            try {
            File startP = new File(startingPath);
            String entryName = getZipPathForFile(f, startP);
            RMLog.log.trace(this, "zipFile", "Zip entry name: " + entryName);
            ZipEntry entry = new ZipEntry(entryName);
            zStream.putNextEntry(entry);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                zStream.write(buf, 0, len);
            }
            zStream.closeEntry();
            } finally {
            in.close();
            }
        }

    }

    /**
     * Three naming rules are chosen by path substring, in this order: "database", then
     * "resources", then everything else. A path containing both words uses the database rule.
     */
    protected String getZipPathForFile(File file, File srcDir) throws IOException {
        File parent = null;
        final String METHOD = "getZipPathForFile";
        RMLog.log.debug(this, "getZipPathForFile", "file path passed in " + file.getPath());
        String regex=".*resources.*";
        //strip out the srcDir from the filename
		// For databases, we assume we need to zip up the directory so we use
		// database as the starting point.
		if (file.getPath().matches(".*database.*"))
        {
            // The canonical path is quoted so it matches literally as a regex. For example,
            // srcDir "/data" and file "/data/database/x.db" give "database/x.db".
            String s = Pattern.quote(srcDir.getCanonicalPath());
            String entryName = file.getCanonicalPath().replaceFirst(s, "");

            /*
             * Modify entryName to be platform-independent.
             */
            entryName = entryName.replace('\\', '/');

            //if it starts with a slash get rid of it
            if(entryName.startsWith("/"))
                entryName = entryName.replaceFirst("/", "");

            RMLog.log.exit(this, "getZipPathForFile", "entryName database" + entryName);
            return entryName;
        }//resources directories are made relative to the grandparent of srcDir
        else if (file.getPath().matches(regex)) {

        	// For example, startingPath "/srv/csm/data/" has grandparent "/srv", so
        	// "/srv/csm/data/resources/a.txt" becomes "csm/data/resources/a.txt".
        	parent = new File(srcDir.getAbsolutePath()).getParentFile();
            File grandParent = parent.getParentFile();
        	String relativePath = file.getAbsolutePath().substring(grandParent.getAbsolutePath().length() + 1);

        	//put it in a standard in the event we are on a different platform somehow
            relativePath = relativePath.replaceAll("\\\\", "/");
            RMLog.log.debug(this, "getZipPathForFile", "using relative path " + relativePath);
            return relativePath;

        }
        else {

        	/*
        	 * relativePath = subDir/testFile ( we are zipping subDir)
        	 */

        	parent = new File(srcDir.getAbsolutePath()).getParentFile();
        	// For example, startingPath "/srv/csm/" has parent "/srv", so "/srv/csm/logs/a.log"
        	// becomes "csm/logs/a.log".
        	String parentPath = parent.getAbsolutePath();
        	String relativePath = file.getAbsolutePath().substring(parentPath.endsWith(File.separator) ? parentPath.length() : parentPath.length() + 1);

        	//put it in a standard in the event we are on a different platform somehow
            relativePath = relativePath.replaceAll("\\\\", "/");
            RMLog.log.exit(this, "getZipPathForFile", "relative path " + relativePath);
            return relativePath;

        }


    }

    /**
     *
     * @param fileToUnzip The zip file to unzip
     * @param destDir The destination directory for where the files must be unzipped
     *                This should probably be an absolute path
     * @throws FileNotFoundException
     * @throws IOException
     */
    public void unzipDirectory(String fileToUnzip, String destDir) throws FileNotFoundException, IOException
    {
    	File zFile = new File(fileToUnzip);
    	// These checks run before the archive is opened.
    	if(!zFile.exists()) {
    		throw new FileNotFoundException(fileToUnzip + " does not exist.");
    	}
    	if(zFile.isDirectory()) {
    		throw new IllegalArgumentException("fileToUnzip cannot be a directory.");
    	}

    	// Canonical paths resolve ".." and links before the comparison below.
    	String destPath = new File(destDir).getCanonicalPath();

    	ZipFile zip = new ZipFile(zFile);
    	try {
    	Enumeration enu = zip.entries();
    	while(enu.hasMoreElements()) {
    		ZipEntry entry = (ZipEntry)enu.nextElement();
    		String name = entry.getName();

    		File outFile = new File(destDir + File.separator + name);

    		/* refuse entries that would land outside the destination directory */
    		if(!outFile.getCanonicalPath().startsWith(destPath + File.separator)) {
    			// Appending the separator rejects "/dest2" for "/dest", and also an entry
    			// resolving to the destination itself. Files already extracted stay on disk.
    			zip.close();
    			throw new IOException("Zip entry is outside of the target directory: " + name);
    		}

    		if(entry.isDirectory()) {
    			outFile.mkdirs();
    			continue;
    		}

    		File dirs = outFile.getParentFile();
    		// Parents are created for every entry because the archive need not list directories.
    		// mkdirs returning false when they already exist is ignored.
    		dirs.mkdirs();

    		// An existing file of the same name is overwritten.
    		FileOutputStream fOut = new FileOutputStream(outFile);
    		try {
    		InputStream zIn = zip.getInputStream(entry);
    		try {

    		byte[] buffer = new byte[1024];
    		int len;
    		while((len=zIn.read(buffer)) > 0) {
    			fOut.write(buffer, 0, len);
    		}
    		} finally {
    		zIn.close();
    		}
    		} finally {
    		fOut.close();
    		}
    	}
    	} finally {
    	zip.close();
    	}
    }


}
