/*
 * Entry point for a plugin step that reads its step properties and checks them. It then calls an
 * environment client to handle all versions of one component in an application environment, and
 * reports the version names the server returns. In a real run it also clears each matching version
 * directory under the component's deploy path. A dry run only lists the names. The process ends
 * with exit code 0 on success or 8 on any failure.
 */
package com.torrotix.air.plugin.command;

import com.ibm.urbancode.zos.common.util.DeploymentHelper;
import com.torrotix.airplugins.AirPluginTool;

import com.torrotix.ud.client.EnvironmentClient;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;

public class RemoveAllVersions {
    public static void main (String[] args) {
        // Every failure path exits with this code, including exceptions caught at the end of main.
        int ERR_CODE = 8;
        try {
            // Fewer than two arguments throws ArrayIndexOutOfBoundsException, which the catch
            // block turns into exit code 8.
            final AirPluginTool apTool = new AirPluginTool(args[0], args[1]);
            final Properties inputProperties = apTool.getStepProperties();
            // Boolean.valueOf yields true only for "true" in any letter case, so a missing or
            // misspelled isDryRun property means a real run.
            boolean isDryRun = Boolean.valueOf(inputProperties.getProperty("isDryRun"));

            // resourceId is not checked for null or empty before it helps build the component
            // path.
            String resourceId   = inputProperties.getProperty("resourceId");
            String applicationName = inputProperties.getProperty("applicationName");
            String environmentName = inputProperties.getProperty("environmentName");
            String componentName   = inputProperties.getProperty("componentName");
            String deployBasePath = inputProperties.getProperty("deployBasePath");

            // System.exit does not return, so the first failed check ends the step and later
            // checks never run.
            if (DeploymentHelper.isNullOrEmpty(applicationName ) == true) {
                System.out.println(" [Error] Application name is either null or empty.");
                System.exit(ERR_CODE);
            }

            if (DeploymentHelper.isNullOrEmpty(environmentName ) == true) {
                System.out.println(" [Error] Environment name is either null or empty.");
                System.exit(ERR_CODE);
            }

            if (DeploymentHelper.isNullOrEmpty(componentName ) == true) {
                System.out.println(" [Error] Component name is either null or empty.");
                System.exit(ERR_CODE);
            }

            if (DeploymentHelper.isNullOrEmpty(deployBasePath ) == true) {
                System.out.println(" [Error] Deploy base path is either null or empty.");
                System.exit(ERR_CODE);
            }

            String pathContainsVersions = DeploymentHelper.getComponentPathInDeployBasePath(deployBasePath, resourceId, componentName);

            // The component directory must exist before the server is contacted, so a bad path
            // fails without any server-side call.
            if (DeploymentHelper.directoryExist(pathContainsVersions) == false) {
                System.out.println(" [Error] Component directory does not exist - " + pathContainsVersions);
                System.exit(ERR_CODE);
            }

            String udUser = apTool.getAuthTokenUsername();
            String udPass = apTool.getAuthToken();
            // If AH_WEB_URL is unset, new URI(null) throws NullPointerException and the step exits
            // with code 8.
            String weburl = System.getenv("AH_WEB_URL");
            EnvironmentClient envClient = new EnvironmentClient(new URI(weburl), udUser, udPass);

            // The last argument is the inverse of the dry-run flag, so a dry run passes false.
            JSONArray versions = envClient.deleteAllVersions(environmentName, applicationName, componentName, !isDryRun);

            int length = versions.length();
            System.out.println("");
            System.out.println("Application : "+applicationName);
            System.out.println("Environment : "+environmentName);
            System.out.println("Component   : "+componentName);
            System.out.println("");

            // length counts the returned entries, while counter counts only usable ones. For
            // example, three returned versions with one missing directory give a real-run total of
            // 2.
            if (length > 0) {
                int counter = 0;
                if (isDryRun) {
                    System.out.println("Versions to be removed:");
                    System.out.println("-----------------------------------");
                    for(int i = 0; i < length; i++) {
                        JSONObject version = versions.getJSONObject(i);
                        if (null != version) {
                            if (version.has("name") && !DeploymentHelper.isNullOrEmpty(version.getString("name"))) {
                                counter++;
                                System.out.println(version.getString("name"));
                            }
                        }
                    }
                }
                else {
                    for(int i = 0; i < length; i++) {
                        JSONObject version = versions.getJSONObject(i);
                        if (null != version) {
                            if (version.has("name") && !DeploymentHelper.isNullOrEmpty(version.getString("name"))) {
                                String versionName = version.getString("name");
                                // The message prints for every named version, even when the
                                // isDirectory check below finds nothing to clear.
                                System.out.println("Removed version:"+versionName);
                                // The version directory is expected directly under the component
                                // path and named exactly after the version.
                                File versionPathToDel = new File(pathContainsVersions+ File.separator +versionName);
                                if (versionPathToDel.isDirectory()) {
                                    counter++;
                                    DeploymentHelper.cleanDir(versionPathToDel.getCanonicalPath());
                                }
                            }
                        }
                    }
                }
                System.out.println("\n Total number of versions - " + counter);
            }
            else {
                System.out.println("No versions to remove");
            }

            // The exit code is set explicitly because the caller reads the process status.
            System.exit(0);
        }
        
        catch (Exception e) {
            // getMessage may be null, so the printed stack trace is the reliable detail.
            System.out.println("Error while removing all versions: " + e.getMessage());
            e.printStackTrace();
            System.exit(ERR_CODE);
        }
    }
}
