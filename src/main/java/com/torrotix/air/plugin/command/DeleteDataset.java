/*
 * Deletes a z/OS dataset, or selected members of a partitioned dataset, named by step properties,
 * and reports the outcome through its exit status. The dataset name is validated, qualified and
 * checked for existence. When it contains a parenthesised reference, it is resolved to its actual
 * generation name through a temporary dynamic allocation before anything is removed. With no
 * member list the whole dataset is removed; otherwise each listed member is removed if present,
 * and the final name is stored as the DeletedDatasetName output property.
 */
package com.torrotix.air.plugin.command;

import com.ibm.jzos.ZFile;
import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Properties;

public class DeleteDataset {

	public static void main(String[] args) {
		// Every failure path exits with status 1; a missing property makes trim throw and reaches
		// the catch below.
		int ERR_CODE=1;
		try {
			// Initialize the plugin tool
			AirPluginTool apTool = new AirPluginTool(args[0], args[1]);

			// read input properties
			Properties inputProperties = apTool.getStepProperties();
			String indatasetName = inputProperties.getProperty("datasetName").trim();
			String membersList = inputProperties.getProperty("membersList").trim();
			
			// check input properties
			if (DeploymentHelper.isNullOrEmpty(indatasetName)) {
				System.out.println(" [Error] Dataset Name can not be empty.");
				System.exit(ERR_CODE);
			}
			
			if (indatasetName.contains("*") || indatasetName.contains("%")) {
				System.out.println(" [Error] Wildcards (*) or (%) are not allowed in the dataset name to be deleted.");
				System.exit(ERR_CODE);
			}
			
			if (membersList.contains("*") || membersList.contains("%")) {
				System.out.println(" [Error] Wildcards (*) or (%) are not allowed in the member name to be deleted.");
				System.exit(ERR_CODE);
			}
			
			String datasetName = "";
			
			// A quoted name is taken as fully qualified once its quotes are removed; an unquoted
			// one is qualified by ZFile.getFullyQualifiedDSN.
			if (indatasetName.startsWith("'")) {
				datasetName = indatasetName.replace('\'', ' ').trim();
			}
			else {
				datasetName = ZFile.getFullyQualifiedDSN(indatasetName);
			}
			
			String zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			// A missing dataset is not an error: the step ends with 0 and stores no output
			// property.
			if (!ZFile.dsExists(zFileDsn)) {
				System.out.println(" [Warning] Dataset " + datasetName + " does not exist.");
				System.exit(0);
			}
			//Check if the given dataSet Name is GDG dataset then convert the dataSet name into actual (absolute) version
			if (datasetName.contains("(")) {
				// bpxwdyn binds the relative name to a temporary DD so DeploymentHelper can read
				// the real generation name from it; the DD is then freed and the // form rebuilt
				// from the resolved name.
				String ddName = ZFile.allocDummyDDName();
				String allocCommand = "alloc fi(" + ddName + ") da(" + datasetName + ") reuse shr msg(wtp)";
				ZFile.bpxwdyn(allocCommand);
				datasetName = DeploymentHelper.getGDGActualName(ddName);
				ZFile.bpxwdyn("free fi(" + ddName + ") msg(wtp)");
				zFileDsn = ZFile.getSlashSlashQuotedDSN(datasetName, true);
			}
			
			if (DeploymentHelper.isNullOrEmpty(membersList)) {
				ZFile.remove(zFileDsn);
				System.out.println(" [Info] Deleted " + datasetName);
			}
			else {
				System.out.println("....Deleting members in PDS " + datasetName);
				// Each member line is checked separately, so a missing member is reported and
				// skipped rather than failing the step.
				BufferedReader reader = new BufferedReader(new StringReader(membersList));
				String member = reader.readLine();
				while (member != null) {
					// Blank and whitespace-only lines are skipped.
					member = member.trim();
					if (!member.isEmpty()) {
						String dsMember = datasetName + "(" + member + ")";
						zFileDsn = ZFile.getSlashSlashQuotedDSN(dsMember, true);
						if (!ZFile.dsExists(zFileDsn)) {
							System.out.println(" [Warning] Skipped deleting " + member + " as member does not exist.");
						}
						else {
							ZFile.remove(zFileDsn);
							System.out.println(" [Info] Deleted " + member);
						}
					}
					member = reader.readLine();
				}
			}
			
			// set output properties
			apTool.setOutputProperty("DeletedDatasetName", datasetName);
			apTool.storeOutputProperties();
			System.exit(0);
		}
		catch (Exception e) {
			e.printStackTrace();
			System.exit(ERR_CODE);
		}
	}
}
