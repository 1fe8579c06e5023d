/*
 * Allocates a new data set modelled on an existing one with a BPXWDYN alloc ... like(...) command
 * run through ZFile, optionally overriding space and volume, and stores the created name as a step
 * output. Both names are qualified the same way, and the model must exist. A parenthesised model
 * name is resolved through a short shr allocation before it goes into like(). The target is then
 * removed or rejected if present, allocated under a generated DD name, resolved again if
 * parenthesised, freed, and checked for existence to pick exit 0 or 1.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.util.Properties;

public class AllocateLike {
    public static void main(String[] args) {
        
        int ERR_CODE = 1;
        
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            final Properties inputProperties = apTool.getStepProperties();
            
            // primaryQuantity and secondaryQuantity must parse even when no space override is
            // wanted; a blank value makes parseInt throw, and the catch exits with 1.
            String indatasetName = inputProperties.getProperty("datasetName").trim();
            String inlikeDatasetName = inputProperties.getProperty("likeDatasetName").trim();
            boolean deleteDataset = Boolean.parseBoolean(inputProperties.getProperty("deleteDataset"));
            String volumeSerial = inputProperties.getProperty("volumeSerial").trim();
            String spaceUnit = inputProperties.getProperty("spaceUnit").trim();
            int primaryQuantity = Integer.parseInt(inputProperties.getProperty("primaryQuantity").trim());
            int secondaryQuantity = Integer.parseInt(inputProperties.getProperty("secondaryQuantity").trim());
                        
            // validate inputs
            if (DeploymentHelper.isNullOrEmpty(indatasetName)) {
                System.out.println(" [Error] Data set name can not be empty.");
                System.exit(ERR_CODE);
            }
            String datasetName= "";
            if (indatasetName.startsWith("'")) {
            	datasetName=indatasetName.replace('\'', ' ').trim();
            } else {
            	datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
            }
          
            String zFileDsn=ZFile.getSlashSlashQuotedDSN(datasetName, true);
            if (DeploymentHelper.isNullOrEmpty(inlikeDatasetName)) {
            	System.out.println(" [Error] Like data set name can not be empty.");
            	System.exit(ERR_CODE);
            }
            String likeDatasetName= "";
            // The model name follows the same quoting rule as the target: "'HLQ.MODEL'" becomes
            // "HLQ.MODEL", and an unquoted name is qualified by ZFile.
            if (inlikeDatasetName.startsWith("'")) {
            	likeDatasetName=inlikeDatasetName.replace('\'', ' ').trim();
            } else {
            	likeDatasetName = ZFile.getFullyQualifiedDSN(inlikeDatasetName);
            }
          
            String zFileLikeDsn=ZFile.getSlashSlashQuotedDSN(likeDatasetName, true);
            // The model is checked in its //'NAME' form, while likeDatasetName itself stays bare
            // for the like() keyword.
            if(!ZFile.dsExists(zFileLikeDsn)){
            	System.out.println(" [ERROR] Like Dataset " + likeDatasetName + " does not exist" );
            	System.exit(ERR_CODE);
            }
            
            // A parenthesised model name is allocated shr under its own DD only to look up the
            // actual name, which then replaces likeDatasetName. That DD is freed right after, and
            // it is separate from the DD used for the target.
            if (likeDatasetName.contains("(")) {
                String ddName = ZFile.allocDummyDDName();
                String allocCommand = "alloc fi(" + ddName + ") da(" + likeDatasetName + ") reuse shr msg(wtp)";
                ZFile.bpxwdyn(allocCommand );
                
                likeDatasetName = DeploymentHelper.getGDGActualName(ddName);
                ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)");
            }
            
            // The target is deleted, when deleteDataset is set, after the model data set is
            // validated, so a missing model leaves the existing target in place.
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
            
            String allocCommand = "alloc fi(" + ddName + ") da(" + datasetName + ") like(" + likeDatasetName + ")";
            
           
            // Space is added only when both quantities are above zero, so 0 and 5 add no space
            // keyword. 10 and 5 with CYL add " space(10,5) CYL". A unit other than TRACKS or CYL
            // adds space(10,5) with no unit keyword.
            if (primaryQuantity > 0 && secondaryQuantity > 0){
            	allocCommand += " space(" + primaryQuantity + ","+secondaryQuantity+")";
            	if (spaceUnit.equals("TRACKS")
                        || spaceUnit.equals("CYL")) {
                    allocCommand += " " + spaceUnit;
                }
            }
            
            if (!DeploymentHelper.isNullOrEmpty(volumeSerial)) {
                allocCommand += " vol(" + volumeSerial + ")";
            }
            
            // Trace: target HLQ.NEW and model HLQ.OLD with no override and no volume give alloc
            // fi(...) da(HLQ.NEW) like(HLQ.OLD) reuse new catalog msg(wtp).
            allocCommand += " reuse new catalog msg(wtp)";
            
            System.out.println("Allocate Comand: " + allocCommand);
            ZFile.bpxwdyn(allocCommand);
            // The lookup takes the DD name, so a parenthesised target is resolved before the free,
            // and zFileDsn is rebuilt so the existence check looks at the resolved name.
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
            // Any exception from parsing, ZFile or the name lookup is printed and ends in exit
            // code 1.
            e.printStackTrace();
            System.exit(ERR_CODE);
        }
    }
}
