/*
 * Copies a component version's packageManifest.xml, and package.zip when present, from a
 * file-system repository into a per-version folder under the working directory. main builds an
 * instance from the step properties and exits with execute's return value: 0 on success and 1 on
 * failure. execute handles only the HFS repository type. It works out source and target paths
 * through DeploymentHelper, requires the manifest in the repository, cleans the target version
 * folder, and then copies each file with an Ant Copy task.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.io.File;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.taskdefs.Copy;

public class CopyArtifacts {
    /**
     * execute reads versionName, repositoryType, componentName, basePath, directoryOffset and
     * resourceId from these properties and trims each one, so all six must be present.
     */
    private Properties inputProperties;
    private Properties outputProperties;

    public CopyArtifacts(Properties inputProperties, Properties outputProperties) {
        this.inputProperties = inputProperties;
        this.outputProperties = outputProperties;
    }

    public static void main(String[] args) {
        try {
            AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            // execute's return value becomes the process exit code.
            System.exit(new CopyArtifacts(apTool.getStepProperties(), new Properties()).execute());
        }
        catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    public int execute() {
    	int ERR_CODE = 1;
    	try {
    		String versionName=inputProperties.getProperty("versionName").trim();
    		String repositoryType=inputProperties.getProperty("repositoryType").trim();
    		String componentName=inputProperties.getProperty("componentName").trim();
    		String repositoryPath=inputProperties.getProperty("basePath").trim();
    		String directoryOffset=inputProperties.getProperty("directoryOffset").trim();
    		String resourceId=inputProperties.getProperty("resourceId").trim();
    		
    		// only support HFS
    		if(!repositoryType.equals("HFS")){
    			// Reached for any type other than exactly "HFS" (case-sensitive); it returns 1
    			// before any file is touched.
    			System.out.println("Version " + versionName +" is stored in " + repositoryType + " instead of HFS.");
    			System.out.println("Copy failed.");
    			return ERR_CODE;
    		}
            
    		//print deprecated warning msg.
    		System.out.println("\nUPDATE:");
    		// The printed notice about the HFS repository's support status has no effect on the
    		// result.
    		System.out.println("All customers should note that with 7.1.0.2 release, we are officially announcing end of support for HFS codestation as an Artifact Repository on May, 2021. ");
    		System.out.println("All users are strongly encouraged to migrate to either in-built artifact repository Codestation or ");
    		System.out.println("supported third party artifact repositories ArtifactoryTM or NexusTM (supported from version 7.0.5).");
    		System.out.println();
    		
    		// Paths are based on the process's current directory. A non-empty directoryOffset is
    		// joined onto it and canonicalised, so /work with offset comp gives /work/comp.
    		String workDir=new File(".").getCanonicalPath(); 
    		String workingComponentPath=workDir;
    		if(!DeploymentHelper.isNullOrEmpty(directoryOffset)){
    			workingComponentPath = new File(workDir, directoryOffset).getCanonicalPath();
    		}
    			
    		// Repository paths are built from basePath, component and version, and working paths
    		// from the working folder, version and resourceId, with one pair for each of the two
    		// files.
    		String pkgZipFilePathInRepo = DeploymentHelper.getFilePathInRepository(repositoryPath, componentName, versionName, "package.zip");
    		String pkgZipFilePathToWorkingDir = DeploymentHelper.getFilePathInWorkingDir(workingComponentPath, versionName, resourceId, "package.zip");
    		String pkgManifestFilePathInRepo = DeploymentHelper.getFilePathInRepository(repositoryPath, componentName, versionName, "packageManifest.xml");
    		String pkgManifestPathToWorkingdir = DeploymentHelper.getFilePathInWorkingDir(workingComponentPath, versionName, resourceId, "packageManifest.xml");
    		
    		// check packageManifest
    		DeploymentHelper.validateFileExist(pkgManifestFilePathInRepo, pkgManifestFilePathInRepo + " does not exist in the repository");
    		
    		// clean working directory
    		String workVersionDir = DeploymentHelper.getVersionDirPathInWorkingDir(workingComponentPath, versionName, resourceId);
    		// cleanDir runs on the version folder before any copy, so it cannot remove the files
    		// copied below.
    		DeploymentHelper.cleanDir(workVersionDir);
    		
    		// copy files
    		System.out.println("Start to copy files");
    		copyFile(new File(pkgManifestFilePathInRepo), new File(pkgManifestPathToWorkingdir));
    		// validateFileExist is given the message to report if the copied manifest is absent
    		// from the working folder.
    		DeploymentHelper.validateFileExist(pkgManifestPathToWorkingdir, "Error copying packageManifest.xml to " + pkgManifestPathToWorkingdir);
    		File packageZipfile=new File(pkgZipFilePathInRepo);
    		// package.zip is optional: when it is missing or not a regular file, only a warning is
    		// printed and execute still returns 0.
    		if(packageZipfile.exists() && packageZipfile.isFile()){	
    			copyFile(new File(pkgZipFilePathInRepo), new File(pkgZipFilePathToWorkingDir));
    		}else{
    			System.out.println(" [Warning] " + pkgZipFilePathInRepo + " doesn't exist. Version does not have physical artifacts.");
    		}
    		return 0;
    	}
    	catch (Exception e) {
            e.printStackTrace();
            return ERR_CODE;
        }
    }
    
    /*
    * Simple copy files
    */
   private void copyFile(File src, File dst) throws BuildException{
	   // Ant's Copy task is run with overwrite on, so an existing target is replaced whatever its
	   // timestamp, and verbose on, so each copy is logged. Ant failures surface as BuildException
	   // and are caught in execute.
	   Copy cp = new Copy();
	   cp.setTofile(dst);
	   cp.setFile(src);
	   cp.setOverwrite(true);
	   cp.setVerbose(true);
	   cp.execute();
	   
   }
}
