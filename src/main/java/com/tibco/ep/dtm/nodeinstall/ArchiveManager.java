package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Abstract base class for extracting fragment and application definition
 * archives in a node.
 */
abstract class ArchiveManager extends BaseManager {
	/**
	 * statePath is the folder the archive is unpacked into.
	 */
	ArchiveManager(AppFileSystemParams appFileSystemParams, Path statePath) {
		super(appFileSystemParams, statePath);
	}

	/**
	 * Prepare the unpack directory and file system location for unpacking the archive.
	 * 
	 * @throws ValidationException if a required location or file is missing or
	 *                             exists when it should not.
	 */
    @Override
	void prepare() throws ValidationException {
        // check that the archive directory does not already exist
        if (Files.exists(getStatePath())) {
            // Unpacking never writes over an existing folder.
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ARCHIVE_MANAGER_FOLDER_EXISTS, getStatePath()));
        }

	}

    @Override
	void failCleanup() throws IOException {
        // The existence check makes cleanup a no-op when a failure happened before the folder was
        // created.
        if (Files.exists(getStatePath())) {
            FileUtils.removeAll(getStatePath());
        }
	}

    /**
     * Filter deciding which zip entries are unpacked.
     */
    @FunctionalInterface
    protected interface UnpackFilter {
        public boolean accept(ZipEntry entity);
    }
    
    
    /**
     * Unpack a zip input stream to the given location with optional filtering.
     * <p>
     * @param zipInputStream The zip input stream.
     * @param destFolder where to unpack it.
     * @param filter the filter selecting the entries to unpack, or null for all entries.
     * @throws IOException on IO exception unpacking the stream.
     */
    protected void unpack(ZipInputStream zipInputStream, Path destFolder, UnpackFilter filter) throws IOException {
        // Each entry's resolved path must stay under this normalized root. A name such as "../x"
        // aborts the unpack with an IOException, and entries written before it remain on disk.
        final Path destRoot = destFolder.toAbsolutePath().normalize();
        ZipEntry zipEntry;
        while((zipEntry = zipInputStream.getNextEntry() ) != null){
            if (filter == null || filter.accept(zipEntry)) {
                Path fileEntry = destFolder.resolve(zipEntry.getName()); 
                if (!fileEntry.toAbsolutePath().normalize().startsWith(destRoot)) {
                    throw new IOException(MessageFormat.format("archive entry {0} is outside of {1}", zipEntry.getName(), destFolder));
                }
                if (zipEntry.isDirectory()) {
                    getLogger().trace("creating directory {}", fileEntry);
                    Files.createDirectories(fileEntry);
                }
                else {
                	Path parentFile = fileEntry.getParent();
                	// A file entry resolved under destFolder always has a parent.
                	assert parentFile != null;
                    getLogger().trace("creating file {}", fileEntry);
                    // Parent folders are created here because an archive may omit directory
                    // entries.
                    Files.createDirectories(parentFile);
                    try(OutputStream os = Files.newOutputStream(fileEntry)) {
                    	byte[] buffer = new byte[8192];
                    	int n;
                    	// read returns -1 at the end of the current entry, so this loop copies
                    	// exactly one entry.
                    	while ((n = zipInputStream.read(buffer)) > 0) {
                    	    os.write(buffer, 0, n);
                    	}
                    }	
                }
            }
            else {
                getLogger().trace("unpacking filter denies {}", zipEntry.getName());
            }                
        }  
    }
	
    /**
     * Unpack the native component of an application archive.
     * 
     * @param nativeClassPath The native library class path. These paths are resolved on the sourceFolder.
     * @param sourceFolder source folder.
     * @param destFolder destination folder for the components.
     * @return The folders the native archives were unpacked to.
     * 
     * @throws IOException If an I/O error occurs after having initialized the archive directory.
     */
	protected Path[] unpackNative(String[] nativeClassPath, Path sourceFolder, Path destFolder) throws IOException {
		// destFolder is the relative state path supplied by the caller. The native root is derived
		// from it and the install path.
		Path nativeFolder = NarSupport.getUnpackedNativeArchiveFolderRoot(getAppFileSystemParams().getAppInstallPath(), destFolder);
		String wantPlatformContains = NarSupport.getPlatformStemForThisOS();
		Path[] unpackedClassPath = new Path[nativeClassPath.length];
		getLogger().trace("unpacking native archives in class path {} to {}", nativeClassPath, nativeFolder);
		for (int i = 0; i < nativeClassPath.length; i++) {
			String classPathEntry = nativeClassPath[i];
			Path sourceFile = sourceFolder.resolve(classPathEntry);
			// The last extension is stripped to name the target folder. For example, "lib/x.nar"
			// unpacks into "lib/x" under the native root.
			Path destUnpackFolder = nativeFolder.resolve(stripFileType(classPathEntry));
			getLogger().trace("unpacking {} items in native archive {} to {}", wantPlatformContains, sourceFile, destUnpackFolder);
        	ZipInputStream zis = new ZipInputStream(Files.newInputStream(sourceFile)); 
            try {
            	// Only entries whose names contain this platform's stem are unpacked.
            	unpack(zis, destUnpackFolder, (ent) -> ent.getName().contains(wantPlatformContains));
			} finally {
				zis.close();
			}
			// Index i of the result always corresponds to nativeClassPath[i].
			unpackedClassPath[i] = destUnpackFolder;
		}
		getLogger().trace("resolved native class path is {}", (Object[])unpackedClassPath);
		return unpackedClassPath;
	}

	private String stripFileType(String fileName) {
		int idx = fileName.lastIndexOf('.');
		return idx == -1 ? fileName : fileName.substring(0, idx);
	}

	protected Path[] createResolvedClassPath(String[] classPath, Path parentFolder) {
		// One slot larger than the class path, because the archive root comes first. For example,
		// {"a.jar", "lib/"} under P gives {P, P/a.jar, P/lib}.
		Path[] resolvedClassPath = new Path[classPath.length+1];
		resolvedClassPath[0] = parentFolder; // the archive root itself comes first on the class path
		for (int i = 0; i < classPath.length; i++) {
			resolvedClassPath[i+1] = parentFolder.resolve(classPath[i]);
		}
		return resolvedClassPath;
	}


}
