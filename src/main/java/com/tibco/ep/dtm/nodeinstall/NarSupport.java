package com.tibco.ep.dtm.nodeinstall;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.logging.InternalErrorException;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utilities for determining the location of the native node archive's contents.
 * <p>
 * The location is dependent on the platform (operating system and possibly the CPU architecture).
 * </p>
 */
class NarSupport
{

    /**
     * Each stem is matched as a substring of a folder name under lib, so "amd64-Linux" matches
     * "amd64-Linux-gpp". "Windows" matches both "amd64-Windows-gpp" and "amd64-Windows-msvc-md".
     */
    private static final String WINDOWS_STEM = "Windows";
    private static final String LINUX_STEM = "amd64-Linux";
    private static final String LINUX_STEM_AARCH64 = "aarch64-Linux";
    private static final String OSX_STEM = "x86_64-MacOSX";

    private static final String LIB_FOLDER_NAME = "lib";
    private static final String JNI_FOLDER_NAME = "jni";
    private static final String SHARED_FOLDER_NAME = "shared";
    private static final String STATIC_FOLDER_NAME = "static";
    private static final String NATIVE_FOLDER_NAME = "native";

    /**
     * Returns the location of the unpacked NAR root.
     *
     * @param parentFolder The folder containing the 'native' folder.
     * @param subFolder The subfolder within the 'native' folder.
     * @return The path.
     */
    static Path getUnpackedNativeArchiveFolderRoot( Path parentFolder, Path subFolder )
    {
        BasicUtils.<Path>assertNotNull( "parentFolder", parentFolder );
        BasicUtils.<Path>assertNotNull( "subFolder", subFolder );
        return parentFolder.resolve( NATIVE_FOLDER_NAME )
            .resolve( subFolder );
    }

    /**
     * Returns the platform stem - that is the substring by which a platform-specific artifact name
     * can be recognized.
     *
     * @return The platform stem for this OS.
     */
    static String getPlatformStemForThisOS( )
    {
        // Only these four OS codes are recognised. Any other code throws rather than returning
        // null, so callers never get a null stem.
        final String osCode = BasicUtils.getDTMOSCode( );

        String platformStem = null;
        if( osCode.equals( "macos_x86_64" ) )
        {
            platformStem = OSX_STEM;
        }
        else if( osCode.equals( "windows_x86_64" ) )
        {
            platformStem = WINDOWS_STEM;
        }
        else if( osCode.equals( "linux_x86_64" ) )
        {
            platformStem = LINUX_STEM;
        }
        else if( osCode.equals( "linux_aarch64" ) )
        {
            platformStem = LINUX_STEM_AARCH64;
        }
        else
        {
            throw new InternalErrorException(
                MessageFormat.format( NodeInstallMessageBundle.NAR_SUPPORT_UNKNOWN_OS_INFO,
                    System.getProperty( "os.name" ),
                    System.getProperty( "os.arch" ),
                    osCode ) );
        }
        return platformStem;
    }

    /**
     * <p>
     * Returns the platform-specific sources in the unpacked native archive (name of the folder
     * containing DLLs and their supporting files).
     * </p>
     * <p>
     * If we have a NAR root of the following layout:
     *
     * <pre>
     * native/lib/aarch64-Linux-gpp
     * native/lib/amd64-Windows-gpp/jni
     * native/lib/amd64-Windows-gpp/shared
     * native/lib/amd64-Windows-gpp/static
     * native/lib/amd64-Windows-msvc-md
     * native/lib/x86_64-MacOSX-clang
     * </pre>
     *
     * and the method is called on a Mac system, it will return paths of jni, shared and static
     * folders within x86_64-MacOSX-clang.
     * </p>
     *
     * @param unpackedNativeRoot The NAR root path (see getUnpackedNativeArchiveFolderRoot).
     * @return A list of paths containing platform-specific archive paths.
     * @throws IOException on IO error.
     */
    static List<Path> getPlatformSpecificLocations( Path unpackedNativeRoot )
        throws IOException
    {
        BasicUtils.<Path>assertNotNull( "unpackedNativeRoot", unpackedNativeRoot );

        // A missing NAR root or lib folder yields an empty list rather than an error. The empty
        // list is immutable.
        if( !Files.isDirectory( unpackedNativeRoot ) )
            return Collections.emptyList( );
        final Path libFolder = unpackedNativeRoot.resolve( LIB_FOLDER_NAME );
        if( !Files.isDirectory( libFolder ) )
            return Collections.emptyList( );

        // Looked up only after the folder checks, so an unknown OS only throws when there is a lib
        // folder to scan.
        final String wantPlatformContains = getPlatformStemForThisOS( );
        final List<Path> paths = new ArrayList<>( );
        try( DirectoryStream<Path> dirStream = Files.newDirectoryStream( libFolder ) )
        {
            for( Path entry : dirStream )
            {
                // Look for potentially interesting folder
                if( entry.getFileName( )
                    .toString( )
                    .contains( wantPlatformContains ) )
                {
                    // The inner stream has its own try so it is closed before the break below
                    // leaves the loop.
                    try( DirectoryStream<Path> platformSpecificDirStream =
                        Files.newDirectoryStream( entry ) )
                    {
                        for( Path platformSpecificEntry : platformSpecificDirStream )
                        {
                            // Only entries named exactly jni, shared or static are collected, in
                            // listing order. Other files and folders are ignored.
                            if( platformSpecificEntry.getFileName( )
                                .toString( )
                                .equals( JNI_FOLDER_NAME )
                                ||
                                platformSpecificEntry.getFileName( )
                                    .toString( )
                                    .equals( SHARED_FOLDER_NAME )
                                ||
                                platformSpecificEntry.getFileName( )
                                    .toString( )
                                    .equals( STATIC_FOLDER_NAME ) )
                            {
                                paths.add( platformSpecificEntry );
                            }
                        }
                    } // endof try

                    // Only the first folder whose name contains the stem is scanned, even if
                    // several match.
                    break;
                }
            }
        }

        return paths;
    }

}
