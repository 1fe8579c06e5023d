/*
 * Reads a deployment manifest with a StAX event reader and handles each PDS or sequential
 * container in it. For each one it allocates the target data set if it is absent, allocates a
 * temporary data set modelled on the target, appends cp commands to deploy_temp.sh in the working
 * folder, and writes semicolon-separated records to a temporary record data set.
 * readContainerMapperFile first fills the parallel sourceList and targetList, which translate
 * manifest container names to target data set names by index. setContainerProperties reads
 * container properties ahead into instance fields; the allocation methods use those fields, and
 * they are reset at each container end tag. Inside a deleted element only DELETE records are
 * written. Once the manifest is read the script is run and the record data set name is returned,
 * while an exception ends the run with System.exit(8), normally after the temporary data sets are
 * removed.
 */
package com.ibm.team.enterprise.deployment.toolkit.manifest;

import com.ibm.jzos.RcException;
import com.ibm.jzos.ZFile;
import com.ibm.jzos.ZFileException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.EndElement;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class deploys artifacts to MVS containers
 *
 */
public class DeployMVS {

	/**
	 * Used both to parse the manifest and to decode the output of the generated script.
	 */
	private static final String ENCODING_IBM_1047 = "IBM-1047";

	/**
	 * Exit status passed to System.exit on every failure path in this class.
	 */
	private static final int ERR_REC = 8;

	/**
	 * Element names are compared case-insensitively against the trimmed local part, so any
	 * namespace prefix is ignored.
	 */
	private static final String CONTAINER_NODE = "container";
	private static final String DELETE_ACTION_NODE = "deleted";
	private static final String RESOURCE_NODE = "resource";
	private static final String PROPERTY_NODE = "property";

	private static final String CONTAINER_TYPE_SEQUENTIAL_VALUE = "sequential";

	/**
	 * Attribute keys; getAttributeValue matches them case-insensitively and returns the trimmed
	 * value.
	 */
	private static final String CONTAINER_TYPE_KEY = "type";
	private static final String CONTAINER_NAME_KEY = "name";
	
	private static final String RESOURCE_NAME_KEY = "name";
	private static final String RESOURCE_DEPLOY_TYPE_KEY = "deployType";
	private static final String RESOURCE_TIMESTAMP = "lastModifiedTimestamp";
	/**
	 * Matched with contains against a property name; that property's value fills the MUser column
	 * of a member record.
	 */
	private static final String RESOURCE_USERID = "lastModifiedUserid";
	
	private static final String PROPERTY_NAME = "name";
	private static final String PROPERTY_VALUE = "value";
		
	private static final String CONTAINER_DEPLOY_TYPE_KEY = "deployType";
	private static final String CONTAINER_COPY_TYPE_KEY = "copyType";
	
	private static final String CONTAINER_TYPE_PDS_VALUE = "PDS";

	
	/**
	 * Wrapping a name as //'NAME' marks it as a fully qualified MVS data set name for ZFile and
	 * for the z/OS cp command.
	 */
	private static final String TWO_SLASHES_AND_SINGLE_QUOTE = "//'";
	private static final String SINGLE_QUOTE       = "'";
	private static final String ASTERISK           = "*";
	private static final String DOUBLE_QUOTES      = "\"";
	private static final String SINGLE_SPACE       = " ";
	private static final String SEMI_COLON         = ";";

	private static final String COPY_CMD  = "cp ";
	/**
	 * Tokens for the DSNtype and Action columns of the record data set.
	 */
	private static final String SEQ = "SEQ";
	private static final String PDS       = "PDS";
	private static final String DEL_ACTION = "DELETE";
	private static final String UPD_ACTION = "UPDATE";
	private static final String TEXT      = "TEXT";
	private static final String BINARY      = "BINARY";
	private static final String LOAD      = "LOAD";

	/**
	 * Maps a copy type to its cp option. setCopyOptions only yields LOAD, BINARY or TEXT, all keys
	 * here, and a container-level copyType is used only when it is a key.
	 */
	private static final Map<String, String> copyTypesAndOptions = new HashMap<String, String>() {{
	    put("EXEC", "-XI ");
	    put("LOAD", "-XI ");
	    put("BINARY", "-B ");
	    put("TEXT", "-T ");
	}};
	
	
	/**
	 * Script path inside the working folder; extractPackage writes and runs it first, then the
	 * deployment commands overwrite it.
	 */
	private static final String TEMP_FILE_NAME = "deploy_temp.sh";
	private static final String PACKAGE_FILE_NAME = "package.zip";
	// container property names
	private static final String RECLN_PROPERTY = "SYS.id.RECLN";
	/**
	 * These names pick which container property fills recLength, recFM, recOrg, blkSize and
	 * dsnType in setContainerProperties.
	 */
	private static final String RECFM_PROPERTY = "SYS.id.RECFM";
	private static final String RECORG_PROPERTY = "SYS.id.RECORG";
	private static final String BLKSZ_PROPERTY = "SYS.id.BLKSZ";
	private static final String DSNTYPE_PROPERTY = "SYS.id.LIBTYPE";

	
	/**
	 * Set once by the constructor; tempDsnPrefix is replaced in deployArtifacts by a randomised
	 * prefix.
	 */
	private String manifestFilePath = null;
	private String componentVersionWorkingDir = null;
	private String containerMapperFilePath = null;
	private String tempDsnPrefix = null;
	/**
	 * Parallel lists: the entry at index i of sourceList maps to index i of targetList. Lookups
	 * use indexOf, so the first match wins, and an unmapped name gives -1, which makes
	 * targetList.get throw and aborts the run through the catch block.
	 */
	private List<String> sourceList = new ArrayList<String>();
	private List<String> targetList = new ArrayList<String>();
	
	/**
	 * Per-container state written by setCopyOptions and setContainerProperties and read by the
	 * allocation methods; the container end tag resets all of it.
	 */
	private String copyType = "";
	private String recLength = "";
	private String recFM = "";
	private String recOrg = "";
	private String blkSize = "";
	private String dsnType = "";
	private String dsnTypeString = "DSNTYPE(PDS) ";  // by default we give PDS. If this is a PDSE, then it will be changed to LIBRARY
	/**
	 * Directory blocks for PDS allocation; 0 means sequential, which makes createTargetDataset
	 * blank out the DSNTYPE clause.
	 */
	private int dirBlks = 0;
	
	/**
	 * Fully qualified names of every data set this class allocates, the record data set included,
	 * so cleanTempDsns can remove them.
	 */
	private List<String> tempDataSetList = new ArrayList<String>();

	/**
	 * Constructor for DeployMVS
	 * 
	 * @param manifestFilePath
	 * @param componentVersionWorkingDir
	 * @param containerMapperFilePath 
	 * @param tempDsnPrefix 
	 * @throws Exception 
	 */
	public DeployMVS(String manifestFilePath, String componentVersionWorkingDir, String containerMapperFilePath, String tempDsnPrefix) throws Exception {
		// Only stores the arguments; nothing is read or allocated until deployArtifacts.
		this.manifestFilePath = manifestFilePath;
		this.componentVersionWorkingDir = componentVersionWorkingDir;
		this.containerMapperFilePath = containerMapperFilePath;
		this.tempDsnPrefix = tempDsnPrefix;
	}

	/**
	 * Arguments: the manifest path, the component version working folder, the container mapper
	 * file and an optional temporary data set prefix. Prints the record data set name.
	 */
	public static void main(String[] args) throws Exception {
		// A fourth argument is optional; without it the default high level qualifier is used.
		DeployMVS deployMVS = new DeployMVS(args[0], args[1], args[2], args.length > 3 ? args[3] : null);
		System.out.println(deployMVS.deployArtifacts());
	}

	/**
	 * Single pass over the manifest that drives everything else. The boolean flags below track the
	 * element nesting, because StAX events arrive flat.
	 */
	public String deployArtifacts() {

		// True between the start and end tags of a deleted element.
		boolean nestedInDeletedContainer = false;

		String containerName = "";
		String containerType = "";
		String containerDeployType = "";
		String containerCopyType = "";

		// Temporary data set of the current container; member records and per-resource cp commands
		// target it.
		String tempDSNName = "";

		String resourceName = "";
		String resourceDeployType = "";
		String resourceTimestamp = "";
	
		// Gates resource and property handling, so these elements are ignored outside a PDS
		// container.
		boolean nestedInPDSContainer = false;

		// Prevent a second record for the same resource or container; resourceWritten is reset at
		// each resource end tag.
		boolean resourceWritten = false;
		boolean containerWritten = false;
		boolean mvsContainer = false;

		String tempFileName = null;
		ZFile dsnFile = null;

		BufferedWriter commandWriter = null;
		
		// read and store mapping file attributes into 2 list
		readContainerMapperFile();

		try {

			FileInputStream inManifestFileStream = new FileInputStream(manifestFilePath);

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			// The manifest is decoded as IBM-1047 whatever its declaration says, and external
			// entities are disabled above.
			XMLEventReader manifestEventReader = inputFactory.createXMLEventReader(inManifestFileStream, ENCODING_IBM_1047);
			
			File commandFile = new File(componentVersionWorkingDir + File.separator + TEMP_FILE_NAME);
			File packageZip = new File(componentVersionWorkingDir + File.separator + PACKAGE_FILE_NAME);
			// The package is unpacked with pax before the script is opened for the deployment
			// commands, because extraction reuses the same script file.
			if (packageZip.exists()) {
				extractPackage(commandFile);
			}
			
			// FileWriter truncates the file, so the script starts fresh here.
			commandWriter = new BufferedWriter(new FileWriter(commandFile.getAbsolutePath()));

			commandWriter.write("#!/bin/sh");
			commandWriter.newLine();

			if (this.tempDsnPrefix == null || this.tempDsnPrefix.isEmpty() ) {
				this.tempDsnPrefix = ZFile.getDefaultHLQ();
			}
			// generate a unique dsn prefix and then a unique file name
			Random rand = new Random(); 
			// Makes the run's names distinct, e.g. prefix HLQ and random 4711 give
			// HLQ.UCDRECV.R4711; nextInt ranges 0 to 999999.
			this.tempDsnPrefix = this.tempDsnPrefix + ".UCDRECV.R" + rand.nextInt(1000000);
			tempFileName = tempFileNameGenerator(this.tempDsnPrefix);
			String qualTempFileName = TWO_SLASHES_AND_SINGLE_QUOTE + tempFileName + SINGLE_QUOTE;
			// The data set is allocated before it is opened; record mode then makes each write
			// call below one record.
			createFileWithAttributes(qualTempFileName);
			dsnFile = new ZFile(qualTempFileName, "wb,type=record,noseek");
			// Header whose column order matches every record written below.
			dsnFile.write("DSNtype;Action;SrceDSN;TargDSN;PDSmem;DepType;MDate;MUser".getBytes());

			while(manifestEventReader.hasNext()) {
				XMLEvent shipListReaderEvent = manifestEventReader.nextEvent();

				switch(shipListReaderEvent.getEventType())
				{
				case XMLStreamConstants.START_ELEMENT:
					StartElement startElement = shipListReaderEvent.asStartElement();
					String nodeName = startElement.getName().getLocalPart().trim();					

					// The break skips the remaining checks; the deleted element itself produces
					// nothing.
					if (DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
						nestedInDeletedContainer = true;
						break;
					} else if (nestedInDeletedContainer == true)
					{
						if (CONTAINER_NODE.equalsIgnoreCase(nodeName))
						{
							containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
							containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
							// A deleted PDS produces no record of its own; its resources below
							// each produce a member DELETE record.
							if (containerType.equalsIgnoreCase(PDS))  // container type is PDS
							{
								nestedInPDSContainer = true;
								mvsContainer = true;
							} else if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
								// Record shape: SEQ;DELETE;;TARGET;;;; with an empty source
								// column.
								dsnFile.write((SEQ + SEMI_COLON + DEL_ACTION + SEMI_COLON + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + SEMI_COLON + SEMI_COLON + SEMI_COLON).getBytes());
								mvsContainer = true;
							} else {
								mvsContainer = false;
							}
						} else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer)
						{
							resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
							// Record shape: PDS;DELETE;;TARGET;MEMBER;;; naming the member to
							// delete.
							dsnFile.write((PDS + SEMI_COLON + DEL_ACTION + SEMI_COLON + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + resourceName + SEMI_COLON + SEMI_COLON + SEMI_COLON).getBytes());
							resourceWritten = true;
						}

					} else if ( ! nestedInDeletedContainer){
						if ( CONTAINER_NODE.equalsIgnoreCase(nodeName) ) {
							containerType = getAttributeValue(startElement, CONTAINER_TYPE_KEY);
							// Other container types are skipped; mvsContainer stays false, so
							// their resource end tags write nothing.
							if (containerType.equalsIgnoreCase(PDS) || containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
								mvsContainer = true;
							} else {
								mvsContainer = false;
								break;
							}
							containerName = getAttributeValue(startElement, CONTAINER_NAME_KEY);
							containerDeployType = getAttributeValue(startElement, CONTAINER_DEPLOY_TYPE_KEY);
							containerCopyType = getAttributeValue(startElement, CONTAINER_COPY_TYPE_KEY);
							
							// if a copyType is specified at container level, use it.
							if (containerCopyType != null && copyTypesAndOptions.containsKey(containerCopyType)) {
								copyType = containerCopyType;
							} else { //otherwise go off the deploy types
								// A missing deploy type becomes "", which later means each
								// resource supplies its own.
								containerDeployType = (containerDeployType != null) ? containerDeployType: "";
								setCopyOptions(containerDeployType);
							}
							String targetName = targetList.get(sourceList.indexOf(containerName));

							Path path = Paths.get(componentVersionWorkingDir + File.separator + containerName);
							// Space estimate in tracks from the bytes on disk for this container.
							int tracks = getFolderSize(path);
							
							String quotedtargetName = TWO_SLASHES_AND_SINGLE_QUOTE + targetName + SINGLE_QUOTE;
							// Must run before either allocation, because it fills the attribute
							// fields and dirBlks they read. It also consumes the leading property
							// events, so the property branch below only sees properties that
							// follow a resource.
							setContainerProperties(containerName, manifestEventReader, containerType);
									
							if (!ZFile.dsExists(quotedtargetName)) {
								createTargetDataset(targetName, tracks);
							}

							// now create a temp data set in the same high level qualifier and same like the target data set
							tempDSNName = tempFileNameGenerator(this.tempDsnPrefix);

							if (containerType.equalsIgnoreCase(PDS))  // container type is PDS
							{
								nestedInPDSContainer = true;
								// Allocated like the target, with the estimated tracks plus 10 for
								// space.
								createTempDataSet( tempDSNName, targetName, tracks);
								
								// An empty container deploy type (or a missing one with no copy
								// type) leaves the copies to the resources.
								if (!"".equals(containerDeployType)){
									commandWriter.append(
											COPY_CMD + copyTypesAndOptions.get(copyType) + shellQuote(componentVersionWorkingDir + 
											File.separator  + containerName) + File.separator + ASTERISK + SINGLE_SPACE + 
											DOUBLE_QUOTES + TWO_SLASHES_AND_SINGLE_QUOTE + tempDSNName + SINGLE_QUOTE + DOUBLE_QUOTES);
									commandWriter.newLine();
									addCommandCheck(commandWriter);
									// One container-level record replaces member records, but not
									// for TEXT. In that case containerWritten stays false, so each
									// resource gets its own record from a property or its end tag.
									if (! containerWritten && ! copyType.equals(TEXT)) {
										dsnFile.write((PDS + SEMI_COLON + UPD_ACTION  + SEMI_COLON + tempDSNName + SEMI_COLON + targetName + SEMI_COLON + SEMI_COLON + copyType + SEMI_COLON + SEMI_COLON).getBytes());
										containerWritten = true;
									}
								}

							} else if (containerType.equalsIgnoreCase(CONTAINER_TYPE_SEQUENTIAL_VALUE)){  //container type is Sequential
								
								// Tracks 0 selects the plain like() allocation in
								// createTempDataSet.
								createTempDataSet(tempDSNName, targetName, 0);
								
								// A sequential container is a single file named after the
								// container, copied whole without a wildcard.
								commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyType) + shellQuote(componentVersionWorkingDir + File.separator + 
										containerName) + SINGLE_SPACE +
										DOUBLE_QUOTES + TWO_SLASHES_AND_SINGLE_QUOTE + tempDSNName + SINGLE_QUOTE + DOUBLE_QUOTES);
								commandWriter.newLine();
								addCommandCheck(commandWriter);
								// Record shape: SEQ;UPDATE;TEMP;TARGET;;COPYTYPE;;.
								dsnFile.write((SEQ + SEMI_COLON + UPD_ACTION + SEMI_COLON + tempDSNName + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + SEMI_COLON + copyType + SEMI_COLON + SEMI_COLON).getBytes());
								containerWritten = true;
							}

						} else if (RESOURCE_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
							resourceName = getAttributeValue(startElement, RESOURCE_NAME_KEY);
							// check for resource deploy type
							resourceDeployType = getAttributeValue(startElement, RESOURCE_DEPLOY_TYPE_KEY);
							// A resource without a deploy type inherits the container's.
							resourceDeployType = (resourceDeployType != null) ? resourceDeployType: containerDeployType;
							resourceTimestamp = getAttributeValue(startElement, RESOURCE_TIMESTAMP);
							resourceTimestamp = (resourceTimestamp != null) ? resourceTimestamp: "";
							// Only when the container has no deploy type is each member copied
							// individually. setCopyOptions overwrites the shared copyType, so the
							// records written afterwards use this resource's type.
							if ("".equals(containerDeployType) && !"".equals(resourceDeployType)) {
								setCopyOptions(resourceDeployType);
								commandWriter.append(COPY_CMD + copyTypesAndOptions.get(copyType) + shellQuote(componentVersionWorkingDir + File.separator + 
										containerName + File.separator + resourceName) + SINGLE_SPACE +
										DOUBLE_QUOTES + TWO_SLASHES_AND_SINGLE_QUOTE  + tempDSNName + SINGLE_QUOTE + DOUBLE_QUOTES);
								commandWriter.newLine();
								addCommandCheck(commandWriter);
							} else if ( "".equals(containerDeployType) && "".equals(resourceDeployType)){
								// Thrown inside the try, so it leads to cleanup and exit 8.
								throw new Exception(" [Error] Deploy type is not specified in both Container and Resource level");
							}

						} else if (PROPERTY_NODE.equalsIgnoreCase(nodeName) && nestedInPDSContainer) {
							String propertyName = getAttributeValue(startElement, PROPERTY_NAME);
							String propertyVal = getAttributeValue(startElement, PROPERTY_VALUE);
							// A property whose name contains lastModifiedUserid completes the
							// member record with timestamp and user. Setting resourceWritten stops
							// the resource end tag from writing it again.
							if (propertyName != null && propertyName.contains(RESOURCE_USERID) && !containerWritten) {
								dsnFile.write((PDS + SEMI_COLON + UPD_ACTION + SEMI_COLON + tempDSNName + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + resourceName + SEMI_COLON + copyType + SEMI_COLON + resourceTimestamp + SEMI_COLON + propertyVal).getBytes());
								resourceWritten = true;
							}
							
						}
					}

					// Also reached by every start element not matched above, which is ignored.
					break;    // end START_ELEMENT

				case XMLStreamConstants.END_ELEMENT:
					EndElement endElement = shipListReaderEvent.asEndElement();
					nodeName = endElement.getName().getLocalPart().trim();

					if (DELETE_ACTION_NODE.equalsIgnoreCase(nodeName)) {
						nestedInDeletedContainer = false;
						break;
					}
					// Resets all per-container state; containerName and containerType survive for
					// later lookups.
					if ( CONTAINER_NODE.equalsIgnoreCase(nodeName)){
						// i am not resetting containerType as that is used for file generation
						copyType = "";
						nestedInPDSContainer = false;
						containerWritten  = false;
						mvsContainer = false;
						dirBlks = 0;
						recLength = "";
						recFM = "";
						recOrg = "";
						blkSize = "";
						dsnType = "";
						// Restores the default, because createTargetDataset may have changed it
						// for this container.
						dsnTypeString = "DSNTYPE(PDS) ";
					}
					if ( RESOURCE_NODE.equalsIgnoreCase(nodeName)){
						// Fallback member record without a user, written only if no property wrote
						// one and no container-level record covers the member.
						if ( ! resourceWritten && ! containerWritten && mvsContainer) {
							dsnFile.write((PDS + SEMI_COLON + UPD_ACTION  + SEMI_COLON + tempDSNName + SEMI_COLON + targetList.get(sourceList.indexOf(containerName)) + SEMI_COLON + resourceName + SEMI_COLON + copyType + SEMI_COLON + resourceTimestamp + SEMI_COLON).getBytes());
						} else {
							// Clears the flag for the next resource.
							resourceWritten = false;
						}
					}
					break;    // end END_ELEMENT

				}

			}

			// Close the manifest, then flush and close both files.
			manifestEventReader.close();
			inManifestFileStream.close();
			// Both files must be complete and closed before executeTempFile runs the script that
			// fills the temporary data sets.
			commandWriter.flush();
			commandWriter.close();
			if ( dsnFile != null ) {
				dsnFile.close();
			}

			// make deploy_temp.sh executable and run it
			executeTempFile();

		} catch ( Exception e ) {
			// in case of exception, close the files, clean up the temporary datasets and print the stack trace
			if ( dsnFile != null ) {
				// A failure to close exits at once, without removing the temporary data sets.
				try {
					dsnFile.close();
				} catch (ZFileException zfe) {
					zfe.printStackTrace();
					System.exit(ERR_REC);
				}
			}
			if ( commandWriter != null ) {
				try {
					commandWriter.close();
				} catch (IOException ioe) {
					// On a writer close failure the data sets are removed before exiting.
					cleanTempDsns();
					ioe.printStackTrace();
					System.exit(ERR_REC);
				}
			}
			// Removes every allocated temporary data set, the record data set included, before
			// exiting with 8.
			cleanTempDsns();
			e.printStackTrace();
			System.exit(ERR_REC);
		}

		// The unquoted record data set name, which main prints.
		return tempFileName;
	}

	/**
	 * Sets dirBlks to the file count divided by 6, plus 1, e.g. 14 files give 2 + 1 = 3 blocks. It
	 * then reads property events until the first resource start or the container end, leaving that
	 * event unread for the main loop.
	 */
	private void setContainerProperties(String containerName, XMLEventReader manifestEventReader, String containerType) throws XMLStreamException {
		// set the appropriate properties for the target MVS dataset
		// from the properties of the particular container
		if (containerType.trim().equals(CONTAINER_TYPE_SEQUENTIAL_VALUE)) {
			dirBlks = 0;
		} else {
			dirBlks = new File(componentVersionWorkingDir + File.separator + containerName).listFiles().length;
			dirBlks = (dirBlks/6) + 1;		
		}
		
		// read the container properties until the first resource or the end of the container
		boolean endOfContainerProperties = false;
		while(! endOfContainerProperties)
		{
			// peek does not consume, so the stopping events stay for deployArtifacts.
			int manifestEventReaderPeek = manifestEventReader.peek().getEventType();
			if (manifestEventReaderPeek == XMLStreamConstants.CHARACTERS) {
				manifestEventReader.nextEvent();
			}
			else if (manifestEventReaderPeek == XMLStreamConstants.END_ELEMENT && manifestEventReader.peek().asEndElement().getName().getLocalPart().trim().equals(CONTAINER_NODE)) {
				// Not consumed, so the main loop still sees the end tag and resets the container
				// state.
				endOfContainerProperties = true;
			}
			else if (manifestEventReaderPeek == XMLStreamConstants.END_ELEMENT && manifestEventReader.peek().asEndElement().getName().getLocalPart().trim().equals(PROPERTY_NODE)) {
				manifestEventReader.nextEvent();
			}
			else if (manifestEventReaderPeek == XMLStreamConstants.START_ELEMENT && manifestEventReader.peek().asStartElement().getName().getLocalPart().trim().equals(RESOURCE_NODE)) {
				endOfContainerProperties = true;
			}
			else if (manifestEventReaderPeek == XMLStreamConstants.START_ELEMENT && manifestEventReader.peek().asStartElement().getName().getLocalPart().trim().equals(PROPERTY_NODE)) {
				XMLEvent manifestContainerProperty = manifestEventReader.nextEvent();
				StartElement startPropertyElement = manifestContainerProperty.asStartElement();
				String propertyName = getAttributeValue(startPropertyElement, PROPERTY_NAME);
				String propertyValue = getAttributeValue(startPropertyElement, PROPERTY_VALUE);
				// Unknown property names fall through and are ignored.
				switch (propertyName) {
				case RECLN_PROPERTY	: recLength = propertyValue;  break;
				case RECFM_PROPERTY	: recFM = propertyValue;  break;
				case RECORG_PROPERTY: recOrg = propertyValue;  break;
				case BLKSZ_PROPERTY	: blkSize = propertyValue;  break;
				case DSNTYPE_PROPERTY	: dsnType = propertyValue;  break;
				}
			}
			else {
				// Comments and any other element are skipped, so the loop always moves on.
				manifestEventReader.nextEvent();
			}
		}
	}
	
	/**
	 * Adds 10 tracks to the estimate for both primary and secondary space, e.g. 3 tracks give
	 * space(13,13). dirBlks 0 blanks out the DSNTYPE clause for sequential targets, and a PDSE
	 * dsnType selects DSNTYPE(LIBRARY).
	 */
	private void createTargetDataset(String targetName, int tracks) throws RcException {
		// allocate the target dataset
		tracks += 10; // increase the tracks by 10 to add to the initial allocation
		if (dirBlks == 0) {
			dsnTypeString = " ";
		}
		// if the file type is a PDSE, we will add a DSNTYPE of library to the create
		if (dsnType.trim().equals("PDSE")) {
			dsnTypeString = "DSNTYPE(LIBRARY) ";
		}
		String targetDD = ZFile.allocDummyDDName();
		String createTargetDatasetAlloc = "alloc fi("+ targetDD +") da(" + targetName + ") dsorg(" + recOrg + ") " +
				"lrecl(" + recLength + ") blksize("+ blkSize +") space("+ tracks +"," + tracks + ")" +
				" tracks RECFM(" + recFM + ") " + dsnTypeString + " dir(" + dirBlks + ") reuse new catalog msg(wtp)";
		// The data set is created and catalogued by the alloc; the free only releases the
		// temporary DD name.
		ZFile.bpxwdyn(createTargetDatasetAlloc);
		ZFile.bpxwdyn("free fi("+ targetDD +") msg(wtp)");
	}

	/**
	 * Allocate a data set as temporary copy target 
	 * 
	 * @param newFilename
	 * @param modelFilename
	 * @param tracks
	 * @throws RcException
	 */
	public void createTempDataSet(String newFilename, String modelFilename, int tracks) throws RcException {
		// Both names are wrapped so ZFile resolves them as fully qualified.
		modelFilename = TWO_SLASHES_AND_SINGLE_QUOTE + modelFilename + SINGLE_QUOTE;
		newFilename = TWO_SLASHES_AND_SINGLE_QUOTE + newFilename + SINGLE_QUOTE;

		String targetDD = ZFile.allocDummyDDName();
		String sourceDSN = ZFile.getFullyQualifiedDSN(modelFilename);
		String targetDSN = ZFile.getFullyQualifiedDSN(newFilename);
		// Adds 10 tracks only when tracks is positive, so 0 still selects the sequential branch.
		if (tracks > 0) tracks += 10;
	
		if (tracks == 0){ // for create of sequential files
			ZFile.bpxwdyn("alloc fi("+ targetDD +") da(" + targetDSN + ") like(" + sourceDSN + ") reuse new catalog msg(wtp)");
		} else {
			// Copies attributes from the target, but overrides block size, space and directory
			// blocks with this container's values.
			ZFile.bpxwdyn("alloc fi("+ targetDD +") da(" + targetDSN + ") like(" + sourceDSN + ") blksize("+ blkSize +") space("+ tracks +"," + tracks + ") tracks dir(" + dirBlks + ") reuse new catalog msg(wtp)");
		}
		ZFile.bpxwdyn("free fi("+ targetDD +") msg(wtp)");
		// Recorded so a failed run can remove it.
		tempDataSetList.add(targetDSN);
	}

	/**
	 * Removes the data sets in allocation order; the first removal failure exits with 8 and leaves
	 * the rest.
	 */
	private void cleanTempDsns() {
		if (tempDataSetList.size() > 0) System.out.println(" [INFO] Cleaning temporary datasets...");
		for (int i = 0; i < tempDataSetList.size(); i++ ) {
			try {
				ZFile.remove(ZFile.getSlashSlashQuotedDSN(tempDataSetList.get(i),true));
			} catch (ZFileException e) {
				e.printStackTrace();
				System.exit(ERR_REC);
			}
		}

	}
	
	/**
	 * Writes a script that unpacks package.zip with pax in the working folder and runs it through
	 * executeTempFile, which uses the same file path. The file is then truncated so no extraction
	 * command remains in it.
	 */
	private void extractPackage(File commandFile) throws Exception {

		
		BufferedWriter commandWriter = new BufferedWriter(new FileWriter(commandFile.getAbsolutePath()));
		
		commandWriter.append("#!/bin/sh");
		commandWriter.newLine();
		commandWriter.append("pax -r -f " + PACKAGE_FILE_NAME);
		commandWriter.newLine();
		
		addCommandCheck(commandWriter);
		
		commandWriter.flush();
		commandWriter.close();
		
		executeTempFile();
		
		// clear the contents of the temp file
		PrintWriter clearCommandFile = new PrintWriter(commandFile.getAbsolutePath());
		// Opening a PrintWriter on the path truncates the file to zero length.
		clearCommandFile.close();
		
	}
	
	/**
	 * Returns the trimmed value of the first attribute whose local name matches
	 * case-insensitively. It returns null when no attribute matches or either argument is null,
	 * and "" for an empty attribute.
	 */
	private String getAttributeValue(StartElement startElement, String attributeName) {

		// Check if the input parameters are null
		if ((null != startElement) && (null != attributeName)) {
			Iterator<Attribute> it = startElement.getAttributes();
			// Iterate through the attributes until the required one is found
			while (it.hasNext()) {
				Attribute attr = it.next();
				if (attr.getName().getLocalPart().trim().equalsIgnoreCase(attributeName)) {
					String value = attr.getValue();
					// To pass starttag having tag="" , will return blank
					if (null != value) {
						return value.trim();
					}
				}
			}

			return null;
		} else {
			return null;
		}
	}

	/**
	 * The format gives e.g. 09:41:07.045; substring(0,6) takes 094107 and substring(7,10) takes
	 * 045, yielding PREFIX.T094107.M045.
	 */
	private String tempFileNameGenerator(String tempDsnPrefix) {

		SimpleDateFormat sdfDate = new SimpleDateFormat("HHmmss.SSS");
		Date now = new Date();
		String strDate = sdfDate.format(now);
		return tempDsnPrefix + ".T" + strDate.substring(0,6) + ".M" + strDate.substring(7,10);
	}

	/**
	 * Allocates the record data set as fixed blocked with 120-byte records and 1200-byte blocks,
	 * ten records per block, and one cylinder of primary and secondary space.
	 */
	private void createFileWithAttributes(String fileName) throws RcException {
		String fullyQualifiedDsn = ZFile.getFullyQualifiedDSN(fileName);
		
		String targetDD = ZFile.allocDummyDDName();
		// hard coded allocation attributes
		ZFile.bpxwdyn("alloc fi("+ targetDD +") da(" + fullyQualifiedDsn + ") reuse new dsorg(ps) lrecl(120) recfm(f,b) CYL space(1,1) blksize(1200) catalog msg(wtp)");
		ZFile.bpxwdyn("free fi("+ targetDD +") msg(wtp)");
		tempDataSetList.add(fullyQualifiedDsn);   // store the names of the temp datasets so that they can be deleted later.				

	}
	
	/**
	 * Appends every sourceContainer name to sourceList and every targetContainer name to
	 * targetList, map element by map element. The pairs line up only if each map holds equal
	 * counts. Parse failures exit with 8 directly, since this runs outside the caller's try.
	 */
	private void readContainerMapperFile() {

		File inputFile = new File(containerMapperFilePath);
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		DocumentBuilder dBuilder;
		try {
			// External entities and DTD loading are disabled before parsing.
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			NodeList nList = doc.getElementsByTagName("map");

			// Fresh lists, so a second call does not accumulate entries.
			sourceList = new ArrayList<String>();
			targetList = new ArrayList<String>();
			
			for (int temp = 0; temp < nList.getLength(); temp++) {
				Node nNode = nList.item(temp);

				if (nNode.getNodeType() == Node.ELEMENT_NODE) {

					Element eElement = (Element) nNode;
					NodeList sourceContainerList = eElement.getElementsByTagName("sourceContainer");
					NodeList targetContainerList = eElement.getElementsByTagName("targetContainer");

					for(int count = 0; count < sourceContainerList.getLength(); count++)  {
						Node node1 = sourceContainerList.item(count);
						if(node1.getNodeType() == Node.ELEMENT_NODE){            
							Element element = (Element)node1;
							sourceList.add(element.getAttribute("name"));
						}
					}

					for(int count = 0; count < targetContainerList.getLength(); count++)  {
						Node node1 = targetContainerList.item(count);
						if(node1.getNodeType() == Node.ELEMENT_NODE){            
							Element element = (Element)node1;
							targetList.add(element.getAttribute("name"));
						}
					}
				}    
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		} catch (IOException e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		} catch (SAXException e) {
			e.printStackTrace();
			System.exit(ERR_REC);
		}

	}

	/**
	 * Sums the sizes of all files under path, or of path itself when it is a file, and converts
	 * bytes to tracks at 56664 bytes per track, minimum 1. E.g. 120000 bytes gives ceil(2.12) = 3.
	 */
	private int getFolderSize(Path path) throws IOException {

		final AtomicLong size = new AtomicLong(0);

		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
				size.addAndGet(attrs.size());
				return FileVisitResult.CONTINUE;
			}

			// Unreadable files count as zero bytes rather than aborting the walk.
			@Override
			public FileVisitResult visitFileFailed(Path file, IOException exc) {
				// Skip files that can't be visited
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) {
				// Ignore errors traversing a folder
				return FileVisitResult.CONTINUE;
			}
		});

		int tracks;

		if  (size.get() <= 56664 ) {
			tracks = 1;
		} else {
			tracks = (int) Math.ceil(size.get()/56664.0);
		}

		return tracks;
	}
	
	/**
	 * Wraps the value in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), e.g. a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String value) {
		return SINGLE_QUOTE + value.replace(SINGLE_QUOTE, "'\\''") + SINGLE_QUOTE;
	}

	/**
	 * Appended after each command so a non-zero status stops the script with 99, which
	 * executeTempFile turns into an exception.
	 */
	private void addCommandCheck(BufferedWriter commandWriter) throws IOException {
		commandWriter.append("if [ $? != 0 ] ; then");
		commandWriter.newLine();
		commandWriter.append("exit 99");
		commandWriter.newLine();
		commandWriter.append("fi");
		commandWriter.newLine();

	}
	
	/**
	 * Substring match on the upper-cased type, with LOAD checked first. CICS_LOAD gives LOAD, DBRM
	 * or OBJ gives BINARY, and anything else, including "", gives TEXT.
	 */
	private void setCopyOptions ( String deployType) {
		deployType = deployType.toUpperCase();
		if ( deployType.contains(LOAD) ) {
			copyType = LOAD;
		} else if ( deployType.contains("DBRM") || deployType.contains("OBJ")) {
			copyType = BINARY;
		} else {
			copyType = TEXT;
		}
	}

	
	/**
	 * Marks the script executable, then runs it with the working folder as current directory. A
	 * positive exit status becomes an exception.
	 */
	private void executeTempFile() throws Exception {

		File workDir = new File(componentVersionWorkingDir);
		File tempFile = new File(componentVersionWorkingDir + File.separator + TEMP_FILE_NAME);
		String[] permissionCmdArgs = new String[] { "chmod", "+x", tempFile.getAbsolutePath() };
		ProcessBuilder pb = new ProcessBuilder(permissionCmdArgs);
		pb.directory(workDir);
		pb.redirectErrorStream(true);
		Process chmod = pb.start();
		// print the chmod output until it ends
		InputStream iStream = chmod.getInputStream();
		int c;
		while((c=iStream.read()) != -1)
		{
			// Chmod output is echoed byte by byte, each byte cast to a char.
			System.out.print((char)c);
		}
		chmod.getOutputStream().close();
		chmod.waitFor();		
		
		String[] cmdArgs = new String[] { tempFile.getAbsolutePath() };

		ProcessBuilder processBuilder = new ProcessBuilder(cmdArgs);
		processBuilder.directory(workDir);
		// Standard error joins standard output, so the one reader below takes both and no pipe fills unread.
		processBuilder.redirectErrorStream(true);
		Process process = processBuilder.start();

		BufferedReader stdInput = new BufferedReader(new InputStreamReader(process.getInputStream(), ENCODING_IBM_1047));

		String line;

		// The script's output, standard error included, is decoded as IBM-1047.
		while ((line = stdInput.readLine()) != null) {
			System.out.println(line);
		}
		stdInput.close();

		// Waiting after the output is drained lets the process finish without blocking on a full
		// pipe.
		process.waitFor();

		int exitCode = process.exitValue();
		
		// Exit 99 from addCommandCheck, or any other positive status, fails the deployment.
		if (exitCode > 0) {
			throw new Exception("Copy from Datasets failed with exit code " + exitCode);
			
		}

	}
	
}
