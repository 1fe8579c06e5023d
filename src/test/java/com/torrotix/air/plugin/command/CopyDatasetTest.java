/*
 * Calls CopyDataset.execute directly with input properties and captures System.out. It then reads
 * the IEBCOPY control cards and the REXX script that the step leaves in java.io.tmpdir. newFile
 * picks the COPY* file with a given suffix that was not there before the call. The tests check the
 * card layout, the allocation lines in the script, and the rejection of bad inputs, each with
 * return code 8.
 */
package com.torrotix.air.plugin.command;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The step's REXX script needs TSO and IEBCOPY, which only z/OS has, so execute() runs here in
 * the test's JVM on the z/OS stand-in's data sets in $ZOS_DATASETS, and the script fails to run.
 */
public class CopyDatasetTest {
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    /**
     * The original stream is kept so tearDown can restore it; otherwise later tests in the same
     * JVM would print into this buffer.
     */
    private final PrintStream systemOut = System.out;
    private final File tmpdir = new File(System.getProperty("java.io.tmpdir"));

    @Before
    public void setUp() {
        for (String name : new String[] {"TEST.SRC1", "TEST.SRC2", "TEST.TARGET"}) {
            // Each data set is a folder under ZOS_DATASETS. mkdirs leaves folders that already
            // exist as they are.
            new File(System.getenv("ZOS_DATASETS"), name).mkdirs();
        }
        // Autoflush, so each println reaches the buffer before the assertions read it.
        System.setOut(new PrintStream(output, true));
    }

    @After
    public void tearDown() {
        System.setOut(systemOut);
    }

    private int copy(String sourcePDS, String toPDS, String includeMembers, String excludeMembers) {
        Properties input = new Properties();
        input.setProperty("sourcePDS", sourcePDS);
        input.setProperty("toPDS", toPDS);
        input.setProperty("includeMembers", includeMembers);
        input.setProperty("excludeMembers", excludeMembers);
        input.setProperty("isLoadModule", "false");
        // The empty Properties receives the step's output properties, which these tests do not
        // check.
        return new CopyDataset(input, new Properties()).execute();
    }

    /**
     * Matching against a snapshot of names taken before the call skips COPY files left by earlier
     * runs. The first new match is returned.
     */
    private String newFile(Set<String> before, String suffix) throws Exception {
        for (File file : tmpdir.listFiles()) {
            if (file.getName().startsWith("COPY") && file.getName().endsWith(suffix) && !before.contains(file.getName())) {
                return new String(Files.readAllBytes(file.toPath()));
            }
        }
        throw new AssertionError("no new COPY*" + suffix + " in " + tmpdir);
    }

    @Test
    public void writesControlCardsAndScript() throws Exception {
        Set<String> before = new HashSet<String>(Arrays.asList(tmpdir.list()));
        // 'test.src1' becomes TEST.SRC1 on INDD0, and 'TEST.SRC2',R becomes INDD1 with the replace
        // flag. Among the members, PROGA stays plain and progb,NEWB,R becomes ((PROGB,NEWB,R)).
        // The return code is 8 because the script cannot run here.
        assertEquals(8, copy("'test.src1'\n'TEST.SRC2',R", "'TEST.TARGET'", "PROGA\nprogb,NEWB,R", ""));

        // Each card is an 80-column record padded with blanks, and the cards are joined with no
        // line breaks.
        String cards = StringUtils.rightPad("COPERST1 COPY OUTDD=SYSUT2", 80)
                + StringUtils.rightPad("              INDD=(INDD0)", 80)
                + StringUtils.rightPad("              INDD=((INDD1,R))", 80)
                + StringUtils.rightPad("         SELECT MEMBER=PROGA", 80)
                + StringUtils.rightPad("         SELECT MEMBER=((PROGB,NEWB,R))", 80);
        assertEquals(cards, newFile(before, ".SYSIN"));
        String script = newFile(before, ".rexx");
        // Each source is allocated to its INDD name and the target to SYSUT2, the names the cards
        // refer to.
        assertTrue(script.contains("\"ALLOC DATASET('TEST.SRC1') DDNAME(INDD0) SHR  REUSE\""));
        assertTrue(script.contains("\"ALLOC DATASET('TEST.SRC2') DDNAME(INDD1) SHR  REUSE\""));
        assertTrue(script.contains("\"ALLOC DATASET('TEST.TARGET') DDNAME(SYSUT2) SHR  REUSE\""));
        assertTrue(script.contains("ADDRESS TSO 'IEBCOPY'"));
        assertTrue(output.toString().contains("Program terminated with return code"));
    }

    @Test
    public void rejectsInvalidInputs() {
        // The buffer keeps growing across the four calls. Each check looks for its own message,
        // here for include and exclude both being given.
        assertEquals(8, copy("TEST.SRC1", "TEST.TARGET", "PROGA", "PROGB"));
        assertTrue(output.toString().contains("mutually exclusive"));
        // A wildcard is rejected in the include list.
        assertEquals(8, copy("TEST.SRC1", "TEST.TARGET", "PROG*", ""));
        assertTrue(output.toString().contains("'Include Members' contains wildcard"));
        // Only ,R is shown as an accepted suffix, so ,X on the first source line is a format
        // error.
        assertEquals(8, copy("TEST.SRC1,X", "TEST.TARGET", "", ""));
        assertTrue(output.toString().contains("Incorrect format at line no. 1"));
        // The second source, once unquoted, is the target data set itself.
        assertEquals(8, copy("TEST.SRC1\n'TEST.TARGET'", "TEST.TARGET", "", ""));
        assertTrue(output.toString().contains("have same dataset TEST.TARGET"));
    }
}
