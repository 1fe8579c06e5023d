/*
 * Runs the CopyArtifacts step in a child JVM against a folder repository that holds MyComp/1.0
 * with a manifest and a package. The tests check where the files land in the working folder. The
 * working version folder is work/comp/<version>/res1, built from directoryOffset, the version and
 * resourceId.
 */
package com.torrotix.air.plugin.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CopyArtifactsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File repository;
    private File work;

    @Before
    public void setUp() throws Exception {
        repository = temp.newFolder("repo");
        work = temp.newFolder("work");
        // The repository layout is base/component/version/file, the same shape
        // getFilePathInRepository builds.
        File version = new File(repository, "MyComp/1.0");
        version.mkdirs();
        Files.write(new File(version, "packageManifest.xml").toPath(), "<manifest/>".getBytes());
        Files.write(new File(version, "package.zip").toPath(), "zip".getBytes());
    }

    private StepProcess copy(String versionName, String repositoryType) throws Exception {
        return StepProcess.step(work, CopyArtifacts.class, "versionName", versionName, "repositoryType", repositoryType,
                "componentName", "MyComp", "basePath", repository.getPath(), "directoryOffset", "comp",
                "resourceId", "res1");
    }

    @Test
    public void copiesVersionIntoCleanedVersionFolder() throws Exception {
        // comp/1.0/res1 joins directoryOffset, the version and resourceId. It is seeded with a
        // stale file to show the folder is emptied.
        File versionFolder = new File(work, "comp/1.0/res1");
        versionFolder.mkdirs();
        File stale = new File(versionFolder, "stale.txt");
        stale.createNewFile();

        StepProcess step = copy("1.0", "HFS");
        assertEquals(step.output, 0, step.exitCode);
        assertEquals("<manifest/>", new String(Files.readAllBytes(new File(versionFolder, "packageManifest.xml").toPath())));
        assertEquals("zip", new String(Files.readAllBytes(new File(versionFolder, "package.zip").toPath())));
        // The stale file is gone, so the folder was cleaned before the copy rather than merged
        // into.
        assertFalse(stale.exists());
    }

    @Test
    public void failsWithoutManifestOrHfs() throws Exception {
        // Version 2.0 has no folder in the repository, so the manifest check fails with exit code
        // 1.
        StepProcess missing = copy("2.0", "HFS");
        assertEquals(1, missing.exitCode);
        assertTrue(missing.output.contains("MyComp/2.0/packageManifest.xml does not exist in the repository"));

        // The version exists, but the repository type is not HFS.
        StepProcess notHfs = copy("1.0", "CODESTATION");
        assertEquals(1, notHfs.exitCode);
        assertTrue(notHfs.output.contains("is stored in CODESTATION instead of HFS"));
        // Neither failed run created the working version folder.
        assertFalse(new File(work, "comp/1.0").exists());
    }
}
