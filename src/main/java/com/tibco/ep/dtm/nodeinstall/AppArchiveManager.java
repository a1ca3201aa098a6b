package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Loads and unpacks the application archive into the "shared" folder under the application install
 * path.
 */
class AppArchiveManager extends ArchiveManager {
    private static final String ARCHIVE_FOLDER_NAME = "shared";
    private static final String CONFIG_FILE_SUFFIX = ".conf";
    private AppArchiveInfo appArchiveInfo;
    
    /**
     * Construct a new AppArchiveManager.
     * 
     * @param appFileSystemParams The file system parameters describing the files to be unpacked.
     */
    AppArchiveManager(AppFileSystemParams appFileSystemParams) { 
        // Null parameters give a null state path instead of failing in the constructor.
        super(appFileSystemParams, appFileSystemParams == null ? null : appFileSystemParams.getAppInstallPath().resolve(ARCHIVE_FOLDER_NAME));
    }
    
    /**
     * Load the application archive and its configurations and build its meta-information.
     * 
     * @return The application archive information.
     * @throws ConfigException    If there is a configuration error.
     * @throws ValidationException If the manifest of the application archive file is missing or invalid.
     * @throws IOException        If an I/O-related error occurs.
     */
    AppArchiveInfo initAndLoadConfigs() throws ConfigException, ValidationException, IOException {
        // A null archive file means no application is installed, and a default AppArchiveInfo is
        // built instead.
        final Path appArchiveFile = getAppFileSystemParams().getAppArchiveFile();
        if (appArchiveFile != null) {
        	// application archive
        	try (final JarFile jarFile = new JarFile(appArchiveFile.toFile())) {
        		final Manifest manifest = jarFile.getManifest();
        		// JarFile.getManifest returns null when the archive has no manifest entry.
        		if (manifest == null) {
        			throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.ARCHIVE_MANAGER_NO_MANIFEST, appArchiveFile));
        		}
				// appArchiveInfo must be set before loadAppArchiveConfigs, because that method
				// appends to its configuration list.
				appArchiveInfo = new AppArchiveInfo(manifest, appArchiveFile.toString());
        		loadAppArchiveConfigs(jarFile);
			} 
        }
        else {
        	// no application
        	appArchiveInfo = new AppArchiveInfo();
        }        
    	return appArchiveInfo;
   }

    /**
     * Collects every .conf entry at the archive root or directly inside a class path directory of
     * the archive, and parses each with the substitution variables. The results are appended to
     * the info's configuration list, grouped by class path element and then ordered by entry name.
     */
    private void loadAppArchiveConfigs(JarFile jarFile) throws ConfigException, ValidationException, IOException {
        final String[] classPath = FileUtils.getManifestClassPath(jarFile.getManifest());

        final Properties svars = ConfigInstanceInfo.loadSvars(
                BasicUtils.getDefaultProperties(getAppFileSystemParams().getNodeName()),
                getAppFileSystemParams().getSvarsFile(),
                getAppFileSystemParams().getSvars());
        final Map<String, Map<String, ConfigInstanceInfo>> sortedConfigs = new LinkedHashMap<>();
        
        // operate from highest to lowest priority configuration
        final String dotPath = ".";
        getLogger().trace("loading configs on class path of app archive at {}", jarFile.getName());
        // Walking the class path from its end fills the LinkedHashMap from highest to lowest
        // priority. A duplicate element keeps the position of its first insertion.
        for (int i = classPath.length-1; i >= 0; i--) {
            String classPathElement = classPath[i];
            // A trailing slash is added so the element matches the jar's directory entry names and
            // can be prefixed to a leaf name. Elements with no directory entry in the jar are
            // skipped.
            if (!classPathElement.endsWith("/")) {
                classPathElement = classPathElement + '/';
            }
            if (jarFile.getEntry(classPathElement)!=null) {
                sortedConfigs.put(classPathElement, new TreeMap<>());
            }
        }
        // The archive root is added last, so its configurations have the lowest priority.
        sortedConfigs.put(dotPath, new TreeMap<>());
                
        for (Enumeration<JarEntry> e = jarFile.entries(); e.hasMoreElements();) {
            final JarEntry ent = e.nextElement();
            final String entName = ent.getName();
            final int pathIdx = entName.lastIndexOf('/');
            final String configEntLeafName = pathIdx == -1 ? entName :  entName.substring(pathIdx+1);
            JarEntry configEnt = null; //if this is a config file on the class path (which it has to be to be loaded), this set to a defined value
            Map<String, ConfigInstanceInfo> classPathElementConfigs = null; //if this is a config file on the class path (which it has to be to be loaded), this set to a defined value
            // The entry name must equal a class path element plus the leaf name exactly. For
            // example, class path "conf" becomes "conf/", so "conf/a.conf" matches but
            // "conf/sub/a.conf" does not.
            if (entName.endsWith(CONFIG_FILE_SUFFIX)) {
                getLogger().trace("checking potential config entry {}", entName);
                if (pathIdx != -1) {
                    // not in the root, find the class path element it belongs to
                    for (Map.Entry<String, Map<String, ConfigInstanceInfo>> classPathMapEnt : sortedConfigs.entrySet()) {
                        final String classPathElement = classPathMapEnt.getKey();
                        if (entName.equals(classPathElement + configEntLeafName)) {
                            configEnt = ent;
                            classPathElementConfigs = classPathMapEnt.getValue();
                            getLogger().trace("entry {} is in class path element {}", configEnt.getName(), classPathElement);
                            break;
                        }
                    }
                }
                else {
                    configEnt = ent;
                    classPathElementConfigs = sortedConfigs.get(dotPath);
                    getLogger().trace("entry {} is a top-level config", configEnt.getName());
                }
                // A .conf entry outside every class path element is skipped without an error.
                if (configEnt != null) {
                    getLogger().trace("entry {} is on the archive class path, validating and adding", configEnt.getName());
                    try (final Reader r = new InputStreamReader(jarFile.getInputStream(configEnt));) {
                        // Entries are keyed by full entry name, so each TreeMap orders its
                        // element's configurations alphabetically.
                        classPathElementConfigs.put(ent.getName(), 
                                new ConfigInstanceInfo(jarFile, r,
                                        svars, getStatePath(), configEnt.getName(), getAppFileSystemParams().isBootstrap()));
                    }
                }
            }            
        }
        
        // finally, we expect the configs to be in ordered lists, consisting of selected entry and all 
        // remaining entries, so we turn it from a map of sorted maps to a list
        for (Map<String, ConfigInstanceInfo> classPathElementMap : sortedConfigs.values()) {
            // Final order is class path elements from highest to lowest priority with the root
            // last, and entry names alphabetical within each element.
            for (ConfigInstanceInfo configInstanceInfo : classPathElementMap.values()) {
                appArchiveInfo.getConfigInstanceInfoList().add(configInstanceInfo);
            }
        }
        getLogger().trace("sorted app archive configuration list is {}", appArchiveInfo.getConfigInstanceInfoList());

    }
    
    /**
     * Unpack the application configuration archive to the archive state directory.
     *
     * @throws IOException If an I/O error occurs after having initialized the archive directory.
     */
    void unpack() throws IOException {
        // Any IOException triggers failCleanup, which removes the state directory, and is then
        // rethrown.
        try {
        	// createDirectory requires that the parent exists and that the folder itself does not.
        	Files.createDirectory(getStatePath());
            if (getAppFileSystemParams().getAppArchiveFile() != null) {
            	getLogger().trace("unpacking application archive at {} to {}", getAppFileSystemParams().getAppArchiveFile(), getStatePath());
            	try (InputStream archiveStream = Files.newInputStream(getAppFileSystemParams().getAppArchiveFile());
            			JarInputStream jis = new JarInputStream(archiveStream)) {
            		// fragment entries are not unpacked here
					unpack(jis, getStatePath(), (ent) -> !isFragment(appArchiveInfo.getFragmentLocations(), ent.getName()));
				}
            	// Native archives are read from the state path, so this step must follow the jar
            	// unpack.
            	appArchiveInfo.setUnpackedNativeLibraryPath(unpackNative(appArchiveInfo.getNativeLibraryPath(), getStatePath(), getAppFileSystemParams().getAppInstallPath().relativize(getStatePath())));
            	appArchiveInfo.setResolvedClassPath(createResolvedClassPath(appArchiveInfo.getClassPath(), getStatePath()));
                getLogger().trace("unpacked application archive, resolved archive class path is {}", (Object[])appArchiveInfo.getResolvedClassPath());            	
            }
        }
        catch (IOException e) {
            failCleanup();
            throw e;
        }
    }
    
	/**
	 * Plain string equality, with no path normalization or prefix matching.
	 */
	private boolean isFragment(String[] fragmentLocations, String candidate) {
 	   for (String fragmentLocation : fragmentLocations) {
 		   if (candidate.equals(fragmentLocation)) {
 			   return true;
 		   }
 	   }
 	   return false;
	}
}
