/*
 * Allocates a new z/OS data set from step properties by building a BPXWDYN alloc command string
 * and running it through JZOS ZFile, then reports the resulting name as a step output. All inputs
 * are read and parsed first. Then the name is qualified, the numeric values are checked, and any
 * existing data set is either removed or treated as an error. Only after that is the command built
 * and run. The DD name from allocDummyDDName stays allocated from the alloc until the explicit
 * free, and each failure path ends the JVM with exit code 1.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.util.Properties;

public class AllocateDataset {
    public static void main(String[] args) {
        
        int ERR_CODE = 1;
        
        try {
            // args[0] and args[1] go straight to AirPluginTool, which supplies the step's input
            // properties here and stores the output property at the end.
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            final Properties inputProperties = apTool.getStepProperties();
            String indatasetName = inputProperties.getProperty("dataSetName").trim();
            boolean deleteDataset = Boolean.parseBoolean(inputProperties.getProperty("deleteDataset"));
            String volumeSerial = inputProperties.getProperty("volumeSerial").trim();
            int primaryQuantity = Integer.parseInt(inputProperties.getProperty("primaryQuantity").trim());
            int secondaryQuantity = Integer.parseInt(inputProperties.getProperty("secondaryQuantity").trim());
            // An empty directoryBlocks is taken as 0, giving dir(0) in the command. The other
            // numeric fields have no such default, so a blank one makes parseInt throw, and the
            // catch turns that into exit code 1.
            int directoryBlocks = Integer.parseInt(inputProperties.getProperty("directoryBlocks").trim().isEmpty() ? "0" : inputProperties.getProperty("directoryBlocks").trim());
            int recordLength = Integer.parseInt(inputProperties.getProperty("recordLength").trim());
            int blockSize = Integer.parseInt(inputProperties.getProperty("blockSize").trim());
            String spaceUnit = inputProperties.getProperty("spaceUnit");
            String averageRECUnit = inputProperties.getProperty("averRecUnit");
            String recordFormat = inputProperties.getProperty("recordFormat");
            String dataSetNameType = inputProperties.getProperty("dataSetNameType");
            // validate inputs
            if (DeploymentHelper.isNullOrEmpty(indatasetName)) {
                System.out.println(" [Error] Dataset Name can not be empty.");
                System.exit(ERR_CODE);
            }
            String datasetName= "";
            // A leading quote marks a name to use as typed: "'USER.LOAD'" has its quotes turned to
            // spaces and is trimmed to "USER.LOAD". Unquoted names go through
            // ZFile.getFullyQualifiedDSN instead.
            if (indatasetName.startsWith("'")) {
            	datasetName=indatasetName.replace('\'', ' ').trim();
            } else {
            	datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
            }
          
            // The //'NAME' form is what dsExists and remove are given below, while the bare name
            // goes into the alloc command.
            String zFileDsn=ZFile.getSlashSlashQuotedDSN(datasetName, true);
            // Zero passes this check and the ones below; only negative values are rejected.
            if (primaryQuantity < 0 || secondaryQuantity <0) {
                System.out.println(" [Error] Primary or Secondary Quantity must " +
                        "be a postitive integer.");
                System.exit(ERR_CODE);
            }
            
            if (recordLength < 0) {
                System.out.println(" [Error] Record length must be a positive integer.");
                System.exit(ERR_CODE);
            }
            
            if (blockSize < 0) {
                System.out.println(" [Error] Block size must be a positive integer.");
                System.exit(ERR_CODE);
            }
            
            if (directoryBlocks < 0) {
                System.out.println(" [Error] Directory blocks must be a positive integer.");
                System.exit(ERR_CODE);
            }
            
            // An existing data set is removed only when deleteDataset is true. This happens after
            // the numeric checks, so a validation failure leaves it in place.
            if(ZFile.dsExists(zFileDsn)){
            	if(deleteDataset){
            		System.out.println(" [INFO] Deleting existing dataset" );
            		ZFile.remove(zFileDsn );
            	}else{
            		System.out.println(" [ERROR] Dataset " + datasetName + " already exist" );
            		System.exit(ERR_CODE);
            	}
            }
            
            // allocate dataset
            String ddName = ZFile.allocDummyDDName();
            
            String allocCommand = "alloc fi(" + ddName + ") da(" + datasetName + ")";
            
            if (!DeploymentHelper.isNullOrEmpty(volumeSerial)) {
                allocCommand += " vol(" + volumeSerial + ")";
            }
            
            allocCommand += " space(" + primaryQuantity + ","+secondaryQuantity+")";
            
            // With the BLKS unit the record length is given as the block length, so recordLength
            // 80 adds " block(80)". Any other unit value is appended as a bare keyword, for
            // example " TRACKS".
            if (spaceUnit.equals("BLKS")) {
                allocCommand += " block(" + recordLength + ")";
            }
            else {
                allocCommand += " " + spaceUnit;
            }
            
            // A block size of 0 adds no blksize keyword.
            if (blockSize > 0) {
            	allocCommand += " blksize(" + blockSize + ")";
            }
            
            // The value "---" means no choice and leaves the keyword out; dsntype below is handled
            // the same way.
            if (!averageRECUnit.equals("---")) {
                allocCommand += " avgrec(" + averageRECUnit + ")";
            }
            
            allocCommand += " dir(" + directoryBlocks + ") recfm(" + recordFormat + ")";
            
            // lrecl is left out only when the BLKS unit is combined with record format U.
            if (!(spaceUnit.equals("BLKS") && recordFormat.equals("U"))) {
                allocCommand += " lrecl(" + recordLength + ")";
            }
            
            if (!dataSetNameType.equals("---")) {
                allocCommand += " dsntype(" + dataSetNameType + ")";
            }
            
            // Trace: for HLQ.DATA with no volume, space 10,5 in TRACKS, blksize 0, both choices
            // "---", dir 0, recfm FB and lrecl 80, the command reads alloc fi(...) da(HLQ.DATA)
            // space(10,5) TRACKS dir(0) recfm(FB) lrecl(80) reuse new catalog msg(wtp).
            allocCommand += " reuse new catalog msg(wtp)";
            
            System.out.println("Allocate Comand: " + allocCommand);
            ZFile.bpxwdyn(allocCommand);
            // A name containing a parenthesis is replaced by the name
            // DeploymentHelper.getGDGActualName returns for the DD, and zFileDsn is rebuilt so the
            // existence check looks at that name. The lookup takes the DD name, so it runs before
            // the free.
            if (datasetName.contains("(")) {
            	datasetName = DeploymentHelper.getGDGActualName(ddName);
            	zFileDsn=ZFile.getSlashSlashQuotedDSN(datasetName, true);
            }
            ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)");
            // check to make sure dataset has been allocated
            if(ZFile.dsExists(zFileDsn)){
            	System.out.println(" [INFO] Dataset " + datasetName +" is created.");
            	// The possibly resolved name is stored as DatasetName before exit 0.
            	apTool.setOutputProperty("DatasetName", datasetName);
                apTool.storeOutputProperties();
            	System.exit(0);
            }
            else{
            	System.out.println(" [Error] Failed to create dataset " + datasetName);
            	System.exit(ERR_CODE);
            }
        }
        catch (Exception e) {
            // Any exception from parsing or from the ZFile calls is printed and ends in exit code
            // 1.
            e.printStackTrace();
            System.exit(ERR_CODE);
        }
    }
}
