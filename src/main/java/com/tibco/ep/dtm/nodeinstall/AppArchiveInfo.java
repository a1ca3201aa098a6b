package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;

import java.text.MessageFormat;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

/**
 * Meta-information about the application definition archive.
 */
class AppArchiveInfo extends FragmentInfo {
	/**
	 * Construct a new AppArchiveInfo from the given manifest.
	 * 
	 * <p>
	 * If the manifest does not represent an application archive an exception is
	 * thrown.
	 * 
	 * @param manifest  The manifest.
	 * @param sourceDesc A string that describes the manifest.
	 * @throws ValidationException If the manifest does not represent an application
	 *                             archive.
	 */
	AppArchiveInfo(Manifest manifest, String sourceDesc) throws ValidationException {
		super(sourceDesc, manifest, null, null);
		// The type is checked before the fragment list, so an archive of the wrong type is always
		// reported as a type mismatch, even when it also lists no fragments.
		if (!getType().equals("ep-application")) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.APP_ARCHIVE_INFO_INVALID_PROP_VALUE, 
					sourceDesc, 
					"TIBCO-EP-Fragment-Type", 
					getType(), 
					"ep-application"));
		}
		// An application archive must list at least one fragment location under the fragment list
		// property.
		if (getFragmentLocations().length == 0) {
			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.APP_ARCHIVE_INFO_NO_FRAGMENTS, 
					sourceDesc, 
					ArchiveInfo.MANIFEST_FRAGMENT_LIST_PROPERTY));
		}
	}
		
	/**
	 * Construct a new AppArchiveInfo representing no application archive.
	 */
	AppArchiveInfo() throws ValidationException {
		super(NodeInstallMessageBundle.NODE_INSTALL_NONE, defaultManifest(), null, null);
	}
	
	/**
	 * Manifest for the no-application case. It has the same application type and a fragment list
	 * entry as a real application manifest. The no-argument constructor does not run the
	 * validation checks above.
	 */
	private static Manifest defaultManifest() {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(new Attributes.Name("TIBCO-EP-Fragment-Type"), "ep-application");
		manifest.getMainAttributes().put(new Attributes.Name("TIBCO-EP-Fragment-Identifier"), "default-application");
		manifest.getMainAttributes().put(new Attributes.Name(ArchiveInfo.MANIFEST_FRAGMENT_LIST_PROPERTY), "none");
		return manifest;
	}
}
