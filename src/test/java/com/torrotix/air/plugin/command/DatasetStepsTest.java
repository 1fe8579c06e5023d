/*
 * Each test seeds folder/zos, starts one step through StepProcess.step, and checks the exit code,
 * the printed output, the DatasetName or DeletedDatasetName output property, and what is left in
 * folder/zos. A partitioned data set is a folder with a file per member, and a sequential one is a
 * plain file. Generations are data sets named base.GnnnnVnn, and the references (+1) and (0) are
 * expected to resolve to the next and the newest generation.
 */
package com.torrotix.air.plugin.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** AllocateDataset, AllocateDatasetSms, AllocateLike and DeleteDataset on the z/OS stand-in. */
public class DatasetStepsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;
    private File zos;

    @Before
    public void setUp() {
        // JUnit gives each test a fresh root. StepProcess writes input.properties and
        // output.properties here and sets ZOS_DATASETS to folder/zos.
        folder = temp.getRoot();
        zos = new File(folder, "zos");
        zos.mkdirs();
    }

    /**
     * The partitioned attributes are fixed; only the name and deleteDataset vary between calls.
     */
    private StepProcess allocate(String name, String deleteDataset) throws Exception {
        return StepProcess.step(folder, AllocateDataset.class, "dataSetName", name, "deleteDataset", deleteDataset,
                "volumeSerial", "", "primaryQuantity", "5", "secondaryQuantity", "5", "directoryBlocks", "10",
                "recordLength", "80", "blockSize", "3200", "spaceUnit", "TRACKS", "averRecUnit", "---",
                "recordFormat", "F,B", "dataSetNameType", "PDS");
    }

    /**
     * mkdir creates a single level, which is enough because setUp already made zos.
     */
    private File dataset(String name, String... members) throws Exception {
        File dataset = new File(zos, name);
        dataset.mkdir();
        for (String member : members) {
            new File(dataset, member).createNewFile();
        }
        return dataset;
    }

    @Test
    public void allocateDatasetCreatesPds() throws Exception {
        // The name is given quoted, and the output property holds it without quotes.
        StepProcess step = allocate("'TEST.PDS'", "false");
        assertEquals(step.output, 0, step.exitCode);
        assertTrue(new File(zos, "TEST.PDS").isDirectory());
        assertEquals("TEST.PDS", step.outputProperties.getProperty("DatasetName"));
    }

    @Test
    public void allocateDatasetReplacesExistingOnlyWhenAsked() throws Exception {
        File member = new File(dataset("TEST.PDS", "OLD"), "OLD");
        // With deleteDataset false, an existing data set makes the step exit 1 and leaves its
        // member untouched.
        StepProcess kept = allocate("'TEST.PDS'", "false");
        assertEquals(1, kept.exitCode);
        assertTrue(kept.output.contains("already exist"));
        assertTrue(member.exists());

        // With true, the old data set and its member are removed and an empty one is allocated in
        // its place.
        assertEquals(0, allocate("'TEST.PDS'", "true").exitCode);
        assertTrue(new File(zos, "TEST.PDS").isDirectory());
        assertFalse(member.exists());
    }

    @Test
    public void allocateDatasetGivesActualNameOfNewGeneration() throws Exception {
        // With only G0001V00 present, (+1) must become G0002V00.
        dataset("TEST.GDG.G0001V00");
        StepProcess step = allocate("'TEST.GDG(+1)'", "false");
        assertEquals(step.output, 0, step.exitCode);
        assertEquals("TEST.GDG.G0002V00", step.outputProperties.getProperty("DatasetName"));
        assertTrue(new File(zos, "TEST.GDG.G0002V00").isDirectory());
    }

    @Test
    public void allocateDatasetSmsLeavesBlankClassesOut() throws Exception {
        // A storage class of one blank counts as missing and is left out of the command, as the
        // expected text shows. An SMS data set is expected as a plain file.
        StepProcess step = StepProcess.step(folder, AllocateDatasetSms.class, "datasetName", "'TEST.SMS'",
                "deleteDataset", "false", "managementClass", "MC1", "storageClass", " ", "dataClass", "DC1");
        assertEquals(step.output, 0, step.exitCode);
        assertTrue(step.output.contains("da(TEST.SMS) MGMTCLAS(MC1) DATACLAS(DC1) reuse new"));
        assertTrue(new File(zos, "TEST.SMS").isFile());
        assertEquals("TEST.SMS", step.outputProperties.getProperty("DatasetName"));

        // With all three classes blank the step fails and allocates nothing.
        StepProcess noClass = StepProcess.step(folder, AllocateDatasetSms.class, "datasetName", "'TEST.SMS2'",
                "deleteDataset", "false", "managementClass", "", "storageClass", " ", "dataClass", "");
        assertEquals(1, noClass.exitCode);
        assertTrue(noClass.output.contains("At least one class"));
        assertFalse(new File(zos, "TEST.SMS2").exists());
    }

    /**
     * CYL, 2 and 1 are expected back as "space(2,1) CYL" in the command.
     */
    private StepProcess allocateLike(String model) throws Exception {
        return StepProcess.step(folder, AllocateLike.class, "datasetName", "'TEST.NEW'", "likeDatasetName", model,
                "deleteDataset", "false", "volumeSerial", "", "spaceUnit", "CYL", "primaryQuantity", "2",
                "secondaryQuantity", "1");
    }

    @Test
    public void allocateLikeCopiesPartitionedModel() throws Exception {
        // The model is partitioned, so the new data set is expected as a folder too.
        dataset("TEST.MODEL");
        StepProcess step = allocateLike("'TEST.MODEL'");
        assertEquals(step.output, 0, step.exitCode);
        assertTrue(step.output.contains("like(TEST.MODEL) space(2,1) CYL"));
        assertTrue(new File(zos, "TEST.NEW").isDirectory());
    }

    @Test
    public void allocateLikeFailsWithoutModel() throws Exception {
        // With no model the step exits 1 and creates no new data set.
        StepProcess step = allocateLike("'TEST.NONE'");
        assertEquals(1, step.exitCode);
        assertTrue(step.output.contains("Like Dataset TEST.NONE does not exist"));
        assertFalse(new File(zos, "TEST.NEW").exists());
    }

    @Test
    public void deleteDatasetRemovesListedMembers() throws Exception {
        // The member list has lowercase progb, which must match PROGB, and MISSING, which does not
        // exist.
        File dataset = dataset("TEST.PDS", "PROGA", "PROGB", "PROGC");
        StepProcess step = StepProcess.step(folder, DeleteDataset.class, "datasetName", "'TEST.PDS'",
                "membersList", "PROGA\nprogb\nMISSING");
        assertEquals(step.output, 0, step.exitCode);
        // A missing member is skipped with a message rather than failing the step, so only PROGC
        // is left.
        assertTrue(step.output.contains("Skipped deleting MISSING"));
        assertEquals(Arrays.asList("PROGC"), Arrays.asList(dataset.list()));
        assertEquals("TEST.PDS", step.outputProperties.getProperty("DeletedDatasetName"));
    }

    @Test
    public void deleteDatasetRemovesWholeGenerationAndSkipsMissing() throws Exception {
        // With two generations, (0) resolves to G0002V00. An empty member list deletes that whole
        // data set, member included, while G0001V00 stays.
        dataset("TEST.GDG.G0001V00");
        dataset("TEST.GDG.G0002V00", "PROGA");
        StepProcess step = StepProcess.step(folder, DeleteDataset.class, "datasetName", "'TEST.GDG(0)'", "membersList", "");
        assertEquals(step.output, 0, step.exitCode);
        assertEquals("TEST.GDG.G0002V00", step.outputProperties.getProperty("DeletedDatasetName"));
        assertFalse(new File(zos, "TEST.GDG.G0002V00").exists());
        assertTrue(new File(zos, "TEST.GDG.G0001V00").exists());

        // A missing data set is not an error: the step exits 0 and says so.
        StepProcess missing = StepProcess.step(folder, DeleteDataset.class, "datasetName", "'TEST.NONE'", "membersList", "");
        assertEquals(0, missing.exitCode);
        assertTrue(missing.output.contains("Dataset TEST.NONE does not exist"));
    }
}
