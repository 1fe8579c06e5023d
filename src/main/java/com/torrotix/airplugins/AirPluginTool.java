package com.torrotix.airplugins;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * The step's side of the agent's protocol: the agent writes the step's inputs to a properties
 * file, and reads the step's outputs back from a second one.
 */
public class AirPluginTool {
    /** The user name that tells the deployment server that the password is the agent's token. */
    public static final String AUTH_TOKEN_USERNAME = "AgentAuthToken";

    private final String outputFile;
    private final Properties stepProperties = new Properties();
    private final Properties outputProperties = new Properties();

    /**
     * The inputs are read here, so a missing input file fails construction. The output file is not
     * touched until storeOutputProperties.
     */
    public AirPluginTool(String inputFile, String outputFile) throws IOException {
        this.outputFile = outputFile;
        InputStream in = new FileInputStream(inputFile);
        try {
            stepProperties.load(in);
        }
        finally {
            in.close();
        }
    }

    /**
     * The same Properties object every time, so changes by a caller are seen by later reads.
     */
    public Properties getStepProperties() {
        return stepProperties;
    }

    public void setOutputProperty(String name, String value) {
        outputProperties.setProperty(name, value);
    }

    /**
     * Each call overwrites the file with every property set so far, so call it after the last
     * setOutputProperty.
     */
    public void storeOutputProperties() throws IOException {
        OutputStream out = new FileOutputStream(outputFile);
        try {
            outputProperties.store(out, null);
        }
        finally {
            out.close();
        }
    }

    /** The token that the agent hands the step for the deployment server. */
    public String getAuthToken() {
        // Null when the agent's environment has no AUTH_TOKEN.
        return System.getenv("AUTH_TOKEN");
    }

    public String getAuthTokenUsername() {
        return AUTH_TOKEN_USERNAME;
    }
}
