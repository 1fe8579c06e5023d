/*
 * Allocates a new data set described only by SMS management, storage and data classes, using a
 * BPXWDYN alloc command run through ZFile, and stores the created name as a step output. The name
 * is qualified and at least one class is required. An existing data set is then removed or
 * rejected before the command runs. As in AllocateDataset, the generated DD name stays allocated
 * until the explicit free, so a parenthesised name can be resolved first. A final existence check
 * chooses between exit 0 and 1.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.util.Properties;

public class AllocateDatasetSms {
    public static void main(String[] args) {
        
        int ERR_CODE = 1;
        
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            final Properties inputProperties = apTool.getStepProperties();
            String indatasetName = inputProperties.getProperty("datasetName").trim();
            boolean deleteDataset = Boolean.parseBoolean(inputProperties.getProperty("deleteDataset"));
            String managementClass = inputProperties.getProperty("managementClass").trim();
            String storageClass = inputProperties.getProperty("storageClass").trim();
            // Only dataClass is read with a default of "", so an absent value becomes empty;
            // managementClass and storageClass are trimmed as read.
            String dataClass = inputProperties.getProperty("dataClass", "").trim();
            		
            // validate inputs
            if (DeploymentHelper.isNullOrEmpty(indatasetName)) {
                System.out.println(" [Error] Data set name can not be empty.");
                System.exit(ERR_CODE);
            }
            String datasetName= "";
            // A leading quote marks a name to use as typed, with its quotes stripped; other names
            // are qualified by ZFile.
            if (indatasetName.startsWith("'")) {
            	datasetName=indatasetName.replace('\'', ' ').trim();
            } else {
            	datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
            }
          
            // Each class is optional on its own, but if all three are blank the step stops before
            // any existing data set is touched.
            if (DeploymentHelper.isNullOrEmpty(managementClass) && DeploymentHelper.isNullOrEmpty(storageClass) && DeploymentHelper.isNullOrEmpty(dataClass)) {
            	System.out.println(" [Error] At least one class needs to be specified.");
            	System.exit(ERR_CODE);
            }
            
            String zFileDsn=ZFile.getSlashSlashQuotedDSN(datasetName, true);
            // An existing data set is deleted only after the class check, so a failed check keeps it.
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
            
            // Only non-empty classes become keywords. For example, storageClass SC1 alone gives
            // alloc fi(...) da(NAME) STORCLAS(SC1) reuse new catalog msg(wtp), with no space or
            // format keywords.
            if (!DeploymentHelper.isNullOrEmpty(managementClass)) {
                allocCommand += " MGMTCLAS(" + managementClass + ")";
            }
            
            if (!DeploymentHelper.isNullOrEmpty(storageClass)) {
                allocCommand += " STORCLAS(" + storageClass + ")";
            }
            
            if (!DeploymentHelper.isNullOrEmpty(dataClass)) {
            	allocCommand += " DATACLAS(" + dataClass + ")";
            }
            
            allocCommand += " reuse new catalog msg(wtp)";
            
            System.out.println("Allocate Comand: " + allocCommand);
            ZFile.bpxwdyn(allocCommand);
            // The lookup takes the DD name, so a parenthesised name is resolved before the DD is
            // freed below, and zFileDsn follows the resolved name.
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
            // Any exception from reading properties or from ZFile is printed and ends in exit code
            // 1.
            e.printStackTrace();
            System.exit(ERR_CODE);
        }
    }
}
