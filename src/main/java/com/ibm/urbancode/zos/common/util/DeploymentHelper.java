package com.ibm.urbancode.zos.common.util;

import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Shared helpers of the deployment steps: input checks, data set names behind a DD, and the
 * paths of the repository, working and deploy folders.
 */
public class DeploymentHelper {

    /**
     * True for null and for a string of only white space.
     */
    public static boolean isNullOrEmpty(String value) {
        // trim() strips only characters up to U+0020, so a value of other Unicode spaces counts as
        // not empty.
        return value == null || value.trim().isEmpty();
    }

    /**
     * Returns the actual data set name, without quotes, that the DD is allocated to. The DD must
     * still be allocated, so callers run this before they free it.
     */
    public static String getGDGActualName(String ddName) throws ZFileException {
        // The DD must be allocated when this runs; opening it reads the data set behind it.
        ZFile ddFile = new ZFile("//DD:" + ddName, "rb");
        try {
            // Every quote is removed, so a name given back as 'TEST.PDS' is returned as TEST.PDS.
            return ddFile.getActualFilename().replace("'", "");
        }
        finally {
            // Closed in finally so the DD is released even when reading the name throws.
            ddFile.close();
        }
    }

    /**
     * For example ("/repo", "MyComp", "1.0", "package.zip") gives /repo/MyComp/1.0/package.zip
     * where the separator is a slash.
     */
    public static String getFilePathInRepository(String repositoryPath, String componentName, String versionName, String fileName) {
        return joinPath(repositoryPath, componentName, versionName, fileName);
    }

    /**
     * The folder is component/version/resource, for example comp/1.0/res1.
     */
    public static String getVersionDirPathInWorkingDir(String workingComponentPath, String versionName, String resourceId) {
        return joinPath(workingComponentPath, versionName, resourceId);
    }

    /**
     * The file lies in the folder that getVersionDirPathInWorkingDir gives for the same version.
     */
    public static String getFilePathInWorkingDir(String workingComponentPath, String versionName, String resourceId, String fileName) {
        return joinPath(getVersionDirPathInWorkingDir(workingComponentPath, versionName, resourceId), fileName);
    }

    /**
     * The folder is base/resource/component, for example deploy/res1/MyComp; versions lie below
     * it.
     */
    public static String getComponentPathInDeployBasePath(String deployBasePath, String resourceId, String componentName) {
        return joinPath(deployBasePath, resourceId, componentName);
    }

    public static void validateFileExist(String path, String message) throws FileNotFoundException {
        // isFile is false for a folder as well, so a folder at the path also throws with the
        // message.
        if (!new File(path).isFile()) {
            throw new FileNotFoundException(message);
        }
    }

    /**
     * Removes the folder with all that is below it. A missing folder is left alone.
     */
    public static void cleanDir(String path) throws IOException {
        deleteRecursively(new File(path));
    }

    public static boolean directoryExist(String path) {
        return new File(path).isDirectory();
    }

    private static void deleteRecursively(File file) throws IOException {
        // A link is removed itself; what it points to is left alone.
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // delete only removes an empty folder, so children go first. exists() follows links and is
        // false for a broken one, so the link check still lets it be removed. A failed delete
        // throws rather than leave part of the tree.
        if ((file.exists() || Files.isSymbolicLink(file.toPath())) && !file.delete()) {
            throw new IOException("Cannot delete " + file.getAbsolutePath());
        }
    }

    /**
     * Parts are joined as given, with no trimming of separators. A null first part throws
     * NullPointerException; a null later part is appended as "null".
     */
    private static String joinPath(String first, String... more) {
        StringBuilder path = new StringBuilder(first);
        for (String part : more) {
            path.append(File.separator).append(part);
        }
        return path.toString();
    }
}
