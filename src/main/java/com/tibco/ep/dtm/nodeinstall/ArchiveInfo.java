package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Abstract base class for reading and checking application and fragment archive files.
 */
/*package*/ abstract class ArchiveInfo extends BaseConfigInfo {
	/**
	 * The manifest property specifying the list of fragment locations.
	 */
	protected static final String MANIFEST_FRAGMENT_LIST_PROPERTY = "TIBCO-EP-Fragment-List";
	
	private static final String	MANIFEST_NATIVE_CLASS_PATH_PROPERTY = "TIBCO-EP-Native-Class-Path";

	private final Manifest manifest;
    /**
     * Holds at most one owner. getSourceDesc uses only the first entry.
     */
    private final List<ArchiveInfo> owningArchiveInfo = new ArrayList<>();
    private final String[] classPath;
    private final String[] nativeLibraryPath;
    /**
     * The resolved and unpacked paths stay null until the archive has been unpacked and the
     * setters run.
     */
    private Path[] resolvedClassPath;
    private Path[] unpackedNativeLibraryPath;

    private final String[] fragmentLocations;

    private final String sourceDesc;
    
    
    /**
     * Construct a new ArchiveInfo from the given manifest.
     * @param manifest The archive manifest. Must not be null.
     * @param owningArchiveInfo The ArchiveInfo which owns this instance, or null. For
     *        example, in the case of a node configuration
     *        archive, this represents the application archive.
     * @param sourceDesc A string that describes the manifest source. May not be null.
     */
    ArchiveInfo(Manifest manifest, ArchiveInfo owningArchiveInfo, String sourceDesc) {
        BasicUtils.assertNotNull("manifest", manifest);
        BasicUtils.assertNotNull("sourceDesc", sourceDesc);
        this.manifest = manifest;
        if (owningArchiveInfo!=null) {
            this.owningArchiveInfo.add(owningArchiveInfo);
        }
        // The path arrays are parsed from the manifest once, at construction.
        this.classPath = FileUtils.getManifestClassPath(this.manifest);
        this.nativeLibraryPath = FileUtils.getManifestPath(this.manifest, MANIFEST_NATIVE_CLASS_PATH_PROPERTY);
        this.fragmentLocations = FileUtils.getManifestPath(this.manifest, MANIFEST_FRAGMENT_LIST_PROPERTY);
        this.sourceDesc = sourceDesc;
    }
        
    String[] getClassPath() {
		return classPath;
	}
    
	String[] getNativeLibraryPath() {
		return nativeLibraryPath;
	}

	String[] getFragmentLocations() {
		return fragmentLocations;
	}
	
	Manifest getManifest() {
		return manifest;
	}
	
	List<ArchiveInfo> getOwningArchiveInfo() {
		return owningArchiveInfo;
	}

	Path[] getResolvedClassPath() {
		return resolvedClassPath;
	}

	void setResolvedClassPath(Path[] resolvedClassPath) {
		BasicUtils.assertNotNull("resolvedClassPath", resolvedClassPath);
		this.resolvedClassPath = resolvedClassPath;
	}

	Path[] getUnpackedNativeLibraryPath() {
		return unpackedNativeLibraryPath;
	}

	void setUnpackedNativeLibraryPath(Path[] unpackedNativeLibraryPath) {
		BasicUtils.assertNotNull("unpackedNativeLibraryPath", unpackedNativeLibraryPath);
		this.unpackedNativeLibraryPath = unpackedNativeLibraryPath;
	}

	/**
	 * Get a human-readable description of the location of this archive.
	 * 
	 * @return A human-readable description of the location of this archive.
	 */
	String getSourceDesc() {
	    // The owner's description is prefixed, recursively through the owners. For example, owner
	    // "app.zip" and source "frag.jar" give "app.zip:frag.jar".
	    if (getOwningArchiveInfo().size() == 0) {
	        return sourceDesc;
	    }
		return getOwningArchiveInfo().get(0).getSourceDesc()
				+ ':' + sourceDesc;
	}
	
	/**
	 * Error messages that print this object show the same text as getSourceDesc.
	 */
	@Override
	public String toString() {
		return getSourceDesc();
	}
}
