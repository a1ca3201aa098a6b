/*
 * Prints one line per regular file in the directory given as the sole argument, showing a jar's
 * manifest version or else its size and last-modified time. main checks the argument, getReport
 * walks the directory's immediate files, and the File overload of getJarVersion opens each file as
 * a jar and hands it to the JarFile overload for the manifest lookup.
 */
package com.tibco.ep.dtm.snapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public final class JarVersionReport
{
    public static void main(String[] args) throws Exception
    {
        if (args.length != 1 || args[0] == null) throw new Exception("Incorrect number of arguments.");
        File directory = new File(args[0]);
        if (directory.isDirectory() == false) throw new Exception("Directory not found: "+args[0]);
        List<String> report = getReport(directory);
        for (String row : report)
            System.out.println(row);
    }

    public static List<String> getReport(File directory)
    {
        List<String> report = new ArrayList<>();
        String[] children = directory.list();
        for (String child : children)
        {
            File childFile = new File(directory, child);
            // Subdirectories and other non-files are skipped, and rows follow the order that
            // list() returns.
            if (childFile.isFile() == false) continue;
            report.add(getJarVersion(childFile));
        }
        return report;
    }

    private static String getJarVersion(File jarFile)
    {
        JarFile jar = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            String filename = jarFile.getName();
            sb.append("    "+filename+": ");
            try
            {
                // An IOException here means the file cannot be read as a jar, so its row falls
                // back to size and timestamp.
                jar = new JarFile(jarFile);
            }
            catch (IOException ex) // not a jar file
            {
                sb.append("size="+jarFile.length()+", last modified="+new Date(jarFile.lastModified()));
                return sb.toString();
            }
            
            String attributeValue = getJarVersion(jar);
            if (attributeValue == null) sb.append("No version info: size="+jarFile.length()+", last modified="+new Date(jarFile.lastModified()));
            else sb.append(attributeValue);

            try { jar.close(); } catch (IOException ignore) { }
        } catch (Throwable ex)
        {
            // Catching Throwable stops one bad file from ending the whole report; the message goes
            // into that file's row.
            sb.append("Problem getting version information: "+ex.getMessage());
        }
        return sb.toString();
    }

    private static String getJarVersion(JarFile jarFile)
    {
        try
        {
            Attributes mainAttributes = jarFile.getManifest().getMainAttributes();
    
            Set<Object> keys = mainAttributes.keySet();
            for (Object key : keys)
            {
                String keyString = key.toString();
                // Matches any key whose name is a prefix of this string, so the
                // Implementation-Version attribute itself matches.
                if ("Implementation-Version:".startsWith(keyString))
                    return mainAttributes.getValue((Attributes.Name)key);
            }
            return null;
        } catch (Throwable t)
        {
            // A jar without a manifest makes getManifest return null; the exception that follows
            // lands here and yields the no-version row.
            return null;
        }

    }

}
