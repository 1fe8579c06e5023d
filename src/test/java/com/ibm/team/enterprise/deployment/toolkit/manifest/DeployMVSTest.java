/*
 * Runs the DeployMVS step in a separate JVM on a tar package of three containers, a manifest and a
 * mapper. It then checks the data sets the step leaves in work/zos and the record data set named
 * on the last line of its output. setUp builds the package, and deploy writes the manifest and
 * mapper and starts the step with stubs/bin first on PATH. The record table is compared with an
 * expected one whose temporary data set names are filled in by order of first appearance. A failed
 * run must exit 8 and leave only target data sets behind.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.plugin.command.StepProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DeployMVSTest {
    /**
     * Gives both partitioned containers the same record format, record length, organization and
     * block size.
     */
    private static final String PDS_PROPERTIES = "<property name=\"SYS.id.RECFM\" value=\"FB\"/><property name=\"SYS.id.RECLN\" value=\"80\"/>"
            + "<property name=\"SYS.id.RECORG\" value=\"PO\"/><property name=\"SYS.id.BLKSZ\" value=\"3200\"/>\n";
    /**
     * Covers a container whose deploy type is set at container level, one whose resources set
     * their own, a sequential container, and a deleted section holding one member and one whole
     * sequential container.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"IBM-1047\"?>\n<manifest>\n"
            + "<container name=\"LOADLIB\" type=\"PDS\" deployType=\"LOAD\">\n<!-- load modules -->\n" + PDS_PROPERTIES
            + "<resource name=\"PROGA\" type=\"PDSMember\"/>\n<resource name=\"PROGB\" type=\"PDSMember\"/>\n</container>\n"
            + "<container name=\"COBOL\" type=\"PDS\">\n" + PDS_PROPERTIES
            + "<resource name=\"PROG1\" deployType=\"COBOL\" lastModifiedTimestamp=\"20260102.100000\">\n"
            + "<property name=\"lastModifiedUserid\" value=\"DEV1\"/>\n</resource>\n"
            + "<resource name=\"PROG2\" deployType=\"OBJ\"/>\n</container>\n"
            + "<container name=\"CONFIG.DAT\" type=\"sequential\" deployType=\"TEXT\">\n"
            + "<property name=\"SYS.id.RECORG\" value=\"PS\"/>\n</container>\n"
            + "<deleted>\n<container name=\"COBOL\" type=\"PDS\">\n<resource name=\"OLDPROG\"/>\n</container>\n"
            + "<container name=\"CONFIG.DAT\" type=\"sequential\"/>\n</deleted>\n</manifest>\n";
    /**
     * Every target is named APP.*, and assertFailsAndCleansUp relies on that prefix.
     */
    private static final String MAPPER = "<mapper>\n"
            + "<map><sourceContainer name=\"LOADLIB\"/><targetContainer name=\"APP.LOADLIB\"/></map>\n"
            + "<map><sourceContainer name=\"COBOL\"/><targetContainer name=\"APP.COBOL\"/></map>\n"
            + "<map><sourceContainer name=\"CONFIG.DAT\"/><targetContainer name=\"APP.CONFIG\"/></map>\n</mapper>\n";
    /**
     * Matches names such as DEPLOY.UCDRECV.R7.T120000.M001. The leading DEPLOY is the same text as
     * the last argument that deploy passes to the step.
     */
    private static final Pattern TEMP_DSN = Pattern.compile("DEPLOY\\.UCDRECV\\.R\\d+\\.T\\d{6}\\.M\\d{3}");

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File work;
    private File zos;

    @Before
    public void setUp() throws Exception {
        File pkg = temp.newFolder("pkg");
        work = temp.newFolder("work");
        zos = new File(work, "zos");
        write(new File(pkg, "LOADLIB/PROGA"), "load a");
        write(new File(pkg, "LOADLIB/PROGB"), "load b");
        write(new File(pkg, "COBOL/PROG1"), "cobol 1");
        write(new File(pkg, "COBOL/PROG2"), "object 2");
        write(new File(pkg, "CONFIG.DAT"), "key=value");
        // tar runs inside pkg, so the archive entries are LOADLIB/..., COBOL/... and CONFIG.DAT,
        // with no pkg prefix. inheritIO sends tar's messages to the test log.
        Process tar = new ProcessBuilder("tar", "-cf", new File(work, "package.zip").getPath(), "LOADLIB", "COBOL", "CONFIG.DAT")
                .directory(pkg).inheritIO().start();
        // Waiting here ensures the archive is complete before any test starts the step.
        assertEquals(0, tar.waitFor());
    }

    private static void write(File file, String content) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
    }

    private StepProcess deploy(String manifest, String mapper) throws Exception {
        // The manifest is IBM-1047 text, as on z/OS.
        Files.write(new File(work, "manifest.xml").toPath(), manifest.getBytes("IBM-1047"));
        write(new File(work, "mapper.xml"), mapper);
        // The arguments are the manifest path, the work folder, the mapper path and the DEPLOY
        // prefix. StepProcess.run also points ZOS_DATASETS at work/zos.
        return StepProcess.run(work, Collections.singletonMap("PATH", new File("stubs/bin").getAbsolutePath()
                + File.pathSeparator + System.getenv("PATH")), DeployMVS.class.getName(), new File(work, "manifest.xml").getPath(),
                work.getPath(), new File(work, "mapper.xml").getPath(), "DEPLOY");
    }

    /**
     * A data set is a file or folder named after the data set under work/zos, and a member is a
     * file inside that folder.
     */
    private String read(String dataset) throws Exception {
        return new String(Files.readAllBytes(new File(zos, dataset).toPath()), "UTF-8");
    }

    // A comment in a container once made the step hang, so the test has a time limit.
    @Test(timeout = 120000)
    public void deploysManifestIntoTemporaryDatasets() throws Exception {
        StepProcess step = deploy(MANIFEST, MAPPER);
        // Passing the step's output as the message shows the whole log when the exit code is
        // wrong.
        assertEquals(step.output, 0, step.exitCode);
        assertTrue(new File(zos, "APP.LOADLIB").isDirectory());
        assertTrue(new File(zos, "APP.COBOL").isDirectory());
        assertTrue(new File(zos, "APP.CONFIG").isFile());

        // The step's last output line is taken as the name of the record data set.
        String[] lines = step.output.trim().split("\n");
        String records = read(lines[lines.length - 1]);
        List<String> temps = new ArrayList<String>();
        Matcher matcher = TEMP_DSN.matcher(records);
        // Each distinct temporary name is kept once, in order of first appearance: T0 for the load
        // library, T1 for COBOL and T2 for the config, matching the row order below.
        while (matcher.find()) {
            if (!temps.contains(matcher.group())) {
                temps.add(matcher.group());
            }
        }
        // One temporary data set per deployed container. The deleted entries have none, which is
        // why their SrceDSN fields are empty.
        assertEquals(3, temps.size());
        // PROG1's COBOL type is expected as TEXT, together with the modified stamp and user from
        // the manifest, and PROG2's OBJ type as BINARY. The load library row has no member, so the
        // whole container is copied.
        String expected = "DSNtype;Action;SrceDSN;TargDSN;PDSmem;DepType;MDate;MUser\n"
                + "PDS;UPDATE;T0;APP.LOADLIB;;LOAD;;\n"
                + "PDS;UPDATE;T1;APP.COBOL;PROG1;TEXT;20260102.100000;DEV1\n"
                + "PDS;UPDATE;T1;APP.COBOL;PROG2;BINARY;;\n"
                + "SEQ;UPDATE;T2;APP.CONFIG;;TEXT;;\n"
                + "PDS;DELETE;;APP.COBOL;OLDPROG;;;\n"
                + "SEQ;DELETE;;APP.CONFIG;;;;\n";
        for (int i = 0; i < temps.size(); i++) {
            // Replaces each placeholder "Ti;" with the i-th name found, so the table holds the
            // names the step actually chose.
            expected = expected.replace("T" + i + ";", temps.get(i) + ";");
        }
        assertEquals(expected, records);
        // File.list gives no set order, so the members are sorted before comparing.
        String[] loadMembers = new File(zos, temps.get(0)).list();
        Arrays.sort(loadMembers);
        assertArrayEquals(new String[] {"PROGA", "PROGB"}, loadMembers);
        assertEquals("load a", read(temps.get(0) + "/PROGA"));
        assertEquals("object 2", read(temps.get(1) + "/PROG2"));
        assertEquals("key=value", read(temps.get(2)));
    }

    /**
     * Exit code 8 with the message, and every name left in zos starts with APP., so no temporary
     * data set survives the failure.
     */
    private void assertFailsAndCleansUp(StepProcess step, String message) {
        assertEquals(step.output, 8, step.exitCode);
        assertTrue(step.output, step.output.contains(message));
        for (String name : zos.list()) {
            assertTrue(name, name.startsWith("APP."));
        }
    }

    @Test
    public void failsOnUnmappedContainerOrMissingDeployType() throws Exception {
        // Renaming the CONFIG.DAT mapping to OTHER leaves that container unmapped.
        assertFailsAndCleansUp(deploy(MANIFEST, MAPPER.replace("\"CONFIG.DAT\"", "\"OTHER\"")), "IndexOutOfBoundsException");
        // Without its own deployType, PROG2 has none at either level, because the COBOL container
        // sets none.
        assertFailsAndCleansUp(deploy(MANIFEST.replace(" deployType=\"OBJ\"", ""), MAPPER),
                "Deploy type is not specified in both Container and Resource level");
    }
}
