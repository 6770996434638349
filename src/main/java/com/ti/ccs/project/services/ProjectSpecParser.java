package com.ti.ccs.project.services;

import com.ti.ccs.core.CCStudioCoreTypes.DeviceFamily;
import com.ti.ccs.core.CCStudioCoreTypes.DeviceVariant;
import com.ti.ccs.core.CCStudioCoreTypes.Endianness;
import com.ti.ccs.core.CCStudioCoreTypes.OutputFormat;
import com.ti.ccs.core.CCStudioCoreTypes.ToolChain;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.build.CCSConfigurationBuildMacroSupplier;
import com.ti.ccs.project.devices.Device;
import com.ti.ccs.project.devices.RealDevice;
import com.ti.ccs.project.model.OutputType;
import com.ti.ccs.project.model.OutputTypeReference;
import com.ti.ccs.project.options.ToolArgumentParser;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProduct.ExecutableAction;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.services.ProjectCreator.ProjectCreateCommand;
import com.ti.ccs.project.templates.IProjectTemplate.BuildVariableData;
import com.ti.ccs.project.templates.IProjectTemplate.ConfigurationData;
import com.ti.ccs.project.templates.IProjectTemplate.CustomToolData;
import com.ti.ccs.project.templates.IProjectTemplate.EnvVariableData;
import com.ti.ccs.project.templates.IProjectTemplate.FileData;
import com.ti.ccs.project.templates.IProjectTemplate.FileData.Action;
import com.ti.ccs.project.templates.IProjectTemplate.PathVariableData;
import com.ti.ccs.project.templates.ProjectTemplate;
import com.ti.ccs.project.templates.ProjectTemplateReference;
import com.ti.ccs.targetdb.SystemSetupReader.Cpu;
import com.ti.ccs.targetdb.SystemSetupWriter.SetupItem;

import java.io.File;
import java.net.URI;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parser for .projectspec files
 * 
 * 
 */
public final class ProjectSpecParser
{
	/**
	 * Participant in ProjectSpecParser processing.
	 * 
	 * 
	 */
	public interface IParticipant
	{
		/**
		 * Processes the {@link ProjectSpecParser} {@link ProjectCreateCommand}
		 * that will be used to create a project. The scope of processing
		 * happens while the {@link ProjectCreateCommand} is being validated.
		 * 
		 * @param projectNode
		 *            the XML node that defines the project to be created
		 * @param cmd
		 *            the {@link ProjectCreateCommand} that will be used to
		 *            create the project
		 * @param callback
		 *            callback to handle any feedback that this process wishes
		 *            to give indicating the success/failure of the processing
		 * @return {@code true} if processing succeeded or {@code false} if
		 *         processing failed
		 */
		boolean processSpec(Node projectNode, ProjectCreateCommand cmd,
				AServiceCallback callback);
	}

	/**
	 * Parser .projectspec file extension
	 */
	public static final String PROJECTSPEC_FILE_EXTENSION = "projectspec"; //$NON-NLS-1$

	/**
	 * The secondary ('@v') project name token.
	 */
	private final static String TOK__V = "@v"; //$NON-NLS-1$

	/**
	 * Shared DOM document builder
	 */
	private static DocumentBuilder docBuilder;

	/**
	 * .projectspec file to parse
	 */
	private final File specFile;

	/**
	 * DOM model of the .projectspec file to parse
	 */
	private Document doc;

	/**
	 * Descriptor for a project specification as defined by the projectSpec
	 * schema.
	 */
	public static class ProjectSpecDescriptor
	{
		public final File specFile;
		public final String projectName;
		public final String title;
		public final String description;
		public final String deviceId;
		public final String connection;
		public final IPath location;
		public final Set<String> references = new LinkedHashSet<String>();

		private final Set<String> imports = new LinkedHashSet<String>();

		private final Set<ProjectSpecApplicability> applicabilitySet = new HashSet<ProjectSpecApplicability>();

		private ProjectSpecDescriptor(File specFile, String projectName,
				String title, String description, String deviceId,
				String connection, IPath location, Set<String> references)
		{
			// Defaults cascade from name to title to description. Without a name or title,
			// "blinky.projectspec" gives the name "blinky", and the title and description become
			// "blinky" too.
			if (projectName == null)
			{
				if (title != null)
					projectName = ProjectCreator.composeProjectName(title, true);
				else
					projectName = Path.fromOSString(specFile.getName())
							.removeFileExtension().toString();
			}

			if (title == null)
				title = projectName;

			if (description == null)
				description = title;

			this.specFile = specFile;
			this.projectName = projectName;
			this.title = title;
			this.description = description;
			this.deviceId = deviceId;
			this.connection = connection;
			this.location = location;

			if (references != null)
				this.references.addAll(references);
		}

		/**
		 * Imports come first, then references. A name found in both appears once, at its first
		 * position.
		 */
		public Set<String> getAllProjectNamesToBeImported()
		{
			Set<String> allProjectNamesToBeImported = new LinkedHashSet<String>();
			allProjectNamesToBeImported.addAll(imports);
			allProjectNamesToBeImported.addAll(references);

			return allProjectNamesToBeImported;
		}

		/**
		 * With no applicability element the spec fits every device. Otherwise a single matching
		 * applicability element is enough.
		 */
		public boolean isApplicableTo(Device context)
		{
			if (applicabilitySet.isEmpty())
				return true;

			for (ProjectSpecApplicability applicability : applicabilitySet)
			{
				if (applicability.matches(context))
					return true;
			}

			return false;
		}
	}

	private static class ProjectSpecApplicability
	{
		public static final class DeviceAttributes
		{
			/**
			 * This is a private instance compared by identity. An unset ID is thus told apart from
			 * any ID string read from the file, even one with equal content.
			 */
			private static final String NOT_SET = new String();

			public final DeviceFamily deviceFamily;
			public final DeviceVariant deviceVariant;
			public final String deviceId;

			public DeviceAttributes(DeviceFamily deviceFamily,
					DeviceVariant deviceVariant, String deviceId)
			{
				this.deviceFamily = deviceFamily;
				this.deviceVariant = deviceVariant;
				this.deviceId = (deviceId != null) ? deviceId : NOT_SET;
			}

			@Override
			public int hashCode()
			{
				final int prime = 31;

				int result = 1;
				// Family and variant are compared by identity in equals, so identity hash codes
				// keep hashCode consistent with it.
				result = prime
						* result
						+ ((deviceFamily == null) ? 0 : System
								.identityHashCode(deviceFamily));
				result = prime
						* result
						+ ((deviceVariant == null) ? 0 : System
								.identityHashCode(deviceVariant));
				result = prime * result + deviceId.hashCode();

				return result;
			}

			@Override
			public boolean equals(Object obj)
			{
				if (obj == this)
					return true;

				if (!(obj instanceof DeviceAttributes))
					return false;

				DeviceAttributes other = (DeviceAttributes) obj;
				if (deviceFamily == other.deviceFamily
						&& deviceVariant == other.deviceVariant
						&& deviceId.equals(other.deviceId))
					return true;

				return false;
			}

			public boolean matches(Device device)
			{
				// A null family or variant acts as a wildcard. deviceId is a regular expression
				// that must match the whole device ID: "ABC.*" matches "ABC123", but "ABC" alone
				// does not.
				if ((deviceFamily != null)
						&& (deviceFamily != device.getISAFamily().toCommonType()))
					return false;

				if ((deviceVariant != null)
						&& (deviceVariant != device.toCommonType()))
					return false;

				if ((deviceId != NOT_SET) && !device.getId().matches(deviceId))
					return false;

				return true;
			}
		}

		private final Set<DeviceAttributes> when = new HashSet<DeviceAttributes>();
		private final Set<DeviceAttributes> except = new HashSet<DeviceAttributes>();

		public ProjectSpecApplicability()
		{
		}

		public void addWhen(Set<DeviceAttributes> test)
		{
			when.addAll(test);
		}

		public void addExcept(Set<DeviceAttributes> test)
		{
			except.addAll(test);
		}

		public boolean matches(Device context)
		{
			// An empty when set lets every device pass the first stage. Any matching except entry
			// then rejects the device, even if a when entry matched.
			boolean matchFound = when.isEmpty();

			for (DeviceAttributes when : this.when)
			{
				if (when.matches(context))
				{
					matchFound = true;
					break;
				}
			}

			if (!matchFound)
				return false;

			for (DeviceAttributes except : this.except)
			{
				if (except.matches(context))
					return false;
			}

			return true;
		}
	}

	/**
	 * Extends {@link ProjectCreateCommand} with project specification specific
	 * data.
	 */
	private static class XProjectCreateCommand extends ProjectCreateCommand
	{
		public final String originalName;
		public final IProduct ownerProduct;
		public final boolean isPrimaryProject;

		private final Node projectNode;
		private final Set<IParticipant> participants;

		public XProjectCreateCommand(String name, String originalName,
				Device device, Node projectNode, IProduct ownerProduct,
				ProjectCreateCommand overridingCommand, boolean isPrimaryProject)
		{
			super(name, device, overridingCommand, isPrimaryProject);

			this.originalName = originalName;
			this.ownerProduct = ownerProduct;
			this.isPrimaryProject = isPrimaryProject;
			this.projectNode = projectNode;

			// Each command gets its own participant set from the plugin, created when the command
			// is constructed.
			this.participants = ProjectCorePlugin.getDefault()
					.createProjectSpecParserParticipants();
		}

		@Override
		public boolean validate(AServiceCallback callback)
		{
			// Once a JIT validation result is cached, it is returned as is, without rerunning the
			// base checks, the rename notice or the participants.
			if (inJITValidationMode && (jitValidationResult != null))
				return jitValidationResult;

			if (callback == null)
				callback = new CommonServiceCallback();

			if (!super.validate(callback))
				return false;

			if (inJITValidationMode)
			{
				// A rename notice is given only for a secondary project whose spec name had no
				// "@v" token and whose final name differs from it. It is skipped when a project
				// with the final name already exists in the workspace.
				if (!isPrimaryProject && !originalName.contains(TOK__V)
						&& !originalName.equals(name))
				{
					IProject renamedProject = ResourcesPlugin.getWorkspace()
							.getRoot().getProject(name);
					if (!renamedProject.exists())
					{
						callback.handleInfo(NLS.bind(
								ProjectCoreMessages.projectSpecParser_msg_projectRenamed,
								new Object[] { originalName, name,
										ownerProduct.getType().getName(),
										ownerProduct.getVersion() }),
								0);
					}
				}

				/*
				 * Process any participants in ProjectSpecParser processing.
				 */
				for (IParticipant participant : participants)
				{
					// Participants run only in JIT validation mode, in the set's iteration order.
					// The first one that returns false fails validation and the rest are skipped.
					if (!participant.processSpec(projectNode, this, callback))
						return false;
				}
			}

			return true;
		}
	}

	/**
	 * Creates parser object for .projectspec file.
	 * 
	 * @param specFile
	 *            .projectspec file to parse
	 */
	public ProjectSpecParser(File specFile)
	{
		super();

		this.specFile = specFile;
	}

	/**
	 * The builder is shared and created lazily under the class lock. parseFile takes the same lock
	 * because a DocumentBuilder must not be used by two threads at once. If a feature is rejected,
	 * the exception propagates, docBuilder stays null and the next call tries again.
	 */
	private static synchronized DocumentBuilder getDocBuilder() throws Exception
	{
		if (docBuilder == null)
		{
			/*
			 * External entities and DTDs are not resolved.
			 */
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false); //$NON-NLS-1$
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			docBuilder = factory.newDocumentBuilder();
		}

		return docBuilder;
	}

	private static synchronized Document parseFile(File file) throws Exception
	{
		return getDocBuilder().parse(file);
	}

	/**
	 * The DOM is parsed once per parser instance and reused by both quickParse and parse.
	 */
	private synchronized Document getDocument() throws Exception
	{
		if (doc == null)
			doc = parseFile(specFile);

		return doc;
	}

	/**
	 * Parses a {@link ProjectSpecDescriptor} from the associated .projectspec
	 * file.
	 * 
	 * @return the {@link ProjectSpecDescriptor} representing the parsed
	 *         descriptor or {@code null} if one could not be formed
	 */
	public ProjectSpecDescriptor quickParse()
	{
		ProjectSpecDescriptor descriptor = null;

		try
		{
			Element root = getDocument().getDocumentElement();
			if (root == null)
				return null;

			/*
			 * Resolve any variable and relative path references.
			 */
			IPath bundleRoot = Path.fromOSString(specFile.getParent());
			IProduct ownerProduct = ProductDiscoveryManager.INSTANCE
					.findOwnerProduct(bundleRoot);

			Set<String> imports = new LinkedHashSet<String>();
			Set<ProjectSpecApplicability> applicabilitySet = new HashSet<ProjectSpecApplicability>();
			CommonServiceCallback callback = new CommonServiceCallback();

			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++)
			{
				Node node = nodes.item(i);
				if ("import".equals(node.getNodeName())) //$NON-NLS-1$
				{
					IPath subSpecPath = ProjectCoreUtils.asPath(
							getStringAttribute(node, "spec"), true, true,
							bundleRoot, ownerProduct, callback);

					// Unlike parse, an import that cannot be resolved or parsed is silently
					// skipped here.
					if (subSpecPath != null)
					{
						ProjectSpecDescriptor importedSpec = new ProjectSpecParser(
								subSpecPath.toFile()).quickParse();

						if (importedSpec != null)
						{
							// Only the imported spec's project name and its direct references are
							// taken. Names it imports itself are not carried over.
							imports.add(importedSpec.projectName);
							imports.addAll(importedSpec.references);
						}
					}
				}
				else if ("project".equals(node.getNodeName())) //$NON-NLS-1$
				{
					// Only the first project element forms the descriptor; later ones are ignored.
					if (descriptor == null)
					{
						String projectName = getExpandedStringAttribute(node,
								"name", ownerProduct); //$NON-NLS-1$
						String title = getStringAttribute(node, "title"); //$NON-NLS-1$
						String description = getStringAttribute(node,
								"description"); //$NON-NLS-1$
						String deviceId = getStringAttribute(node, "device"); //$NON-NLS-1$
						String connection = getStringAttribute(node,
								"connection"); //$NON-NLS-1$
						Set<String> references = getExpandedSetAttribute(node,
								"references", ownerProduct); //$NON-NLS-1$
						IPath location = ProjectCoreUtils.asPath(
								getStringAttribute(node, "location")); //$NON-NLS-1$
						if ((location != null) && !location.isAbsolute())
							location = Path.fromOSString(specFile.getParent())
									.append(location);

						descriptor = new ProjectSpecDescriptor(specFile,
								projectName, title, description, deviceId,
								connection, location, references);
					}
				}
				else if ("applicability".equals(node.getNodeName())) //$NON-NLS-1$
				{
					parseApplicabilityNode(node, applicabilitySet);
				}
			}

			// Imports and applicability are gathered over the whole root, so their position
			// relative to the project element does not matter.
			if (descriptor != null)
			{
				descriptor.imports.addAll(imports);
				descriptor.applicabilitySet.addAll(applicabilitySet);
			}
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(x);
		}

		return descriptor;
	}

	/**
	 * Parses a {@link ProjectCreateCommand} from the associated .projectspec
	 * file.
	 * 
	 * @param cmd
	 *            the initialized {@link ProjectCreateCommand} to use for
	 *            creating the primary project parsed from the .projectspec
	 *            file
	 * @param callback
	 *            callback to handle any feedback that this process wishes
	 *            to give detailing any errors or warnings encountered
	 * @return list of {@link ProjectCreateCommand} objects representing the
	 *         parsed .projectspec projects and their references or {@code null}
	 *         if parsing fails or an unexpected error occurs during processing
	 */
	public List<ProjectCreateCommand> parse(ProjectCreateCommand cmd,
			AServiceCallback callback)
	{
		try
		{
			/*
			 * Parse the main projectspec file and all its imports. Each
			 * imported projectspec file is parsed using the cmd passed into
			 * this function. If an import cannot be resolved, parsing fails.
			 */
			boolean success = parseDocument(getDocument(), specFile, true, cmd,
					callback);
			if (!success)
				return null;

			/*
			 * If any project creation commands in the result are still missing
			 * referenced projects after all imports are parsed, attempt to
			 * resolve the references by parsing subsequent projectspec files
			 * whose names match the names of the missing referenced projects.
			 */
			Set<String> resolvedProjectNames = new LinkedHashSet<String>();
			Set<String> unresolvedProjectNames = new LinkedHashSet<String>();

			// The resolved names are the projects already produced by the main file and its
			// imports. The unresolved ones are any referenced names not among them.
			for (ProjectCreateCommand subCmd : cmd.subCommands)
			{
				resolvedProjectNames.add(subCmd.name);
				if (subCmd.referencedProjectNames != null)
					unresolvedProjectNames.addAll(subCmd.referencedProjectNames);
			}

			unresolvedProjectNames.removeAll(resolvedProjectNames);

			// This is a single pass, so references introduced by the sibling files parsed here are
			// not themselves resolved. Only a file named "<reference>.projectspec" in this spec's
			// own folder is tried. A missing file is skipped without an error; a failed parse
			// makes the whole result null.
			for (String unresolvedProjectName : unresolvedProjectNames)
			{
				/*
				 * Parse the projectspec file next to this one whose file name
				 * matches the referenced project name, if it exists. If it
				 * fails parsing, no result is returned.
				 */
				File referencedSpecFile = new File(specFile.getParentFile(),
						unresolvedProjectName + ".projectspec");
				if (referencedSpecFile.isFile())
				{
					Document subDoc = parseFile(referencedSpecFile);
					success = success
							& parseDocument(subDoc, referencedSpecFile, false,
									cmd, callback);
					if (!success)
						return null;
				}
			}

			return cmd.subCommands;
		}
		catch (Exception x)
		{
			callback.handleError(x.getLocalizedMessage(), -1, x);
		}

		return null;
	}

	/**
	 * Parses a {@link ProjectCreateCommand} from the specified DOM model of a
	 * .projectspec file.
	 * 
	 * @param doc
	 *            the DOM model of the .projectspec file to parse
	 * @param specFile
	 *            the associated .projectspec file location
	 * @param isInitialParse
	 *            {@code true} if this is the initial parse operation of the
	 *            file or {@code false} if the information is being obtained in
	 *            order to resolve an indirect project reference
	 * @param cmd
	 *            the initialized {@link ProjectCreateCommand} to populate
	 * @param callback
	 *            callback to handle any feedback that this process wishes
	 *            to give detailing any errors or warnings encountered
	 * @return {@code true} if the parse was successful, otherwise {@code false}
	 * @throws Exception
	 *             if the parse fails
	 */
	private static boolean parseDocument(Document doc, File specFile,
			boolean isInitialParse, ProjectCreateCommand cmd,
			AServiceCallback callback) throws Exception
	{
		Element root = doc.getDocumentElement();
		if (root == null)
		{
			callback.handleError(NLS.bind(
					ProjectCoreMessages.projectSpecParser_msg_noData,
					specFile), 0);
			return false;
		}

		/*
		 * Decompose the root element.
		 */
		IPath bundleRoot = Path.fromOSString(specFile.getParent());
		IProduct ownerProduct = ProductDiscoveryManager.INSTANCE
				.findOwnerProduct(bundleRoot);

		boolean success = true;
		boolean isFirstProject = true;

		NodeList nodes = root.getChildNodes();
		// The loop stops after the first failed nested import, and an import that cannot be
		// resolved aborts at once. Imported files are parsed with isInitialParse false, so only
		// the first project element of the top-level file becomes the primary project. Projects
		// from an import that precedes it are added earlier.
		for (int i = 0; i < nodes.getLength() && success; i++)
		{
			final Node node = nodes.item(i);
			if ("import".equals(node.getNodeName())) //$NON-NLS-1$
			{
				/*
				 * Resolve any variable and relative path references before
				 * attempting to parse the contents of the imported projectspec.
				 */
				IPath subSpecPath = ProjectCoreUtils.asPath(
						getStringAttribute(node, "spec"), true, true,
						bundleRoot, ownerProduct, callback);

				if (subSpecPath != null)
				{
					File subSpecFile = subSpecPath.toFile();
					Document subDoc = parseFile(subSpecFile);
					success = success
							& parseDocument(subDoc, subSpecFile, false, cmd,
									callback);
				}
				else
				{
					callback.handleError(
							NLS.bind(
									ProjectCoreMessages.projectSpecParser_msg_importNotResolved,
									getStringAttribute(node, "spec")), 0);
					return false;
				}
			}
			else if ("project".equals(node.getNodeName())) //$NON-NLS-1$
			{
				parseProjectNode(node, specFile, bundleRoot, ownerProduct,
						(isInitialParse && isFirstProject), cmd, callback);

				isFirstProject = false;
			}
		}

		return success;
	}

	/**
	 * Parses a {@link ProjectCreateCommand} from the specified project {@code
	 * Node} of a .projectspec file.
	 * <p>
	 * 
	 * @param node
	 *            project node to parse
	 * @param specFile
	 *            the associated .projectspec file location
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 * @param isPrimaryProject
	 *            {@code true} if this is the primary invoking project, {@code
	 *            false} if it is a reference from another project
	 * @param cmd
	 *            the initialized {@link ProjectCreateCommand} to populate
	 * @param callback
	 *            callback to handle any feedback that this process wishes
	 *            to give detailing any errors or warnings encountered
	 * @throws CoreException
	 *             if the parse fails
	 */
	private static void parseProjectNode(Node node, File specFile,
			IPath bundleRoot, IProduct ownerProduct, boolean isPrimaryProject,
			ProjectCreateCommand cmd, AServiceCallback callback)
			throws CoreException
	{
		String projectName = getStringAttribute(node, "name"); //$NON-NLS-1$
		if ((cmd.name != null) && isPrimaryProject)
			projectName = cmd.name;

		if (projectName == null)
			projectName = ProjectCreator.composeProjectName(
					getStringAttribute(node, "title"), true);

		String originalProjectName = projectName;

		// A secondary project may get a "_@v" suffix, which expandTokens then fills in.
		// "driverlib" with owner version 2.10.0 becomes "driverlib_2_10_0". originalProjectName
		// keeps the name from before the suffix and before expansion, and other projects'
		// references are matched against it.
		if (!isPrimaryProject
				&& shouldVersionSecondaryProject(originalProjectName,
						ownerProduct))
			projectName += "_" + TOK__V; //$NON-NLS-1$

		projectName = expandTokens(projectName, ownerProduct);

		/*
		 * The device specified in the project spec is used unless it is absent
		 * or the command overrides it.
		 */
		String deviceId = getStringAttribute(node, "device"); //$NON-NLS-1$
		Device device = Device.getInstance(deviceId);
		Set<Device> deviceRange = null;

		if ((deviceId == null) || cmd.overrideProjectspecDevice)
		{
			String specDeviceId = deviceId;

			deviceId = cmd.deviceId;
			device = cmd.device;

			if (cmd.deviceId != null && specDeviceId != null)
			{
				String[] cmdDeviceIdSegments = cmd.deviceId.split("\\.", 3);
				String[] specDeviceIdSegments = specDeviceId.split("\\.", 3);
				if (cmdDeviceIdSegments.length == 1
						&& specDeviceIdSegments.length > 1)
				{
					deviceId = specDeviceIdSegments[0] + "." + cmd.deviceId;
					device = Device.getInstance(deviceId);
				}
			}

			/*
			 * Ensure the device ID is not null if the device is non-null and
			 * vice versa.
			 */
			if ((deviceId == null) && (device != null))
				deviceId = device.getId();

			if ((device == null) && (deviceId != null))
				device = Device.getInstance(deviceId);
		}

		/*
		 * If no applicable device was able to be determined for this project yet
		 * and the command contains a discovered device range, use it. Otherwise,
		 * parse the containing project spec file only for the purpose of
		 * performing applicability checks to determine the set of devices that
		 * are applicable to the project attempting to be created.
		 */
		if (deviceId == null)
		{
			// A range supplied by the command wins. Otherwise this spec is quick-parsed, and every
			// known device that passes its applicability tests is collected, in
			// Device.getInstances() order. If the quick parse fails, the range stays empty and no
			// device is chosen.
			deviceRange = cmd.deviceRange;

			if (deviceRange == null)
			{
				deviceRange = new LinkedHashSet<Device>();

				ProjectSpecDescriptor psd = new ProjectSpecParser(specFile)
						.quickParse();

				if (psd != null)
				{
					for (Device d : Device.getInstances())
					{
						if (psd.isApplicableTo(d))
							deviceRange.add(d);
					}
				}
			}

			if (!deviceRange.isEmpty())
			{
				// The first device of the range becomes the project's device.
				device = deviceRange.iterator().next();
				deviceId = device.getId();
			}
		}

		/*
		 * Initialize the sub project create command.
		 */
		XProjectCreateCommand subCmd = new XProjectCreateCommand(projectName,
				originalProjectName, device, node, ownerProduct, cmd,
				isPrimaryProject);

		subCmd.deviceId = deviceId;
		subCmd.device = device;

		subCmd.origin = specFile.getAbsolutePath();
		// Secondary projects are always created with ignoreIfExists; the primary one only when the
		// command asks for it.
		subCmd.ignoreIfExists = (!isPrimaryProject || cmd.ignoreIfExists);
		// The command's own flags are kept and further bits are added. Bit 1 marks a device range
		// and bit 8 its absence; the launchWizard attribute below may also set bit 1.
		subCmd.wizardFlags = cmd.wizardFlags | 0x20 | 4;
		if (deviceRange != null)
		{
			subCmd.deviceRange = deviceRange;
			subCmd.wizardFlags |= 1;
		}
		else
			subCmd.wizardFlags |= 8;

		// A core or connection given by the command wins. The spec attributes are resolved only
		// against a real device, and a name the device does not know leaves the field unset
		// without any message.
		if (cmd.deviceCore != null)
			subCmd.deviceCore = cmd.deviceCore;
		else if ((device != null) && device.isReal())
		{
			String deviceCoreId = getStringAttribute(node, "deviceCore"); //$NON-NLS-1$
			if (deviceCoreId != null)
			{
				Cpu deviceCore = ((RealDevice) device).findCore(deviceCoreId);
				if (deviceCore != null)
					subCmd.deviceCore = deviceCore;
			}
		}

		if (cmd.connection != null)
			subCmd.connection = cmd.connection;
		else if ((device != null) && device.isReal())
		{
			String connectionName = getStringAttribute(node, "connection"); //$NON-NLS-1$
			if (connectionName != null)
			{
				SetupItem connection = ((RealDevice) device).getTarget()
						.findConnection(connectionName);
				if (connection != null)
					subCmd.connection = connection;
			}
		}

		// With cmd.location "/ws/app", a secondary project named "driverlib_2_10_0" goes to
		// "/ws/driverlib_2_10_0", using the final, possibly versioned name.
		if (cmd.location != null)
		{
			if (isPrimaryProject)
			{
				/*
				 * The primary project uses the location of the create command.
				 */
				subCmd.location = cmd.location;
			}
			else
			{
				/*
				 * Referenced projects are placed next to the primary project,
				 * within the same parent folder.
				 */
				subCmd.location = cmd.location.removeLastSegments(1).append(
						projectName);
			}
		}
		else
		{
			// A relative spec location is resolved against the folder of the spec file.
			subCmd.location = ProjectCoreUtils.asPath(getStringAttribute(node,
					"location")); //$NON-NLS-1$
			if ((subCmd.location != null) && !subCmd.location.isAbsolute())
				subCmd.location = Path.fromOSString(specFile.getParent())
						.append(subCmd.location);
		}

		// From here on, each value comes from the command when it is set and from the spec
		// attribute otherwise.
		subCmd.outputType = (cmd.outputType != null) ? cmd.outputType
				: OutputTypeReference.fromString(getStringAttribute(node,
						"outputType")); //$NON-NLS-1$

		subCmd.endianness = cmd.endianness != null ? cmd.endianness
				: Endianness.fromString(getStringAttribute(node, "endianness")); //$NON-NLS-1$

		subCmd.toolChain = (cmd.toolChain != null) ? cmd.toolChain
				: ToolChain.fromString(getStringAttribute(node, "toolChain")); //$NON-NLS-1$

		subCmd.toolVersion = (cmd.toolVersion != null) ? cmd.toolVersion
				: Version.parse(getStringAttribute(node, "toolVersion", "cgtVersion")); //$NON-NLS-1$ //$NON-NLS-2$

		subCmd.outputFormat = (cmd.outputFormat != null) ? cmd.outputFormat
				: OutputFormat.fromString(
						getStringAttribute(node, "outputFormat")); //$NON-NLS-1$

		subCmd.configurationNames = (cmd.configurationNames != null) ? cmd.configurationNames
				: getSetAttribute(node, "configurations"); //$NON-NLS-1$

		// This must be assigned before parseSpecTemplate runs below.
		// migrateSecondaryProjectReferences reads this field and leaves every option string
		// untouched while it is null.
		subCmd.referencedProjectNames = (cmd.referencedProjectNames != null) ? cmd.referencedProjectNames
				: resolveProjectReferenceNames(getExpandedSetAttribute(node,
						"references", ownerProduct), subCmd); //$NON-NLS-1$

		subCmd.sourceLookupPath = (cmd.sourceLookupPath != null) ? cmd.sourceLookupPath
				: ProjectCoreUtils.asPaths(getSetAttribute(node,
						"sourceLookupPath")); //$NON-NLS-1$

		subCmd.linkOrder = (cmd.linkOrder != null) ? cmd.linkOrder
				: asList(getSetAttribute(node, "linkOrder", ";")); //$NON-NLS-1$ //$NON-NLS-2$

		subCmd.artifactName = (cmd.artifactName != null) ? cmd.artifactName
				: getStringAttribute(node, "artifactName"); //$NON-NLS-1$

		subCmd.artifactExtension = (cmd.artifactExtension != null) ? cmd.artifactExtension
				: getStringAttribute(node, "artifactExtension"); //$NON-NLS-1$

		subCmd.outputPrefix = (cmd.outputPrefix != null) ? cmd.outputPrefix
				: getStringAttribute(node, "outputPrefix"); //$NON-NLS-1$

		/*
		 * Makefile generation disabled by the command takes precedence over
		 * the project spec attribute.
		 */
		subCmd.autoGenerateMakefiles = (!cmd.autoGenerateMakefiles) ? cmd.autoGenerateMakefiles
				: getBooleanAttribute(node, "autoGenerateMakefiles", true); //$NON-NLS-1$

		subCmd.buildLocation = (cmd.buildLocation != null) ? cmd.buildLocation
				: ProjectCoreUtils.asPath(
						getStringAttribute(node, "buildLocation")); //$NON-NLS-1$

		subCmd.buildCommand = (cmd.buildCommand != null) ? cmd.buildCommand
				: getStringAttribute(node, "buildCommand"); //$NON-NLS-1$

		subCmd.buildCommandFlags = (cmd.buildCommandFlags != null) ? cmd.buildCommandFlags
				: getSetAttribute(node, "buildCommandFlags"); //$NON-NLS-1$

		subCmd.buildTarget = (cmd.buildTarget != null) ? cmd.buildTarget
				: getStringAttribute(node, "buildTarget"); //$NON-NLS-1$

		subCmd.cleanTarget = (cmd.cleanTarget != null) ? cmd.cleanTarget
				: getStringAttribute(node, "cleanTarget"); //$NON-NLS-1$

		subCmd.templateId = (cmd.templateId != null) ? cmd.templateId
				: getStringAttribute(node, "template"); //$NON-NLS-1$

		// A command flag set to true wins; false defers to the spec attribute, which defaults to
		// false. A command can therefore force these settings on, but never off.
		subCmd.ignoreDefaultDeviceSettings = (cmd.ignoreDefaultDeviceSettings) ? cmd.ignoreDefaultDeviceSettings
				: getBooleanAttribute(node, "ignoreDefaultDeviceSettings",
						false);

		subCmd.ignoreDefaultCCSSettings = (cmd.ignoreDefaultCCSSettings) ? cmd.ignoreDefaultCCSSettings
				: getBooleanAttribute(node, "ignoreDefaultCCSSettings", false);

		// This may set the same bit that a device range sets above.
		subCmd.wizardFlags |= getBooleanAttribute(node, "launchWizard", false) ? 1
				: 0;

		// When the command provides executable actions, the sub command shares that same map and
		// the spec's actions are skipped. Otherwise each project gets a map of its own.
		subCmd.executableActions = (cmd.executableActions != null) ? cmd.executableActions
				: new LinkedHashMap<String, ExecutableAction>();

		for (int i = 0; i < node.getChildNodes().getLength(); i++)
		{
			Node childNode = node.getChildNodes().item(i);
			if (childNode.getNodeName().equals("executableAction")) //$NON-NLS-1$
			{
				parseExecutableActionNode(childNode, subCmd, cmd);
			}
		}

		/*
		 * If no explicit project template ID has been assigned, formulate an
		 * anonymous project template from the project spec node.
		 */
		if (subCmd.templateId == null)
		{
			// A template is formed from the spec node only when neither the command nor the spec
			// names one. Project attributes are taken after every field above has been set.
			ProjectTemplate specTemplate = parseSpecTemplate(node, specFile,
					bundleRoot, ownerProduct, subCmd);

			subCmd.setTemplate(new ProjectTemplateReference(specTemplate,
					subCmd.getProjectAttributes(callback)));
		}
	}

	private static void parseExecutableActionNode(Node node,
			XProjectCreateCommand subCmd, ProjectCreateCommand cmd)
	{
		// Spec actions are read only when the command supplied none.
		if (cmd.executableActions != null)
			return;

		// The id falls back to the name. A later action with an id already seen replaces the
		// earlier one in the map.
		String id = getStringAttribute(node, "id", "name");//$NON-NLS-1$ //$NON-NLS-2$
		String name = getStringAttribute(node, "name");//$NON-NLS-1$

		String origin = getStringAttribute(node, "origin"); //$NON-NLS-1$
		ExecutableAction action = null;

		if (origin != null)
		{
			action = new ExecutableAction(id, name, origin);
		}
		else
		{
			action = new ExecutableAction(name);

			// OS-specific commands, such as commands_linux or commands_win32, come before the
			// generic list, and both lists are kept.
			List<String> commands = getListAttribute(node,
					"commands_" + Platform.getOS(), ";");
			if (commands != null)
				action.commands.addAll(commands);

			commands = getListAttribute(node, "commands", ";");
			if (commands != null)
				action.commands.addAll(commands);

			action.trigger = ExecutableAction.Trigger.fromString(
					getStringAttribute(node, "trigger"));
		}

		subCmd.executableActions.put(id, action);
	}

	/**
	 * Formulates a {@link ProjectTemplate} using the specified project spec XML
	 * element.
	 * 
	 * @param projectNode
	 *            the project XML element to use for formulating the template
	 * @param specFile
	 *            the associated .project spec file location
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 * @param subCmd
	 *            the initialized {@link ProjectCreateCommand} to consume the
	 *            {@link ProjectTemplate} binding
	 * @return the formulated {@link ProjectTemplate}
	 */
	private static ProjectTemplate parseSpecTemplate(Node projectNode,
			File specFile, IPath bundleRoot, IProduct ownerProduct,
			XProjectCreateCommand subCmd)
	{
		// Default ID example: spec "app.projectspec" with project "driverlib_2_10_0" gives
		// "app.projectspec.driverlib_2_10_0".
		String id = getStringAttribute(projectNode, "id"); //$NON-NLS-1$
		if (id == null)
			id = specFile.getName() + '.' + subCmd.name;

		String name = getStringAttribute(projectNode, "title"); //$NON-NLS-1$
		if (name == null)
			name = NLS.bind(
					ProjectCoreMessages.projectSpecParser_templateName,
					subCmd.name);

		ProjectTemplate specTemplate = new ProjectTemplate(id, name);

		specTemplate.setDescription(getStringAttribute(projectNode,
				"description")); //$NON-NLS-1$
		specTemplate.setOutputType(OutputType.fromString(
				getStringAttribute(projectNode, "outputType"))); //$NON-NLS-1$

		specTemplate.setConfigurationNames(getSetAttribute(projectNode,
				"configurations")); //$NON-NLS-1$
		specTemplate.setProducts(
				getStringAttribute(projectNode, "products"), ownerProduct); //$NON-NLS-1$
		specTemplate.setRequiredVariables(getSetAttribute(projectNode,
				"requiredVariables", ";")); //$NON-NLS-1$ //$NON-NLS-2$

		specTemplate.setCompilerBuildOptions(migrateSecondaryProjectReferences(
				getExpandedStringAttribute(projectNode,
						"compilerBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd));
		specTemplate.setCompilerBuildOptions_c(
				migrateSecondaryProjectReferences(getExpandedStringAttribute(
						projectNode, "compilerBuildOptions_c", ownerProduct), //$NON-NLS-1$
						subCmd));
		specTemplate
				.setCompilerBuildOptions_cpp(migrateSecondaryProjectReferences(
						getExpandedStringAttribute(projectNode,
								"compilerBuildOptions_cpp", ownerProduct), //$NON-NLS-1$
						subCmd));
		specTemplate
				.setCompilerBuildOptions_asm(migrateSecondaryProjectReferences(
						getExpandedStringAttribute(projectNode,
								"compilerBuildOptions_asm", ownerProduct), //$NON-NLS-1$
						subCmd));
		specTemplate.setLinkerBuildOptions(migrateSecondaryProjectReferences(
				getExpandedStringAttribute(projectNode,
						"linkerBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd));
		specTemplate.setArchiverBuildOptions(migrateSecondaryProjectReferences(
				getExpandedStringAttribute(projectNode,
						"archiverBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd));
		specTemplate
				.setSysConfigBuildOptions(getAttribute_sysConfigBuildOptions(
						projectNode, ownerProduct, subCmd));
		specTemplate
				.setSysConfigMultiScriptMode(migrateSecondaryProjectReferences(
						getExpandedStringAttribute(projectNode,
								"sysConfigMultiScriptMode", ownerProduct), //$NON-NLS-1$
						subCmd));
		specTemplate
				.setOptiShareBuildOptions(migrateSecondaryProjectReferences(
						getExpandedStringAttribute(projectNode,
								"optiShareBuildOptions", ownerProduct), //$NON-NLS-1$
						subCmd));
		specTemplate.setOptiShareLinkerBuildOptions(
				migrateSecondaryProjectReferences(getExpandedStringAttribute(
						projectNode, "optiShareLinkerBuildOptions", //$NON-NLS-1$
						ownerProduct), subCmd));
		specTemplate.setOptiShareOptimizedOutputPattern(
				migrateSecondaryProjectReferences(getExpandedStringAttribute(
						projectNode, "optiShareOptimizedOutputPattern", //$NON-NLS-1$
						ownerProduct), subCmd));
		specTemplate.setOptiShareOptimizedLinkInfoPattern(
				migrateSecondaryProjectReferences(getExpandedStringAttribute(
						projectNode, "optiShareOptimizedLinkInfoPattern", //$NON-NLS-1$
						ownerProduct), subCmd));
		specTemplate.setHexBuildOptions(migrateSecondaryProjectReferences(
				getExpandedStringAttribute(projectNode,
						"hexBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd));
		specTemplate.setObjcopyBuildOptions(
				migrateSecondaryProjectReferences(getExpandedStringAttribute(
						projectNode, "objcopyBuildOptions", ownerProduct), //$NON-NLS-1$
						subCmd));

		specTemplate
				.setEnableSysConfigTool(getAttribute_enableSysConfigTool(
						projectNode));
		specTemplate.setEnableOptiShareTool((getBooleanObjectAttribute(
				projectNode, "enableOptiShareTool"))); //$NON-NLS-1$
		specTemplate.setEnableHexTool(getBooleanObjectAttribute(projectNode,
				"enableHexTool")); //$NON-NLS-1$
		specTemplate.setEnableObjcopyTool(getBooleanObjectAttribute(projectNode,
				"enableObjcopyTool")); //$NON-NLS-1$

		specTemplate.setPreBuildStep(migrateSecondaryProjectReferences(
				getExpandedStringAttribute(projectNode,
						"preBuildStep", ownerProduct), //$NON-NLS-1$
				subCmd));
		specTemplate.setPostBuildStep(migrateSecondaryProjectReferences(
				getExpandedStringAttribute(projectNode,
						"postBuildStep", ownerProduct), //$NON-NLS-1$
				subCmd));

		specTemplate.setDeclaredImports(getSetAttribute(projectNode,
				"declaredImports")); //$NON-NLS-1$
		specTemplate.setDefinedExports(getMapAttribute(projectNode,
				"definedExports")); //$NON-NLS-1$

		/*
		 * A project template link formulated from project spec data should
		 * ALWAYS be relative to the containing bundle root.
		 */

		/*
		 * The cloud spec's local cc26x0f128.cmd linker command file is
		 * dropped.
		 */
		URI fileLocation = ProjectCoreUtils.asURI(getExpandedStringAttribute(
				projectNode, "linkerCommandFile", ownerProduct)); //$NON-NLS-1$
		// Path.toString() uses forward slashes on every OS, so the folder test also matches
		// Windows paths. getPath must equal the bare file name exactly.
		if (fileLocation != null
				&& "cc26x0f128.cmd".equals(fileLocation.getPath()) //$NON-NLS-1$
				&& Path.fromOSString(specFile.getAbsolutePath()).toString().contains("/CC26xx/CCS/Cloud/")) //$NON-NLS-1$
		{
			fileLocation = ProjectCoreUtils.asURI(""); //$NON-NLS-1$
		}
		if (fileLocation != null)
		{
			specTemplate.setLinkerCommandFile(new FileData(fileLocation, null,
					null, Action.COPY, false, false, bundleRoot));
		}

		// Unlike the linker command file, this attribute is not token-expanded, and the library is
		// linked rather than copied.
		fileLocation = ProjectCoreUtils
				.asURI(getStringAttribute(projectNode, "runtimeSupportLibrary")); //$NON-NLS-1$
		if (fileLocation != null)
		{
			specTemplate.setRuntimeSupportLibrary(new FileData(fileLocation,
					null, null, Action.LINK, false, false, bundleRoot));
		}

		// Children are handled in document order, and unrecognised element names are ignored.
		for (int i = 0; i < projectNode.getChildNodes().getLength(); i++)
		{
			Node childNode = projectNode.getChildNodes().item(i);
			if (childNode.getNodeName().equals("configuration")) //$NON-NLS-1$
			{
				parseConfigurationNode(childNode, specTemplate, bundleRoot,
						ownerProduct, subCmd);
			}
			else if (childNode.getNodeName().equals("file")) //$NON-NLS-1$
			{
				parseFileNode(childNode, specTemplate, bundleRoot, ownerProduct,
						subCmd);
			}
			else if (childNode.getNodeName().equals("pathVariable")) //$NON-NLS-1$
			{
				parsePathVariableNode(childNode, specTemplate, bundleRoot,
						ownerProduct);
			}
			else if (childNode.getNodeName().equals("buildVariable")) //$NON-NLS-1$
			{
				parseBuildVariableNode(childNode, specTemplate, bundleRoot,
						ownerProduct);
			}
			else if (childNode.getNodeName().equals("envVariable")) //$NON-NLS-1$
			{
				parseEnvVariableNode(childNode, specTemplate, bundleRoot,
						ownerProduct);
			}
			else if (childNode.getNodeName().equals("customPostBuildTool")) //$NON-NLS-1$
			{
				parseCustomPostBuildToolNode(childNode, specTemplate,
						bundleRoot, ownerProduct);
			}
			else if (childNode.getNodeName().equals("property")) //$NON-NLS-1$
			{
				parsePropertyNode(childNode, specTemplate, ownerProduct);
			}
		}

		return specTemplate;
	}

	/**
	 * Parse the specified "configuration" XML element.
	 * 
	 * @param configurationNode
	 *            the "configuration" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 * @param subCmd
	 *            the initialized {@link ProjectCreateCommand} to consume the
	 *            "configuration" XML element binding
	 */
	private static void parseConfigurationNode(Node configurationNode,
			ProjectTemplate specTemplate, IPath bundleRoot,
			IProduct ownerProduct, XProjectCreateCommand subCmd)
	{
		String configurationName = getStringAttribute(configurationNode,
				"name"); //$NON-NLS-1$

		ConfigurationData cd = new ConfigurationData(configurationName);

		cd.compilerBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"compilerBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.compilerBuildOptions_c = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"compilerBuildOptions_c", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.compilerBuildOptions_cpp = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"compilerBuildOptions_cpp", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.compilerBuildOptions_asm = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"compilerBuildOptions_asm", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.linkerBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"linkerBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.archiverBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"archiverBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.sysConfigBuildOptions = getAttribute_sysConfigBuildOptions(
				configurationNode, ownerProduct, subCmd);

		cd.sysConfigMultiScriptMode = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"sysConfigMultiScriptMode", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.optiShareBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"optiShareBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.optiShareLinkerBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"optiShareLinkerBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.optiShareOptimizedOutputPattern = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"optiShareOptimizedOutputPattern", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.optiShareOptimizedLinkInfoPattern = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"optiShareOptimizedLinkInfoPattern", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.hexBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"hexBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.objcopyBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"objcopyBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);

		cd.enableSysConfigTool = getAttribute_enableSysConfigTool(
				configurationNode);
		cd.enableOptiShareTool = getBooleanObjectAttribute(configurationNode,
				"enableOptiShareTool"); //$NON-NLS-1$
		cd.enableHexTool = getBooleanObjectAttribute(configurationNode,
				"enableHexTool"); //$NON-NLS-1$
		cd.enableObjcopyTool = getBooleanObjectAttribute(configurationNode,
				"enableObjcopyTool"); //$NON-NLS-1$

		cd.preBuildStep = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"preBuildStep", ownerProduct), //$NON-NLS-1$
				subCmd);
		cd.postBuildStep = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(configurationNode,
						"postBuildStep", ownerProduct), //$NON-NLS-1$
				subCmd);

		specTemplate.addConfiguration(cd);
	}

	/**
	 * Parse the specified "file" XML element.
	 * 
	 * @param fileNode
	 *            the "file" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 * @param subCmd
	 *            the initialized {@link ProjectCreateCommand} to consume the
	 *            "file" XML element binding
	 */
	private static void parseFileNode(Node fileNode,
			ProjectTemplate specTemplate, IPath bundleRoot,
			IProduct ownerProduct, XProjectCreateCommand subCmd)
	{
		URI fileLocation = ProjectCoreUtils.asURI(getExpandedStringAttribute(
				fileNode, "path", ownerProduct)); //$NON-NLS-1$
		IPath targetDirectory = ProjectCoreUtils
				.asPath(getStringAttribute(fileNode, "targetDirectory")); //$NON-NLS-1$
		String targetName = getStringAttribute(fileNode, "targetName"); //$NON-NLS-1$
		Action action = Action.fromString(
				getStringAttribute(fileNode, "action")); //$NON-NLS-1$
		boolean excludeFromBuild = getBooleanAttribute(fileNode,
				"excludeFromBuild"); //$NON-NLS-1$
		boolean openOnCreation = getBooleanAttribute(fileNode,
				"openOnCreation"); //$NON-NLS-1$
		Set<String> applicableConfigurations = getSetAttribute(fileNode,
				"applicableConfigurations"); //$NON-NLS-1$
		boolean createVirtualFolders = getBooleanAttribute(fileNode,
				"createVirtualFolders"); //$NON-NLS-1$
		boolean overwriteExisting = getBooleanAttribute(fileNode,
				"overwriteExisting"); //$NON-NLS-1$
		boolean preserveExisting = getBooleanAttribute(fileNode,
				"preserveExisting"); //$NON-NLS-1$

		FileData fd = new FileData(fileLocation, targetDirectory, targetName,
				action, excludeFromBuild, openOnCreation, bundleRoot,
				applicableConfigurations);
		fd.createVirtualFolders = createVirtualFolders;
		fd.overwriteExisting = overwriteExisting;
		fd.preserveExisting = preserveExisting;

		// Only compiler and SysConfig options are taken at file level.
		fd.compilerBuildOptions = migrateSecondaryProjectReferences(
				getExpandedStringAttribute(fileNode,
						"compilerBuildOptions", ownerProduct), //$NON-NLS-1$
				subCmd);

		fd.sysConfigBuildOptions = getAttribute_sysConfigBuildOptions(fileNode,
				ownerProduct, subCmd);

		// Nested property elements become per-file properties; other children are ignored.
		for (int i = 0; i < fileNode.getChildNodes().getLength(); i++)
		{
			Node childNode = fileNode.getChildNodes().item(i);
			if (childNode.getNodeName().equals("property")) //$NON-NLS-1$
			{
				String propertyName = getStringAttribute(childNode, "name"); //$NON-NLS-1$
				String propertyValue = getStringAttribute(childNode, "value"); //$NON-NLS-1$
				fd.setProperty(propertyName, propertyValue);
			}
		}

		specTemplate.addFile(fd);
	}

	/**
	 * Parse the specified "pathVariable" XML element.
	 * 
	 * @param varNode
	 *            the "pathVariable" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 */
	private static void parsePathVariableNode(Node varNode,
			ProjectTemplate specTemplate, IPath bundleRoot,
			IProduct ownerProduct)
	{
		String variableName = getStringAttribute(varNode, "name"); //$NON-NLS-1$
		String variablePath = getExpandedStringAttribute(varNode, "path", //$NON-NLS-1$
				ownerProduct);
		String variableScope = getStringAttribute(varNode, "scope"); //$NON-NLS-1$

		// Example: "@home/ti/sdk" with HOME "/home/u" gives "/home/u/ti/sdk". On Windows the
		// system drive root takes the place of home. On other systems, or when the variable is
		// unset or not absolute, the path is left unchanged.
		if (variablePath != null && variablePath.startsWith("@home")) //$NON-NLS-1$
		{
			IPath homeDirectoryPath = null;
			if (Platform.OS_WIN32.equals(Platform.getOS()))
			{
				String systemDriveEnvVar = System.getenv("SystemDrive"); //$NON-NLS-1$
				if (systemDriveEnvVar != null)
				{
					// A trailing separator is added so a drive value such as "C:" becomes the
					// absolute root "C:\".
					if (!systemDriveEnvVar
							.endsWith(System.getProperty("file.separator")))//$NON-NLS-1$
						systemDriveEnvVar = systemDriveEnvVar.concat(
								System.getProperty("file.separator"));//$NON-NLS-1$
					IPath systemDriveDirPath = Path
							.fromOSString(systemDriveEnvVar);
					if (!systemDriveDirPath.isEmpty()
							&& systemDriveDirPath.isAbsolute())
						homeDirectoryPath = systemDriveDirPath;
				}
			}
			else if (Platform.OS_LINUX.equals(Platform.getOS()))
			{
				String homeEnvVar = System.getenv("HOME");//$NON-NLS-1$
				if (homeEnvVar != null)
				{
					if (!homeEnvVar
							.endsWith(System.getProperty("file.separator")))//$NON-NLS-1$
						homeEnvVar = homeEnvVar.concat(
								System.getProperty("file.separator"));//$NON-NLS-1$
					IPath homeDirPath = Path.fromOSString(homeEnvVar);
					if (!homeDirPath.isEmpty() && homeDirPath.isAbsolute())
						homeDirectoryPath = homeDirPath;
				}
			}
			if (homeDirectoryPath != null)
			{
				// removeFirstSegments(1) drops the leading "@home" segment before appending the
				// rest.
				variablePath = homeDirectoryPath.append(Path
						.fromOSString(variablePath).removeFirstSegments(1))
						.toString();
			}
		}

		specTemplate.definePathVariable(new PathVariableData(variableName,
				variablePath, variableScope, bundleRoot));
	}

	/**
	 * Parse the specified "buildVariable" XML element.
	 * 
	 * @param varNode
	 *            the "buildVariable" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 */
	private static void parseBuildVariableNode(Node varNode,
			ProjectTemplate specTemplate, IPath bundleRoot,
			IProduct ownerProduct)
	{
		String variableName = getStringAttribute(varNode, "name"); //$NON-NLS-1$
		String variableValue = getExpandedStringAttribute(varNode, "value", //$NON-NLS-1$
				ownerProduct);
		String variableType = getStringAttribute(varNode, "type"); //$NON-NLS-1$
		String variableScope = getStringAttribute(varNode, "scope"); //$NON-NLS-1$

		specTemplate.defineBuildVariable(new BuildVariableData(variableName,
				variableValue, variableType, variableScope, bundleRoot));
	}

	/**
	 * Parse the specified "envVariable" XML element.
	 * 
	 * @param varNode
	 *            the "envVariable" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 */
	private static void parseEnvVariableNode(Node varNode,
			ProjectTemplate specTemplate, IPath bundleRoot,
			IProduct ownerProduct)
	{
		String variableName = getStringAttribute(varNode, "name"); //$NON-NLS-1$
		String variableValue = getExpandedStringAttribute(varNode, "value", //$NON-NLS-1$
				ownerProduct);
		String variableScope = getStringAttribute(varNode, "scope"); //$NON-NLS-1$

		specTemplate.defineEnvVariable(new EnvVariableData(variableName,
				variableValue, variableScope));
	}

	/**
	 * Parse the specified "customPostBuildTool" XML element.
	 * 
	 * @param toolNode
	 *            the "customPostBuildTool" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param bundleRoot
	 *            the associated bundle root
	 * @param ownerProduct
	 *            bundle's owner product
	 */
	private static void parseCustomPostBuildToolNode(Node toolNode,
			ProjectTemplate specTemplate, IPath bundleRoot,
			IProduct ownerProduct)
	{
		String toolName = getStringAttribute(toolNode, "name"); //$NON-NLS-1$
		String toolCommand = getStringAttribute(toolNode, "command"); //$NON-NLS-1$
		String toolFlags = getExpandedStringAttribute(toolNode, "flags", //$NON-NLS-1$
				ownerProduct);
		Set<String> inputFiles = getSetAttribute(toolNode, "inputFiles"); //$NON-NLS-1$
		Set<String> outputFiles = getSetAttribute(toolNode, "outputFiles"); //$NON-NLS-1$
		Set<String> applicableConfigurations = getSetAttribute(toolNode,
				"applicableConfigurations"); //$NON-NLS-1$

		specTemplate.addCustomPostBuildTool(new CustomToolData(toolName,
				toolCommand, toolFlags, inputFiles, outputFiles,
				applicableConfigurations));
	}

	/**
	 * Parse the specified "property" XML element.
	 * 
	 * @param propertyNode
	 *            the "property" XML element to parse
	 * @param specTemplate
	 *            the {@link ProjectTemplate} to update
	 * @param ownerProduct
	 *            bundle's owner product
	 */
	private static void parsePropertyNode(Node propertyNode,
			ProjectTemplate specTemplate, IProduct ownerProduct)
	{
		String propertyName = getStringAttribute(propertyNode, "name"); //$NON-NLS-1$
		String propertyValue = getStringAttribute(propertyNode, "value"); //$NON-NLS-1$

		specTemplate.setProperty(propertyName, propertyValue, ownerProduct);
	}

	/**
	 * Parse the specified "applicability" XML element.
	 * 
	 * @param applicabilityNode
	 *            the "applicability" XML element to parse
	 * @param applicabilitySet
	 *            'applicabilitySet' to be updated with the "applicability" XML
	 *            element content
	 */
	private static void parseApplicabilityNode(Node applicabilityNode,
			Set<ProjectSpecApplicability> applicabilitySet)
	{
		// Each applicability element becomes one entry. Its when and except children accumulate,
		// so several when elements act as one list of alternatives.
		ProjectSpecApplicability applicability = new ProjectSpecApplicability();

		NodeList testNodes = applicabilityNode.getChildNodes();
		for (int i = 0; i < testNodes.getLength(); i++)
		{
			Node testNode = testNodes.item(i);
			if ("when".equals(testNode.getNodeName())) //$NON-NLS-1$
				applicability.addWhen(parseApplicabilityTestNode(testNode));
			else if ("except".equals(testNode.getNodeName())) //$NON-NLS-1$
				applicability.addExcept(parseApplicabilityTestNode(testNode));
		}

		applicabilitySet.add(applicability);
	}

	/**
	 * Parse the specified "when" or "except" test element.
	 * 
	 * @param testNode
	 *            the "when" or "except" test element to parse
	 * @return {@code Set<DeviceAttributes>} object containing the "when" or
	 *         "except" test attribute values
	 */
	private static Set<ProjectSpecApplicability.DeviceAttributes> parseApplicabilityTestNode(
			Node testNode)
	{
		// Each context element is one alternative, and attributes it leaves out become wildcards.
		Set<ProjectSpecApplicability.DeviceAttributes> test = new HashSet<ProjectSpecApplicability.DeviceAttributes>();

		NodeList contextNodes = testNode.getChildNodes();
		for (int i = 0; i < contextNodes.getLength(); i++)
		{
			Node contextNode = contextNodes.item(i);
			if ("context".equals(contextNode.getNodeName())) //$NON-NLS-1$
			{
				DeviceFamily deviceFamily = DeviceFamily
						.fromString(getStringAttribute(contextNode,
								"deviceFamily")); //$NON-NLS-1$
				DeviceVariant deviceVariant = DeviceVariant
						.fromString(getStringAttribute(contextNode,
								"deviceVariant")); //$NON-NLS-1$
				String deviceId = getStringAttribute(contextNode, "deviceId"); //$NON-NLS-1$

				test.add(new ProjectSpecApplicability.DeviceAttributes(
						deviceFamily, deviceVariant, deviceId));
			}
		}

		return test;
	}

	/**
	 * Determine if a secondary project should use versioning in its name.
	 * 
	 * @param originalProjectName
	 *            the original name of the secondary project
	 * @param ownerProduct
	 *            bundle's owner product
	 * 
	 * @return {@code true} if versioning should be applied to the secondary
	 *         project name or {@code false} if it should not
	 */
	private static boolean shouldVersionSecondaryProject(
			String originalProjectName, IProduct ownerProduct)
	{
		/*
		 * Don't version the secondary project name if it already contains a
		 * versioning token.
		 */
		if (originalProjectName.contains(TOK__V))
			return false;

		/*
		 * Can't version the secondary project if there is no ownerProduct in
		 * the chain.
		 */
		if (ownerProduct == null)
			return false;

		// A secondary project is versioned only if a workspace project with its name exists and
		// does not already refer to this owner product version. For example, an existing
		// "driverlib" built against 2.9.0 yields "driverlib_2_10_0" for owner version 2.10.0. An
		// existing project with no active configuration, or with no reference to this product
		// type, is also versioned.
		IProject existingProject = ResourcesPlugin.getWorkspace().getRoot()
				.getProject(originalProjectName);

		/*
		 * If the secondary project doesn't exist yet, its name is not
		 * versioned.
		 */
		if (!existingProject.exists())
			return false;

		/*
		 * A versioned secondary project will be created if there already
		 * exists a secondary project with the same project name, unless that
		 * project references the same version of the owner product.
		 */
		IConfiguration configuration = ProjectCoreUtils
				.getActiveBuildConfiguration(existingProject);
		if (configuration != null)
		{
			ProductReference productReference = ProjectCoreUtils.getProduct(
					ownerProduct.getType().getId(), configuration);
			if ((productReference != null)
					&& productReference.version.equals(ownerProduct.getVersion()))
				return false;
		}

		/*
		 * Otherwise, a versioned secondary project will be created.
		 */
		return true;
	}

	/**
	 * Converts the specified project reference names for a project to
	 * account for any updated versioned secondary project names.
	 * 
	 * @param references
	 *            list of project reference names for a project to update
	 * @param subCmd
	 *            the {@link XProjectCreateCommand} that owns the 'references'
	 *            list
	 * @return the updated project reference name list or null if the specified
	 *         'references' parameter is null
	 */
	private static Set<String> resolveProjectReferenceNames(
			Set<String> references, XProjectCreateCommand subCmd)
	{
		if (references == null)
			return null;

		// Without an overriding command there are no sibling commands to map against.
		ProjectCreateCommand cmd = subCmd.overridingCommand;
		if (cmd == null)
			return references;

		Set<String> resolvedReferences = new LinkedHashSet<String>();

		for (String reference : references)
		{
			String resolvedReference = reference;

			// Only sibling commands already in the overriding command's subCommands are searched,
			// so a reference to a project not yet parsed keeps its name as written. If several
			// siblings share an original name, the last one in the list wins.
			for (ProjectCreateCommand aSubCmd : cmd.subCommands)
			{
				if (aSubCmd != subCmd
						&& aSubCmd instanceof XProjectCreateCommand)
				{
					if (((XProjectCreateCommand) aSubCmd).originalName
							.equals(reference))
					{
						resolvedReference = aSubCmd.name;
					}
				}
			}

			resolvedReferences.add(resolvedReference);
		}

		return resolvedReferences;
	}

	/**
	 * Converts the specified build command value to replace references to
	 * the original names of secondary projects with project reference macros
	 * that are based on the position of the project in the project reference
	 * list.
	 * 
	 * @param command
	 *            the build command to update
	 * @param subCmd
	 *            the {@link XProjectCreateCommand} that owns the 'command'
	 *            parameter
	 * @return the converted build command
	 */
	private static String migrateSecondaryProjectReferences(String command,
			XProjectCreateCommand subCmd)
	{
		// The command is returned unchanged when it is null, when there is no overriding command,
		// or when the reference list is still null. References must therefore be assigned before
		// any template attribute passes through here.
		if (command == null)
			return command;

		ProjectCreateCommand cmd = subCmd.overridingCommand;
		if (cmd == null)
			return command;

		if (subCmd.referencedProjectNames == null)
			return command;

		/*
		 * Index any changes between original and new secondary project name
		 * references.
		 */
		Map<String, Integer> originalRefNamesToOrdinals = new HashMap<String, Integer>();

		// Ordinals are 1-based positions in this project's reference list. With references [board,
		// driverlib_2_10_0], the sibling originally named "driverlib" maps to 2. Only siblings
		// whose final name appears in the list get an ordinal, and the first matching position is
		// used.
		nextSubCmd: for (ProjectCreateCommand aSubCmd : cmd.subCommands)
		{
			if (aSubCmd != subCmd
					&& aSubCmd instanceof XProjectCreateCommand)
			{
				String originalRefName = ((XProjectCreateCommand) aSubCmd).originalName;

				int refOrdinal = 0;
				for (String refName : subCmd.referencedProjectNames)
				{
					refOrdinal++;

					if (refName.equals(aSubCmd.name))
					{
						originalRefNamesToOrdinals.put(originalRefName,
								refOrdinal);
						continue nextSubCmd;
					}
				}
			}
		}

		if (originalRefNamesToOrdinals.isEmpty())
			return command;

		for (Map.Entry<String, Integer> e : originalRefNamesToOrdinals
				.entrySet())
		{
			String originalRefName = e.getKey();
			Integer refOrdinal = e.getValue();

			/*
			 * Substitute project reference locations.
			 */
			command = command
					.replaceAll(
							Pattern.quote("${WORKSPACE_LOC}/" + originalRefName) //$NON-NLS-1$
									+ "(?=[\\s/\"])", //$NON-NLS-1$
							Matcher.quoteReplacement(ProjectCoreUtils
									.createMacroRef(CCSConfigurationBuildMacroSupplier
											.MACRO__REF_PROJECT_LOC(refOrdinal))));

			/*
			 * Substitute project reference names.
			 */
			command = command.replaceAll(
					Pattern.quote(originalRefName) + "(?=\\.)", //$NON-NLS-1$
					Matcher.quoteReplacement(ProjectCoreUtils.createMacroRef(
							CCSConfigurationBuildMacroSupplier
									.MACRO__REF_PROJECT_NAME(refOrdinal))));
		}

		return command;
	}

	private static Boolean getAttribute_enableSysConfigTool(Node node)
	{
		String attr;

		// An explicit enableSysConfigTool attribute wins. Otherwise a products entry whose type
		// ID, the text before ':', is "sysconfig" turns the tool on, so "sysconfig:1.0;other"
		// gives true. null means unspecified, so callers can tell it apart from false.
		if ((attr = getStringAttribute(node, "enableSysConfigTool")) != null) //$NON-NLS-1$
			return Boolean.parseBoolean(attr);

		else if ((attr = getStringAttribute(node, "products")) != null) //$NON-NLS-1$
		{
			for (String entry : attr.split(";")) //$NON-NLS-1$
			{
				String productTypeId = entry.split(":", 2)[0]; //$NON-NLS-1$
				if ("sysconfig".equals(productTypeId)) //$NON-NLS-1$
					return true;
			}

			return null;
		}

		else
			return null;
	}

	private static String getAttribute_sysConfigBuildOptions(Node node,
			IProduct ownerProduct,
			XProjectCreateCommand subCmd)
	{
		String attr = migrateSecondaryProjectReferences(getExpandedStringAttribute(node,
				"sysConfigBuildOptions", //$NON-NLS-1$
				ownerProduct), subCmd);
		if (attr == null)
			return attr;

		StringBuilder sb = new StringBuilder();

		// Arguments are rebuilt one at a time. Compiler arguments are always dropped, and a
		// product argument naming the owner product's own SysConfig manifest is dropped too. The
		// rest are joined with single spaces.
		for (String arg : ToolArgumentParser.preParseLine(attr))
		{
			IPath productJsonPath;

			if (arg.matches("(-s|--product)\\s+.+")) //$NON-NLS-1$
			{
				productJsonPath = XTIPath
						.fromOSString(ProjectCoreUtils.unquote(
								arg.split("\\s+", 2)[1])); //$NON-NLS-1$

				if (ownerProduct != null && ownerProduct.getSysConfigManifest() != null)
				{
					// A leading root-macro segment is replaced by the owner product's location
					// first, so the macro form and the absolute form of the manifest path compare
					// equal.
					if (productJsonPath.segment(0).equals(ProjectCoreUtils
							.createMacroRef(ownerProduct.getType().getRootMacroName())))
						productJsonPath = ownerProduct.getLocation()
								.append(productJsonPath.removeFirstSegments(1));

					if (productJsonPath.equals(ownerProduct.getSysConfigManifest()))
						continue;
				}
			}
			else if (arg.matches("(-c|--compiler)\\s+.+")) //$NON-NLS-1$
				continue;

			sb.append(arg + " ");//$NON-NLS-1$
		}

		return sb.toString().trim();
	}

	/**
	 * Get an attribute as a string with product references expanded.
	 * 
	 * @param node
	 * @param name
	 * @param ownerProduct
	 * @return the expanded string or null if unavailable
	 */
	private static String getExpandedStringAttribute(Node node, String name,
			IProduct ownerProduct)
	{
		return expandTokens(getStringAttribute(node, name), ownerProduct);
	}

	/**
	 * Get an attribute as a string. Value will be null if the attribute is not
	 * set. The first alias that is set is used.
	 * 
	 * @param node
	 * @param aliases
	 * @return the string or null if unavailable
	 */
	private static String getStringAttribute(Node node, String... aliases)
	{
		// The first alias present wins, even if its value is blank, so toolVersion is read before
		// cgtVersion.
		for (String alias : aliases)
		{
			Node attr = node.getAttributes().getNamedItem(alias);
			if (attr != null)
				return attr.getNodeValue();
		}

		return null;
	}

	/**
	 * Get an attribute as a boolean with a default of false.
	 * 
	 * @param node
	 * @param name
	 * @return the boolean or false if unavailable
	 */
	private static boolean getBooleanAttribute(Node node, String name)
	{
		return getBooleanAttribute(node, name, false);
	}

	/**
	 * Get an attribute as a boolean with the specified default value.
	 * 
	 * @param node
	 * @param name
	 * @param defaultValue
	 * @return the boolean or the default value if unavailable
	 */
	private static boolean getBooleanAttribute(Node node, String name,
			boolean defaultValue)
	{
		String attr = getStringAttribute(node, name);
		if (attr == null)
			return defaultValue;

		// Boolean.parseBoolean yields true only for "true" in any letter case. Any other present
		// value gives false, not the default.
		return Boolean.parseBoolean(attr);
	}

	/**
	 * Get an attribute as a boolean wrapper object. This method should be used
	 * only when it is necessary to differentiate between a value of
	 * {@code false} and the attribute not being specified.
	 * 
	 * @param node
	 * @param name
	 * @return the boolean wrapper or {@code null} if unavailable
	 */
	private static Boolean getBooleanObjectAttribute(Node node, String name)
	{
		String attr = getStringAttribute(node, name);
		if (attr == null)
			return null;

		// This returns null only when the attribute is absent; any present value gives TRUE or
		// FALSE.
		return Boolean.parseBoolean(attr);
	}

	/**
	 * Get an attribute as a set of strings with product references expanded.
	 * 
	 * @param node
	 * @param name
	 * @param ownerProduct
	 * @return the set of strings or {@code null} if not set
	 */
	private static Set<String> getExpandedSetAttribute(Node node, String name,
			IProduct ownerProduct)
	{
		Set<String> set = getSetAttribute(node, name);
		if (set == null)
			return null;

		Set<String> expandedSet = new LinkedHashSet<String>();
		for (String s : set)
			expandedSet.add(expandTokens(s, ownerProduct));

		return expandedSet;
	}

	/**
	 * Get an attribute as a set of strings delimited by commas.
	 * 
	 * @param node
	 * @param name
	 * @return the set of strings or {@code null} if not set
	 */
	private static Set<String> getSetAttribute(Node node, String name)
	{
		return getSetAttribute(node, name, ","); //$NON-NLS-1$
	}

	/**
	 * Get an attribute as a set of strings delimited by the specified delimiter.
	 * 
	 * @param node
	 * @param name
	 * @param delimiter
	 *            delimiter for strings contained by the set attribute
	 * @return the set of strings or {@code null} if not set
	 */
	private static Set<String> getSetAttribute(Node node, String name,
			String delimiter)
	{
		String attr = getStringAttribute(node, name);
		if (attr == null)
			return null;

		Set<String> set = new LinkedHashSet<String>();
		// The delimiter is a regular expression. Tokens are trimmed, blanks are dropped and
		// duplicates are collapsed in first-seen order: " a, b,,a " gives [a, b].
		for (String token : attr.split(delimiter))
		{
			token = token.trim();
			if (token.length() != 0)
				set.add(token);
		}

		return set;
	}

	/**
	 * Get an attribute as a list of strings delimited by the specified
	 * delimiter.
	 * 
	 * @param node
	 * @param name
	 * @param delimiter
	 *            delimiter for strings contained by the list attribute
	 * @return the list of strings or {@code null} if not set
	 */
	private static List<String> getListAttribute(Node node, String name,
			String delimiter)
	{
		String attr = getStringAttribute(node, name);
		if (attr == null)
			return null;

		List<String> list = new LinkedList<String>();
		// Unlike the set form, duplicates are kept in their original order.
		for (String token : attr.split(delimiter))
		{
			token = token.trim();
			if (token.length() != 0)
				list.add(token);
		}

		return list;
	}

	/**
	 * Get an attribute as map of key/value string pairs. The keys and values
	 * are separated by an equals sign. The key/value pairs are delimited by
	 * commas.
	 * 
	 * @param node
	 * @param name
	 * @return the map of key/value pairs or {@code null} if not set
	 */
	private static Map<String, String> getMapAttribute(Node node, String name)
	{
		return getMapAttribute(node, name, ",", "="); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Get an attribute as map of key/value string pairs. The keys and values
	 * are separated by the specified pair delimiter. The key/value pairs are
	 * delimited by the specified set delimiter.
	 * 
	 * @param node
	 * @param name
	 * @param setDelimiter
	 *            delimiter for key/value pairs contained by the map attribute
	 * @param pairDelimiter
	 *            delimiter that separates key/value pairs
	 * @return the map of key/value pairs or {@code null} if not set
	 */
	private static Map<String, String> getMapAttribute(Node node, String name,
			String setDelimiter, String pairDelimiter)
	{
		String attr = getStringAttribute(node, name);
		if (attr == null)
			return null;

		Map<String, String> map = new LinkedHashMap<String, String>();
		for (String pairToken : attr.split(setDelimiter))
		{
			pairToken = pairToken.trim();
			if (pairToken.length() != 0)
			{
				// Only the first pair delimiter splits, so "a=b=c" maps "a" to "b=c". Entries
				// without one are dropped, and keys and values are not trimmed. A repeated key
				// keeps its first position but takes the last value.
				String[] pair = pairToken.split(pairDelimiter, 2);
				if (pair.length == 2)
					map.put(pair[0], pair[1]);
			}
		}

		return map;
	}

	/**
	 * Resolves tokens in strings that appear as attributes of product spec XML
	 * elements.
	 * 
	 * @param s
	 *            The string to process
	 * @param ownerProduct
	 *            The owner product
	 * @return the string with tokens replaced
	 */
	private static String expandTokens(String s, IProduct ownerProduct)
	{
		if ((s == null) || (ownerProduct == null))
			return s;

		// Every "@v" becomes the owner version with dots turned into underscores: "lib_@v" with
		// 2.10.0 gives "lib_2_10_0". Without an owner product the token stays as written.
		s = s.replaceAll(TOK__V,
				ownerProduct.getVersion().rawVersionString.replace('.', '_'));

		return s;
	}

	/**
	 * Returns the specified set of strings as a list or null if the set is
	 * null.
	 * 
	 * @param set
	 * @return the specified set of strings as a list or null if the set is null
	 */
	private static List<String> asList(Set<String> set)
	{
		if (set == null)
			return null;

		return new LinkedList<String>(set);
	}
}
