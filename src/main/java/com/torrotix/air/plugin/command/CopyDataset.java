/*
 * Copies members from one or more partitioned datasets into a target dataset by generating IEBCOPY
 * control statements and a REXX script, then running that script as a child process. execute
 * validates the step properties and writes the COPY or COPYMOD statement and one INDD entry per
 * source line into a temporary SYSIN file. It then writes a script that allocates SYSIN, each
 * source as INDDn, the target as SYSUT2 and a temporary SYSPRINT file before invoking IEBCOPY, and
 * afterwards appends SELECT or EXCLUDE statements to SYSIN. Both writers are closed before the
 * script runs, after which its standard output and the SYSPRINT file are echoed. It returns 0 only
 * when the script exits with 0, and 8 otherwise.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class CopyDataset {

    /**
     * Holds the step inputs sourcePDS, toPDS, includeMembers, excludeMembers and isLoadModule read
     * by execute; if any of the first four is missing, the trim or toUpperCase call on it throws,
     * and execute turns that into return code 8.
     */
    private Properties inputProperties;
    private Properties outputProperties;

    public CopyDataset(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    /**
     * args[0] and args[1] go to AirPluginTool, whose step properties feed execute; its return code
     * becomes the process exit status, and any exception, including a missing argument, exits with
     * 8.
     */
    public static void main(String[] args) {
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            System.exit(new CopyDataset(apTool.getStepProperties(), new Properties()).execute());
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(8);
        }
    }

    public int execute() {
        final int ERR_CODE = 8;
        final int LRECL = 80;
        // The multi-line inputs From PDS, Include Members and Exclude Members are split on the
        // platform line separator, so each line is one entry.
        final String LINE_SEPERATOR = System.getProperty("line.separator");
        BufferedWriter scriptWriter = null;
        BufferedWriter sysinWriter = null;

        try {
            String fromPDS = inputProperties.getProperty("sourcePDS").toUpperCase().trim();
            String toPDS = inputProperties.getProperty("toPDS").toUpperCase().trim().replace("'", "");
            String includeMembers = inputProperties.getProperty("includeMembers").trim().toUpperCase();
            String excludeMembers = inputProperties.getProperty("excludeMembers").trim().toUpperCase();
            // Boolean.valueOf yields true only for a case-insensitive "true"; a missing property
            // gives false, so the plain COPY statement is used.
            boolean isLoadModule = Boolean.valueOf(inputProperties.getProperty("isLoadModule"));

            if (DeploymentHelper.isNullOrEmpty(fromPDS)) {
                System.out.println(" [Error] Input 'From PDS' is either empty or null.");
                return ERR_CODE;
            }

            if (DeploymentHelper.isNullOrEmpty(toPDS)) {
                System.out.println(" [Error] Input 'To PDS' is either empty or null.");
                return ERR_CODE;
            }

            String zFileDsn = ZFile.getSlashSlashQuotedDSN(toPDS, true);
            if (!ZFile.dsExists(zFileDsn)) {
                System.out.println(" [Error] 'To PDS' dataset " + toPDS + " does not exist.");
                return ERR_CODE;
            }

            // Only one member filter may be given, because SYSIN receives either SELECT or EXCLUDE
            // statements below, never both.
            if (!DeploymentHelper.isNullOrEmpty(includeMembers) && !DeploymentHelper.isNullOrEmpty(excludeMembers)) {
                System.out.println(" [Error] Inputs 'Include Members' and 'Exclude Members' are mutually exclusive.");
                return ERR_CODE;
            }

            if (includeMembers.contains("*") || includeMembers.contains("%")) {
                System.out.println(" [Error] Wildcards are not supported in member name. Input 'Include Members' contains wildcard '*' or '%'.");
                return ERR_CODE;
            }

            if (excludeMembers.contains("*") || excludeMembers.contains("%")) {
                System.out.println(" [Error] Wildcards are not supported in member name. Input 'Exclude Members' contains wildcard '*' or '%'.");
                return ERR_CODE;
            }
            
            // SYSIN statements are written with no line breaks: each is right-padded to exactly 80
            // characters, so the file is a run of fixed-length card images.
            File sysinFile = File.createTempFile("COPY", ".SYSIN");
            sysinFile.deleteOnExit();
            sysinWriter = new BufferedWriter(new FileWriter(sysinFile.getAbsolutePath()));
            
            Set<String> inputDsnSet = new HashSet<String>();
            if (isLoadModule) {
                // COPYMOD is chosen for load modules; in both forms the output DD is SYSUT2, which
                // the script allocates to the To PDS.
                sysinWriter.append(StringUtils.rightPad("COPERST1 COPYMOD OUTDD=SYSUT2", LRECL));
            }
            else {
                sysinWriter.append(StringUtils.rightPad("COPERST1 COPY OUTDD=SYSUT2", LRECL));
            }
            
			String[] fromPDSlines = fromPDS.split(LINE_SEPERATOR); 
			for (int i = 0; i < fromPDSlines.length; i++) {
				// Each line is NAME or NAME,R, and the whole input was upper-cased, so a trailing
				// r also counts. For the lines "A.LOAD,R" and "B.LOAD", index 0 writes
				// INDD=((INDD0,R)) and index 1 writes INDD=(INDD1); the index i links each entry
				// to the INDDi allocation the script makes for the same line.
				String[] fromPDSLine = fromPDSlines[i].split(",");
				if (fromPDSLine.length == 2 && fromPDSLine[1].trim().equals("R")) {
					sysinWriter.append(StringUtils.rightPad("              INDD=((INDD" + i + ",R))", LRECL));
				} else if (fromPDSLine.length == 1) {
					sysinWriter.append(StringUtils.rightPad("              INDD=(INDD" + i + ")", LRECL));
				} else {
					System.out.println(" [Error] Incorrect format at line no. " + (i + 1) + " in 'From PDS'. It must be either \"PDS-NAME (or) PDS-NAME,R\" .");
					sysinWriter.close();
					return ERR_CODE;
				}

				// Quotes are removed so the name compares correctly with toPDS, which was unquoted
				// the same way, and so the script can add its own quotes.
				String inputDsn = fromPDSLine[0].trim().replace("'", "");
				if (DeploymentHelper.isNullOrEmpty(inputDsn)) {
					System.out.println(" [Error] Input 'From PDS' dataset at line no. " + (i + 1) + " is either empty or null.");
					sysinWriter.close();
					return ERR_CODE;
				}

				if (inputDsnSet.contains(inputDsn)) {
					System.out.println(" [Error] Duplicate entry found for dataset " + inputDsn + " in 'From PDS' input.");
					sysinWriter.close();
					return ERR_CODE;
				}

				if (inputDsn.equals(toPDS)) {
					System.out.println(" [Error] Inputs 'From PDS' and 'To PDS' have same dataset " + inputDsn);
					sysinWriter.close();
					return ERR_CODE;
				}

				String zInputDsn = ZFile.getSlashSlashQuotedDSN(inputDsn, true);
				if (!ZFile.dsExists(zInputDsn)) {
					System.out.println(" [Error] Dataset " + inputDsn + " at line no. " + (i + 1) + " in 'From PDS' input does not exist.");
					sysinWriter.close();
					return ERR_CODE;
				}

				// The cleaned name replaces the raw line so the script loop below allocates INDDi
				// to exactly the dataset checked here.
				fromPDSlines[i] = inputDsn;
				inputDsnSet.add(inputDsn);
			}
			
            File sysprintFile = File.createTempFile("COPY", ".SYSPRINT");
            sysprintFile.deleteOnExit();

            File scriptFile = File.createTempFile("COPY", ".rexx");
            scriptFile.deleteOnExit();
            scriptWriter = new BufferedWriter(new FileWriter(scriptFile.getCanonicalPath()));
            // The script is a z/OS UNIX REXX exec: the leading comment naming rexx identifies it,
            // and ADDRESS TSO sends the quoted commands that follow to TSO.
            scriptWriter.append("/* rexx */\n");
            scriptWriter.append("userid = USERID()\n");
            scriptWriter.append("ADDRESS TSO\n");
            // SYSIN is allocated read-only from the temporary UNIX file; the script returns 8 if
            // that allocation fails.
            scriptWriter.append("\"ALLOC PATH('" + sysinFile.getCanonicalPath() + "') DDNAME(SYSIN) PATHDISP(keep,keep) PATHOPTS(ORDONLY) PATHMODE(SIRUSR) \"\n");
            scriptWriter.append("if rc <> 0 then do\n");
            scriptWriter.append("    say 'Error allocating SYSIN for IEBCOPY '\n");
            scriptWriter.append("    return 8\n");
            scriptWriter.append("end\n");

            for (int i = 0; i < fromPDSlines.length; i++) {
            	String inDsnName = "'" + fromPDSlines[i] + "'";
                // Each source is allocated shared under INDDi, matching its INDD entry in SYSIN; a
                // failed allocation stops the script with 8 before IEBCOPY runs.
                scriptWriter.append("\"ALLOC DATASET(" + inDsnName + ") DDNAME(INDD" + i + ") SHR  REUSE\"\n");
                scriptWriter.append("say \"Allocation for data set " + inDsnName + " ends with \"rc\n");
                scriptWriter.append("if rc <> 0 then return 8\n");
            }
            //to PDS
            scriptWriter.append("\"ALLOC DATASET('" + toPDS + "') DDNAME(SYSUT2) SHR  REUSE\"\n");
            scriptWriter.append("if rc <> 0 then do\n");
            scriptWriter.append("    say 'Error allocating DD for To PDS'\n");
            scriptWriter.append("    return 8\n");
            scriptWriter.append("end\n");

            //SYSPRINT
            scriptWriter.append("\"ALLOC PATH('" + sysprintFile.getCanonicalPath() + "') DDNAME(SYSPRINT) FILEDATA(TEXT) pathdisp(keep,keep) pathopts(owronly,ocreat) PATHMODE(SIRUSR)\"\n");
            // LISTALC STATUS prints the current allocations to the script's output, which is
            // captured and echoed later.
            scriptWriter.append("ADDRESS TSO 'LISTALC STATUS'\n");
            scriptWriter.append("ADDRESS TSO 'IEBCOPY'\n");
            // IEBCOPY's return code is saved because the FREE commands that follow overwrite rc;
            // the script returns it, so it becomes the child process exit value.
            scriptWriter.append("exitRC =rc\n");
            scriptWriter.append("if rc <> 0 then say 'Error executing IEBCOPY'\n");
            // Each From PDS line added exactly one set entry, so the set size equals the number of
            // lines, and INDD0 through INDDn-1 are freed.
            for (int i = 0; i < inputDsnSet.size(); i++) {
                scriptWriter.append("\"FREE DDNAME(INDD" + i + ")\"\n");
            }
            scriptWriter.append("\"FREE DDNAME(SYSUT2) \"\n");
            scriptWriter.append("if rc <> 0 then say 'Error free To PDS'\n");
            scriptWriter.append("\"FREE DDNAME(SYSPRINT) \"\n");
            scriptWriter.append("\"FREE DDNAME(SYSIN) \"\n");
            scriptWriter.append("return exitRC\n");

            // Member statements are appended after the script text is written, which works because
            // SYSIN stays open until both writers are closed before the script runs.
            if (!DeploymentHelper.isNullOrEmpty(includeMembers)) {
                String[] includeMemberLines = includeMembers.split(LINE_SEPERATOR);

                for (int i = 0; i < includeMemberLines.length; i++) {
                    String includeMemberLine = includeMemberLines[i].trim();
                    // A leading or trailing comma, as in ",NEW" or "OLD,", would leave an empty
                    // part that the later length checks do not catch, so such lines are rejected
                    // here.
                    if (includeMemberLine.startsWith(",") || includeMemberLine.endsWith(",")) {
                        System.out.println(" [Error] Input 'Include Members' at line no. " + (i + 1) + " has incorrect data.");
                        sysinWriter.close();
                        scriptWriter.close();
                        return ERR_CODE;
                    }

                    // "OLD,NEW,R" splits into three parts and becomes SELECT MEMBER=((OLD,NEW,R));
                    // "OLD,,R" also gives three parts with an empty middle; "OLD" alone becomes
                    // SELECT MEMBER=OLD.
                    String[] includeMemberLineParms = includeMemberLine.split(",");
                    if (includeMemberLineParms.length > 1) {
                        if (includeMemberLineParms.length == 3) {
                            String replaceOption = includeMemberLineParms[2];
                            if (!replaceOption.equals("R")) {
                                System.out.println(" [Error] Member in input 'Include Members' at line no. " + (i + 1) + " has incorrect replace parameter.");
                                sysinWriter.close();
                                scriptWriter.close();
                                return ERR_CODE;
                            }
                        }

                        if (includeMemberLineParms.length != 2 && includeMemberLineParms.length > 3) {
                            System.out.println(" [Error] Member in input 'Include Members' has incorrect format at line no. " + (i + 1) + ". It must be either \"MEMBER-NAME (or) MEMBER-NAME, NEW-MEMBER-NAME[, R] (or) MEMBER-NAME,,R\" .");
                            sysinWriter.close();
                            scriptWriter.close();
                            return ERR_CODE;
                        }
                        sysinWriter.append(StringUtils.rightPad("         SELECT MEMBER=((" + includeMemberLine + "))", LRECL));
                    }
                    else {
                        // A blank line splits into one empty part and is rejected here instead of
                        // producing an empty SELECT.
                        if (DeploymentHelper.isNullOrEmpty(includeMemberLine)) {
                            System.out.println(" [Error] Member in input 'Include Members' at line no. " + (i + 1) + " is either empty or null.");
                            sysinWriter.close();
                            scriptWriter.close();
                            return ERR_CODE;
                        }
                        sysinWriter.append(StringUtils.rightPad("         SELECT MEMBER=" + includeMemberLine, LRECL));
                    }
                }
            }
            else if (!DeploymentHelper.isNullOrEmpty(excludeMembers)) {
                String[] excludeMemberLines = excludeMembers.split(LINE_SEPERATOR);

                for (int i = 0; i < excludeMemberLines.length; i++) {
                    String excludeMemberLine = excludeMemberLines[i].trim();
                    if (DeploymentHelper.isNullOrEmpty(excludeMemberLine)) {
                        System.out.println(" [Error] Member in input 'Exclude Members' at line no. " + (i + 1) + " is either empty or null.");
                        sysinWriter.close();
                        scriptWriter.close();
                        return ERR_CODE;
                    }
                    // Each non-blank line becomes one EXCLUDE statement of 80 characters.
                    sysinWriter.append(StringUtils.rightPad("        EXCLUDE MEMBER=" + excludeMemberLine, LRECL));
                }
            }
            // Both files must be flushed and closed here, before the script runs, or TSO and
            // IEBCOPY would read incomplete contents.
            scriptWriter.close();
            sysinWriter.close();

            // The script is started directly as a command, so it needs the execute bit.
            scriptFile.setExecutable(true);

            ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.command(scriptFile.getCanonicalPath());
            Process process = processBuilder.start();
            StringBuilder output = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            output.append("out:\n");
            String line;
            // Standard output is read to its end before waitFor, so the child cannot stall on a
            // full output pipe.
            while ((line = reader.readLine()) != null) {
                output.append(line + "\n");
            }
            reader.close();

            int exitVal = process.waitFor();
            process.getErrorStream().close();
            process.getOutputStream().close();
            System.out.println(" [SYSPRINT OUTPUT] ");
            // SYSPRINT is printed after the process ends, whatever its exit value, so the IEBCOPY
            // listing is shown on failure as well.
            BufferedReader br = new BufferedReader(new FileReader(sysprintFile));

            String st;
            while ((st = br.readLine()) != null) {
                System.out.println(st);
            }
            br.close();

            if (exitVal == 0) {
                System.out.println("Copy data set completed.");
                System.out.println(output.toString());
                System.out.println("The rexx script is executed successfully.");
                return 0;
            }
            else {
                System.out.println(output);
                System.out.println("Program terminated with return code " + exitVal);
                return ERR_CODE;
            }
        } catch (Exception e) {
        	if (scriptWriter != null) {
        		try {
					scriptWriter.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return ERR_CODE;
				}
        	}
        	
        	if (sysinWriter != null) {
        		try {
					sysinWriter.close();
				} catch (IOException ioe) {
					ioe.printStackTrace();
					return ERR_CODE;
				}
        	}
        	e.printStackTrace();
            return ERR_CODE;
        }
    }
}
