/*
 * Reads the nested fragment JARs of the application archive into one map of fragment state keyed
 * by fragment ID, then unpacks those fragments and collects their configuration files. init must
 * run first: it fills fragmentInfoMap, checks every node type's fragment IDs against it and prunes
 * it to the current node type's closure. loadConfigsAndUnpack then reads that same map to choose
 * which archive entries to extract, where each one goes, and which fragments get configs. Any
 * IOException, ConfigException or ValidationException during unpacking triggers failCleanup before
 * it is rethrown.
 */
package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.FileUtils;
import com.tibco.ep.dtm.configuration.hocon.util.ValidationException;
import com.typesafe.config.ConfigException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

/**
 * Loads fragment state and configs from the application archive for later installation into the node archive. In
 * addition, removes from the fragment info map any fragments not rooted at a member of the node type.
 */
class FragmentManager
    extends ArchiveManager
{
    
    /**
     * Matched against the whole path string of each direct child of a class path directory.
     */
    private static final String CONFIG_FILE_SUFFIX = ".conf";
    
    /**
     * Subfolder of the app install path that becomes this manager's state path; each fragment is
     * unpacked into a folder under it named by its ID.
     */
    private static final String FRAGMENT_FOLDER_NAME = "fragments";
    
    private final AppArchiveInfo appArchiveInfo;
    
    private final AppDefinitionInfo appDefinitionInfo;
    
    private final NodeDeployConfigInfo nodeDeployConfigInfo;
    
    /**
     * The one FragmentInfo per ID, shared across all nesting levels. init returns this same
     * instance after pruning, and later steps look fragments up in it by ID or by location.
     */
    private final Map<String, FragmentInfo> fragmentInfoMap = new HashMap<>();
    
    /**
     * Null means there is no node type, and every fragment owned by the application becomes
     * runnable.
     */
    private final Set<String> allowableFragmentIDs;
    
    /**
     * The allowable IDs are computed once here from the node type, so later changes to the deploy
     * config do not reach them.
     */
    FragmentManager(AppFileSystemParams appFileSystemParams, AppArchiveInfo appArchiveInfo,
                    AppDefinitionInfo appDefinitionInfo, NodeDeployConfigInfo nodeDeployConfigInfo)
    {
        
        // A null params object passes a null state path to the superclass instead of being
        // dereferenced here.
        super(appFileSystemParams, appFileSystemParams == null ? null
            : appFileSystemParams.getAppInstallPath().resolve(FRAGMENT_FOLDER_NAME));
        BasicUtils.assertNotNull("appArchiveInfo", appArchiveInfo);
        BasicUtils.assertNotNull("appDefinitionInfo", appDefinitionInfo);
        BasicUtils.assertNotNull("nodeDeployConfigInfo", nodeDeployConfigInfo);
        this.appArchiveInfo = appArchiveInfo;
        this.appDefinitionInfo = appDefinitionInfo;
        this.nodeDeployConfigInfo = nodeDeployConfigInfo;
        this.allowableFragmentIDs = appDefinitionInfo.getAllowableFragmentIDs(nodeDeployConfigInfo.getNodeType());
    }
    
    /**
     * The order matters: the map must be complete before validation, and pruning looks up each
     * allowable ID and uses the result with no null check.
     */
    Map<String, FragmentInfo> init()
        throws IOException, ValidationException
    {
        
        // With no archive file the map stays empty, so any fragment ID named by a node type is
        // reported as unknown.
        if (getAppFileSystemParams().getAppArchiveFile() != null)
        {
            try (InputStream archiveStream = Files.newInputStream(getAppFileSystemParams().getAppArchiveFile());
                JarInputStream jarInputStream = new JarInputStream(archiveStream))
            {
                initFragmentInfo(jarInputStream, appArchiveInfo);
            }
        }
        
        validateNodeTypeFragmentIDs();
        
        removeNonNodeTypeFragmentInfo();
        
        return fragmentInfoMap;
    }
    
    /**
     * Walks one archive depth first and returns the fragments directly inside it. For example, if
     * the app archive lists a.jar and a.jar lists b.jar, the call for a.jar returns [B], A's
     * dependents become [B], and the top call returns [A].
     */
    private List<FragmentInfo> initFragmentInfo(JarInputStream jarInputStream, ArchiveInfo owningInfo)
        throws IOException, ValidationException
    {
        
        getLogger().trace("initializing fragment state from {}", owningInfo.getSourceDesc());
        
        List<FragmentInfo> dependentFragmentInfoList = new ArrayList<>();
        // A mutable copy, so each location found can be crossed off; whatever is left at the end
        // was listed in the metadata but never found. Duplicate metadata entries collapse into
        // one.
        Set<String> metaDataFragmentLocations = new HashSet<>(Arrays.asList(owningInfo.getFragmentLocations()));
        
        JarEntry ent;
        while ((ent = jarInputStream.getNextJarEntry()) != null)
        {
            
            // If this entry is listed in the archive's metadata then
            // it's a fragment archive. If not, ignore it. We'll error
            // out later if any of the expected fragment archives weren't
            // there.
            
            if (!metaDataFragmentLocations.contains(ent.getName()))
            {
                getLogger().trace("ignoring non-fragment entry {}", ent.getName());
                continue;
            }
            
            metaDataFragmentLocations.remove(ent.getName());
            
            // The nested reader sits on the outer stream at this entry, so it sees only this
            // entry's bytes before the outer loop moves on.
            JarInputStream depJarStream = new JarInputStream(jarInputStream);
            
            Manifest manifest = depJarStream.getManifest();
            
            // A nested archive without a manifest cannot describe a fragment, so it is rejected.
            if (manifest == null)
            {
                depJarStream.close();
                throw new ValidationException(
                    MessageFormat.format(NodeInstallMessageBundle.ARCHIVE_MANAGER_NO_MANIFEST, ent.getName()));
            }
            
            // A fragment ID seen before must come from the same location.
            
            FragmentInfo fragmentInfo = new FragmentInfo(ent.getName(), manifest, owningInfo, appArchiveInfo);
            
            getLogger().trace("created state for fragment {}", fragmentInfo);
            
            // When the ID was seen before, the existing instance is reused, so a fragment nested
            // under several owners is still one FragmentInfo that lists each owner once.
            if (fragmentInfoMap.containsKey(fragmentInfo.getID()))
            {
                if (!fragmentInfo.getLocation().equals(fragmentInfoMap.get(fragmentInfo.getID()).getLocation()))
                {
                    depJarStream.close();
                    String existingSourceDesc = fragmentInfoMap.get(fragmentInfo.getID()).getSourceDesc();
                    String incomingSourceDesc = fragmentInfo.getSourceDesc();
                    throw new ValidationException(
                        MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_MANAGER_FRAGMENT_LOCATION_MISMATCH,
                            fragmentInfo.getID(), existingSourceDesc, incomingSourceDesc));
                }
                
                fragmentInfo = fragmentInfoMap.get(fragmentInfo.getID());
                if (!fragmentInfo.getOwningArchiveInfo().contains(owningInfo))
                {
                    fragmentInfo.getOwningArchiveInfo().add(owningInfo);
                }
            }
            else
            {
                fragmentInfoMap.put(fragmentInfo.getID(), fragmentInfo);
            }
            
            // Runs for reused instances too, so the dependent list from the most recent occurrence
            // replaces any earlier one.
            fragmentInfo.setDependentFragments(initFragmentInfo(depJarStream, fragmentInfo));
            
            dependentFragmentInfoList.add(fragmentInfo);
        }
        
        // Builds a quoted list such as "x.jar", "y.jar" from the locations still left. The set's
        // order is unspecified.
        if (metaDataFragmentLocations.size() > 0)
        {
            StringBuilder sb = new StringBuilder();
            for (String metaDataFragmentLocation : metaDataFragmentLocations)
            {
                sb.append('"');
                sb.append(metaDataFragmentLocation);
                sb.append("\", ");
            }
            
            // Removes the trailing ", "; at least one location was appended, so the length is at
            // least 4.
            sb.setLength(sb.length() - 2);
            
            throw new ValidationException(
                MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_IDS,
                    owningInfo.getSourceDesc(), sb.toString()));
        }
        
        getLogger().trace("initialized fragment state from {}, dependent fragment list is {}", owningInfo.getSourceDesc(),
            dependentFragmentInfoList);
        
        return dependentFragmentInfoList;
    }
    
    /**
     * Gathers the errors for every node type into one buffer, so a single exception reports all
     * bad IDs at once.
     */
    private void validateNodeTypeFragmentIDs()
        throws ValidationException
    {
        
        // The node type fragment IDs for all node types in the application
        // definition must name fragments in the fragment info map, and only
        // top-level fragments (those owned by the application archive).
        
        StringBuilder errorBuffer = new StringBuilder();
        for (Map.Entry<String, Set<String>> ent : appDefinitionInfo.getAllNodeTypeFragmentIDs().entrySet())
        {
            String nodeType = ent.getKey();
            Set<String> currentNodeTypeFragmentIDs = ent.getValue();
            // Node types with a null ID set are skipped.
            if (currentNodeTypeFragmentIDs != null)
            {
                
                StringBuilder currentUnknownIDs = new StringBuilder();
                StringBuilder currentNonTopLevelIDs = new StringBuilder();
                for (String nodeTypeFragmentID : currentNodeTypeFragmentIDs)
                {
                    FragmentInfo candidate = fragmentInfoMap.get(nodeTypeFragmentID);
                    if (candidate == null)
                    {
                        currentUnknownIDs.append('"');
                        currentUnknownIDs.append(nodeTypeFragmentID);
                        currentUnknownIDs.append("\", ");
                    }
                    else if (!candidate.isOwnedByApplication())
                    {
                        currentNonTopLevelIDs.append('"');
                        currentNonTopLevelIDs.append(nodeTypeFragmentID);
                        currentNonTopLevelIDs.append("\", ");
                    }
                }
                
                // Any appended ID adds at least 4 characters (two quotes plus ", "), even when the
                // ID is empty, so a length above 2 means at least one ID.
                if (currentUnknownIDs.length() > 2)
                {
                    currentUnknownIDs.setLength(currentUnknownIDs.length() - 2);
                    errorBuffer.append(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_MANAGER_UNKNOWN_FRAGMENT_ID,
                        currentUnknownIDs, nodeType));
                    errorBuffer.append(", ");
                }
                
                if (currentNonTopLevelIDs.length() > 2)
                {
                    currentNonTopLevelIDs.setLength(currentNonTopLevelIDs.length() - 2);
                    errorBuffer.append(
                        MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_MANAGER_NON_TOP_LEVEL_FRAGMENT_ID,
                            currentNonTopLevelIDs, nodeType));
                    errorBuffer.append(", ");
                }
            }
        }
        
        // Same trimming rule: each appended message is followed by ", ", which is cut off before
        // the exception is built.
        if (errorBuffer.length() > 2)
        {
            errorBuffer.setLength(errorBuffer.length() - 2);
            throw new ValidationException(MessageFormat.format(NodeInstallMessageBundle.FRAGMENT_MANAGER_INVALID_FRAGMENT_IDS,
                getAppFileSystemParams().getAppArchiveFile(), errorBuffer.toString()));
        }
    }
    
    // Delete all fragment info references not reachable from the node type's
    // fragment list, marking the fragments in that list runnable by an engine.
    // Without a node type, all application-owned fragments are runnable.
    private void removeNonNodeTypeFragmentInfo()
    {
        if (allowableFragmentIDs == null)
        {
            getLogger().trace("no node type, all fragments permitted");
            for (FragmentInfo fragmentInfo : fragmentInfoMap.values())
            {
                if (fragmentInfo.isOwnedByApplication())
                {
                    fragmentInfo.setRunnableByEngine(true);
                    getLogger().trace(
                        "fragment {} is owned by the application, so can be run by an engine",
                        fragmentInfo);
                }
            }
            
            return;
        }
        
        // Fragments not reachable from the node type's list are dropped from the map, so later
        // unpacking and config loading never see them.
        getLogger().trace("removing all fragments not rooted at node type \"{}\"",
            nodeDeployConfigInfo.getNodeType());
        
        // Get closure of fragment IDs allowable, which are those reachable through dependent
        // fragment lists.
        
        Set<String> fragmentIDClosure = new HashSet<>();
        // Only the node type's own fragment IDs are marked runnable. Their dependents join the
        // closure and stay in the map, but they are not marked runnable here.
        for (String nodeTypeFragmentID : allowableFragmentIDs)
        {
            FragmentInfo fragmentInfo = fragmentInfoMap.get(nodeTypeFragmentID);
            
            fragmentInfo.setRunnableByEngine(true);
            
            addMeAndMyDependentFragments(fragmentIDClosure, fragmentInfo);
            
            getLogger().trace(
                "fragment {} is a node type member and owned by the application, so can be run by an engine"
                , fragmentInfo);
        }
        
        getLogger().trace("closure of allowable fragment IDs for node type is {}", fragmentIDClosure);
        
        // Removal goes through the iterator, so the key set is never changed while it is being
        // walked.
        Iterator<String> i = fragmentInfoMap.keySet().iterator();
        while (i.hasNext())
        {
            String fragmentID = i.next();
            if (!fragmentIDClosure.contains(fragmentID))
            {
                getLogger().trace(
                    "removing fragment ID {} from info map, not in closure of allowable fragment IDs for node type"
                    , fragmentID);
                i.remove();
            }
        }
    }
    
    /**
     * The visited check stops repeat visits and loops. If A and C both depend on B, B is added
     * once and its subtree is walked once.
     */
    private void addMeAndMyDependentFragments(Set<String> closureIDs, FragmentInfo fragmentInfo)
    {
        
        if (closureIDs.contains(fragmentInfo.getID()))
        {
            return;
        }
        
        closureIDs.add(fragmentInfo.getID());
        
        for (FragmentInfo dependentFragmentInfo : fragmentInfo.getDependentFragments())
        {
            addMeAndMyDependentFragments(closureIDs, dependentFragmentInfo);
        }
    }
    
    /**
     * Must follow init, because it reads the pruned map and the runnable flags that init sets.
     */
    void loadConfigsAndUnpack(Map<String, EngineInfo> engineInfoMap)
        throws IOException, ConfigException, ValidationException
    {
        
        try
        {
            
            // createDirectory fails if the folder already exists or its parent is missing. That
            // IOException is caught below, so cleanup still runs.
            Files.createDirectory(getStatePath());
            
            if (getAppFileSystemParams().getAppArchiveFile() != null)
            {
                
                getLogger().trace("unpacking fragment archives in {} to {}",
                    getAppFileSystemParams().getAppArchiveFile(), getStatePath());
                
                // Shared across all top-level fragments and their nested ones, so a fragment
                // reachable from several owners is extracted only once.
                Set<String> seenIDs = new HashSet<>();
                try (JarFile jarFile = new JarFile(getAppFileSystemParams().getAppArchiveFile().toFile()))
                {
                    for (String fragmentLocation : appArchiveInfo.getFragmentLocations())
                    {
                        // Each top-level location was confirmed present in the archive by init's
                        // scan, so the entry is expected to exist.
                        JarEntry ent = jarFile.getJarEntry(fragmentLocation);
                        // A null result means the fragment was pruned as outside the node type, so
                        // its archive is not extracted.
                        FragmentInfo fragmentInfo = getFragmentInfoWithLocation(fragmentLocation);
                        if (fragmentInfo != null)
                        {
                            try (InputStream is = jarFile.getInputStream(ent))
                            {
                                unpackFragment(is, fragmentInfo, seenIDs);
                            }
                        }
                        else
                        {
                            getLogger().trace(
                                "ignoring fragment at {}, not part of this node's type's fragment list",
                                fragmentLocation);
                        }
                    }
                }
                
                getLogger().trace("unpacked fragment archives");
                
                // Runs only after every fragment is unpacked, because config loading needs the
                // resolved class paths that unpacking sets.
                addConfigFiles(engineInfoMap);
            }
            
        }
        catch (IOException | ConfigException | ValidationException e)
        {
            // Any partial state written so far is cleaned up before the original exception is
            // rethrown unchanged.
            failCleanup();
            throw e;
        }
    }
    
    /**
     * Extracts one fragment archive into its own folder, then records its native library path and
     * resolved class path.
     */
    private void unpackFragment(InputStream is, FragmentInfo fragmentInfo, Set<String> seenIDs)
        throws IOException, ConfigException, ValidationException
    {
        
        // The ID is marked as seen before extraction starts.
        if (seenIDs.contains(fragmentInfo.getID()))
        {
            getLogger().trace("ignoring fragment {}, already unpacked", fragmentInfo.getID());
            return;
        }
        
        seenIDs.add(fragmentInfo.getID());
        
        fragmentInfo.setFragmentFolder(getStatePath().resolve(fragmentInfo.getID()));
        
        getLogger().trace("unpacking fragment {} to {}", fragmentInfo.getID(), fragmentInfo.getFragmentFolder());
        
        Files.createDirectories(fragmentInfo.getFragmentFolder());
        
        // Nested fragment archives are unpacked recursively into their own folders.
        JarInputStream jarInputStream = new JarInputStream(is);
        // Reads the same stream the caller opened. Nested fragments consume their bytes through a
        // recursive call that shares this reader.
        JarEntry jarEntry;
        while ((jarEntry = jarInputStream.getNextJarEntry()) != null)
        {
            
            Path fragmentFolder = fragmentInfo.getFragmentFolder().normalize();
            Path targetFile = fragmentFolder.resolve(jarEntry.getName()).normalize();
            
            // An entry whose name matches a known fragment location is a nested fragment. It goes
            // to its own folder rather than being written here. A nested archive not in the map,
            // for example a pruned one, is written out as an ordinary file.
            FragmentInfo dependentFragmentInfo = getFragmentInfoWithLocation(jarEntry.getName());
            if (dependentFragmentInfo != null)
            {
                unpackFragment(jarInputStream, dependentFragmentInfo, seenIDs);
                continue;
            }
            
            // Normalizing before the prefix check keeps entries inside the folder. For example,
            // "../x" from fragments/A normalizes to fragments/x, which is outside fragments/A and
            // is rejected.
            if (!targetFile.startsWith(fragmentFolder))
            {
                throw new IOException(MessageFormat.format("archive entry \"{0}\" of fragment {1} is outside of {2}",
                    jarEntry.getName(), fragmentInfo.getID(), fragmentFolder));
            }
            
            if (jarEntry.isDirectory())
            {
                getLogger().trace("creating directory {}", targetFile);
                Files.createDirectories(targetFile);
            }
            else
            {
                Path parentFile = targetFile.getParent();
                // The target lies strictly inside the fragment folder, so it has a parent.
                assert parentFile != null;
                
                getLogger().trace("creating file {}", targetFile);
                
                // Parents are created for each file, because archives need not hold directory
                // entries before the files inside them.
                Files.createDirectories(parentFile);
                
                try (OutputStream os = Files.newOutputStream(targetFile))
                {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read returns -1 at the end of the current entry, which ends the copy for
                    // that file only.
                    while ((n = jarInputStream.read(buffer)) > 0)
                    {
                        os.write(buffer, 0, n);
                    }
                }
            }
        }
        
        // The fragment folder is passed both as an absolute path and relative to the app install
        // path.
        fragmentInfo.setUnpackedNativeLibraryPath(
            unpackNative(fragmentInfo.getNativeLibraryPath(), fragmentInfo.getFragmentFolder(),
                getAppFileSystemParams().getAppInstallPath().relativize(fragmentInfo.getFragmentFolder())));
        
        // Computed after all entries are written. Nested dependents were unpacked earlier by
        // recursion, so their class paths already exist.
        Path[] resolvedClassPath = createResolvedClassPath(fragmentInfo.getClassPath(), fragmentInfo.getFragmentFolder());
        
        getLogger().trace("unpacked fragment archive, resolved archive class path is {}", (Object[]) resolvedClassPath);
        
        fragmentInfo.setResolvedClassPath(resolvedClassPath);
    }
    
    /**
     * A linear scan by location that returns the first match in the map's iteration order, or null
     * if none matches.
     */
    private FragmentInfo getFragmentInfoWithLocation(String wantFragmentLocation)
    {
        
        for (FragmentInfo fragmentInfo : fragmentInfoMap.values())
        {
            if (fragmentInfo.getLocation().equals(wantFragmentLocation))
            {
                return fragmentInfo;
            }
        }
        
        return null;
    }
    
    private void addConfigFiles(Map<String, EngineInfo> engineInfoMap)
        throws IOException, ValidationException, ConfigException
    {
        
        // System variables are loaded once and shared by every config instance created below.
        Properties svars = ConfigInstanceInfo.loadSvars(BasicUtils.getDefaultProperties(getAppFileSystemParams().getNodeName()),
            getAppFileSystemParams().getSvarsFile(), getAppFileSystemParams().getSvars());
        
        for (FragmentInfo fragmentInfo : fragmentInfoMap.values())
        {
            // Only runnable fragments get configs, but their lists draw on the class path of the
            // fragment plus its dependencies.
            if (fragmentInfo.isRunnableByEngine())
            {
                
                getLogger().trace("loading configs on class path of top-level fragment archive at {}",
                    fragmentInfo.getSourceDesc());
                
                Path[] classPath = fragmentInfo.getFragmentAndDependenciesResolvedClassPath();
                
                // Class path elements are visited from last to first.
                
                for (int i = classPath.length - 1; i >= 0; i--)
                {
                    Path classPathElt = classPath[i];
                    addConfigFiles(fragmentInfo.getConfigInstanceInfoList(), classPathElt, svars,
                        fragmentInfo.getFragmentFolder(), fragmentInfo.getSourceDesc(),
                        getEngineNamesForFragment(engineInfoMap, fragmentInfo.getID()));
                }
                
                getLogger().trace("sorted fragment archive configuration list is {}",
                    fragmentInfo.getConfigInstanceInfoList());
            }
            else
            {
                getLogger().trace(
                    "ignoring configs on class path of dependent fragment archive at {}", fragmentInfo.getSourceDesc()
                );
            }
        }
    }
    
    /**
     * Scans only the direct children of a directory element. Elements that are not directories,
     * such as archive files, add nothing.
     */
    private void addConfigFiles(List<ConfigInstanceInfo> configInfoList, Path classPathElement, Properties svars,
                                Path rootFolder, String sourceDesc, Set<String> engineNames)
        throws IOException, ValidationException, ConfigException
    {
        
        getLogger().trace("loading configs on archive class path element {}", classPathElement);
        
        if (Files.isDirectory(classPathElement))
        {
            // Uses the natural order of Path, so a.conf is added before b.conf within one element.
            Set<Path> sortedConfigs = new TreeSet<>();
            try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(classPathElement))
            {
                for (Path entry : dirStream)
                {
                    if (entry.toString().endsWith(CONFIG_FILE_SUFFIX))
                    {
                        sortedConfigs.add(entry);
                        getLogger().trace("entry {} is in class path element {}", entry, classPathElement);
                    }
                }
            }
            
            for (Path configFile : sortedConfigs)
            {
                // The source description is the fragment's description, a colon, and the config
                // path relative to the fragment folder with forward slashes, such as
                // desc:classes/app.conf.
                StringBuilder sourceDescBuilder = new StringBuilder();
                sourceDescBuilder.append(sourceDesc);
                sourceDescBuilder.append(':');
                sourceDescBuilder.append(FileUtils.toForwardSlashPath(rootFolder.relativize(configFile)));
                configInfoList.add(new ConfigInstanceInfo(configFile, svars, sourceDescBuilder.toString(),
                    getAppFileSystemParams().isBootstrap(), engineNames));
            }
        }
        else
        {
            getLogger().trace("ignoring class path element {}, not a directory", classPathElement);
        }
    }
    
    /**
     * Returns the names of engines whose fragment has this ID, or an empty set when none does.
     */
    private Set<String> getEngineNamesForFragment(Map<String, EngineInfo> engineInfoMap, String fragmentID)
    {
        
        Set<String> engineNames = new HashSet<>();
        for (EngineInfo engineInfo : engineInfoMap.values())
        {
            if (engineInfo.getFragmentInfo().getID().equals(fragmentID))
            {
                engineNames.add(engineInfo.getName());
            }
        }
        
        return engineNames;
    }
}
