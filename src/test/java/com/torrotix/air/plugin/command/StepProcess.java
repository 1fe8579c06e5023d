/*
 * Runs a step's main class in a new JVM that uses the test's own java and class path. The child
 * works in the given folder, ZOS_DATASETS points at folder/zos, and standard output and error are
 * captured together. step writes input.properties from name and value pairs, passes the input and
 * output file names as the two arguments, and loads output.properties if the step wrote it. Tests
 * call run directly for steps that take other arguments.
 */
package com.torrotix.air.plugin.command;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Starts a step the way the agent does: a child JVM in the folder, with the data sets of the z/OS
 * stand-in in folder/zos.
 */
public class StepProcess {
    public final int exitCode;
    public final String output;
    /**
     * Stays empty when the step writes no output file.
     */
    public final Properties outputProperties = new Properties();

    private StepProcess(int exitCode, String output) {
        this.exitCode = exitCode;
        this.output = output;
    }

    /** Writes the inputs, name and value in turn, to input.properties and runs the step on them. */
    static StepProcess step(File folder, Class<?> step, String... inputs) throws Exception {
        // A null environment adds only ZOS_DATASETS to the inherited one.
        return step(folder, step, null, inputs);
    }

    static StepProcess step(File folder, Class<?> step, Map<String, String> environment, String... inputs) throws Exception {
        Properties input = new Properties();
        // inputs alternate name and value, as in "versionName", "1.0". An odd count makes inputs[i
        // + 1] throw.
        for (int i = 0; i < inputs.length; i += 2) {
            input.setProperty(inputs[i], inputs[i + 1]);
        }
        OutputStream out = new FileOutputStream(new File(folder, "input.properties"));
        input.store(out, null);
        out.close();
        File outputFile = new File(folder, "output.properties");
        // Deletes the previous call's file, so a step that writes none does not have stale
        // properties loaded.
        outputFile.delete();
        // The relative file names resolve in folder because the child runs there.
        StepProcess process = run(folder, environment, step.getName(), "input.properties", outputFile.getName());
        if (outputFile.exists()) {
            InputStream in = new FileInputStream(outputFile);
            process.outputProperties.load(in);
            in.close();
        }
        return process;
    }

    public static StepProcess run(File folder, Map<String, String> environment, String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        // Merging standard error into output keeps both streams in one text, in the order the
        // child wrote them.
        ProcessBuilder builder = new ProcessBuilder(command).directory(folder).redirectErrorStream(true);
        // Set before putAll, so a caller's map can override ZOS_DATASETS.
        builder.environment().put("ZOS_DATASETS", new File(folder, "zos").getPath());
        if (environment != null) {
            builder.environment().putAll(environment);
        }
        Process process = builder.start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = process.getInputStream();
        byte[] buffer = new byte[4096];
        // Reads until the child closes its output. Draining before waitFor keeps the child from
        // blocking on a full pipe.
        for (int count; (count = in.read(buffer)) != -1; ) {
            output.write(buffer, 0, count);
        }
        return new StepProcess(process.waitFor(), output.toString("UTF-8"));
    }
}
