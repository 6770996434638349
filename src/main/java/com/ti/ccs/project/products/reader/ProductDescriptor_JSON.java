/*
 * Builds a product descriptor from a JSON package file and fills each of its fields from keys in
 * that JSON. createFrom parses the file, reads id, name and version, and derives the package root
 * from the file's folder, dropping a known alternate subdirectory suffix. The private constructor
 * then merges an optional sibling "package.ccs.json" over the core JSON and records the summed
 * file timestamps that isStale compares later. It feeds every setter through the getField_ and
 * generic get*Field helpers. Relative paths in any field are resolved against the inherited
 * location field by toPath.
 */
package com.ti.ccs.project.products.reader;

import com.ti.ccs.core.CCStudioCoreTypes;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.ProductReference;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Product descriptor read from a JSON package descriptor file.
 */
public class ProductDescriptor_JSON extends ProductDescriptor {

    private static final long serialVersionUID = 1L;

    /**
     * Returns null when the top-level JSON value is neither an object nor an array. A missing
     * "id", "name" or "version" key makes getString throw JSONException, and I/O errors propagate
     * as well, so callers see an exception rather than a partial descriptor.
     */
    public static ProductDescriptor createFrom(File descriptorFile)
            throws Exception {
        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(descriptorFile));
            JSONObject descriptor = null;
            // nextValue reads only the first JSON value in the file; anything after it is not
            // parsed.
            Object o = new JSONTokener(is).nextValue();
            if (o instanceof JSONObject) {
                descriptor = (JSONObject) o;
            }
            else if (o instanceof JSONArray) {
                // Only the first element of a top-level array is used, and an empty array makes
                // getJSONObject(0) throw.
                descriptor = ((JSONArray) o).getJSONObject(0);
            }
            if (descriptor != null) {
                String id = descriptor.getString("id");
                String name = descriptor.getString("name");
                Version version = Version.parse(descriptor.getString("version"));
                // Starts from the absolute path of the descriptor's own folder, which is then
                // treated as the package root unless it ends in one of the alternate
                // subdirectories.
                XTIPath location =
                        XTIPath
                                .fromOSString(descriptorFile.getParentFile()
                                        .getAbsolutePath())
                                .removeTrailingSeparator();
                // The loop does not stop at the first match, so each later entry is tested against
                // the already shortened location. The leading "/" keeps a match from starting
                // inside a segment name. For example, an entry "a/b" turns "/opt/pkg/a/b" into
                // "/opt/pkg", while "/opt/pkga/b" is left unchanged.
                for (IPath altSubdir: ProductManifestReader.PRODUCT_DESCRIPTOR_FILE_ALT_SUBDIRS) {
                    if (location.toString().endsWith(
                            "/"
                                    + altSubdir
                                            .removeTrailingSeparator()
                                            .toString())) {
                        location =
                                location
                                        .removeLastSegments(
                                                altSubdir.segmentCount())
                                        .removeTrailingSeparator();
                    }
                }

                // Always points at package.ccs.json beside the descriptor file, even when that
                // file does not exist; the constructor checks for it with isFile.
                File descriptorExtensionFile =
                  new File(descriptorFile.getParentFile(), "package.ccs.json");

                return new ProductDescriptor_JSON(id, name, version, location,
                        descriptor, descriptorFile, descriptorExtensionFile);
            }
            return null;
        }
        finally {
            // The stream is closed on every path, including when parsing or a getString call
            // throws. A failure in close is swallowed so it cannot hide the real result or
            // exception.
            if (is != null) {
                try {
                    is.close();
                }
                catch (IOException x) {
                    // ignore
                }
            }
        }
    }

    private final File descriptorFile;
    private final File descriptorExtensionFile;

    /**
     * Sum of lastModified of the core file and, if it existed at construction, the extension file;
     * isStale recomputes the same sum.
     */
    private final long combinedDescriptorFileTimestamp;

    /**
     * The constructor's descriptor parameter is reassigned to the merged JSON, so every getField
     * call below reads extension values first.
     */
    private ProductDescriptor_JSON(String id, String name, Version version,
            XTIPath location, JSONObject descriptor, File descriptorFile,
            File descriptorExtensionFile) {
        super(id, name, version, location, ProductDescriptor.Style.JSON);

        // staleness is tracked via the sum of the timestamps of both descriptor files
        this.descriptorFile = descriptorFile;
        this.descriptorExtensionFile = descriptorExtensionFile;

        // Extension keys take priority: a core key is copied only when the extension lacks it. For
        // example, core {"id":"a","type":"software"} with extension {"type":"x"} merges to
        // {"type":"x","id":"a"}.
        if (descriptorExtensionFile != null && descriptorExtensionFile.isFile()) {
          JSONObject coreDescriptor = descriptor;
          // Fallback for an extension whose top-level value is neither object nor array. The empty
          // object then receives every core key, giving a copy of the core descriptor.
          descriptor = new JSONObject();

          InputStream is = null;
          try {
            is = new BufferedInputStream(new FileInputStream(descriptorExtensionFile));
            Object o = new JSONTokener(is).nextValue();
            if (o instanceof JSONObject) {
              descriptor = (JSONObject) o;
            }
            else if (o instanceof JSONArray) {
              descriptor = ((JSONArray) o).getJSONObject(0);
            }

            if (coreDescriptor != null) {
              // merge the core descriptor's keys into the extension descriptor
              for (Iterator<?> i = coreDescriptor.keys(); i.hasNext();) {
                String key = (String) i.next();
                if (!descriptor.has(key)) {
                  descriptor.put(key, coreDescriptor.get(key));
                }
              }
            }
          }
          catch (Exception x) {
            ProjectCorePlugin.log(x);
            descriptor = coreDescriptor;
          }
          finally {
            if (is != null)
              try {
                is.close();
              }
              catch (IOException x) {
                // ignore
              }
          }

          // File.lastModified returns 0 for a file that vanished in between, which then simply
          // adds nothing to the sum.
          this.combinedDescriptorFileTimestamp = descriptorFile.lastModified() +
                                               descriptorExtensionFile.lastModified();
        }
        else {
          this.combinedDescriptorFileTimestamp = descriptorFile.lastModified();
        }

        // set type
        if (!"software".equals(getStringField(
                "type", descriptor))) {
            setIsSecondary();
        }

        // The helpers return null for an absent key, so unset fields reach the setters as null.
        // The exceptions are dependencies, migration specs, executable actions and properties,
        // which are never null, and the defaults filled in for linker path, sysConfig manifest and
        // ROV path.
        setRootMacroName(getStringField("rootMacroName", descriptor));

        setCompilerSymbols(getStringArrayField("compilerSymbols", descriptor));
        // Include paths are resolved through toPath first, so relative entries become absolute
        // strings under the package root.
        setCompilerIncludePath(toStringSet(getPathArrayField(
                "compilerIncludePath", descriptor)));
        setLinkerLibraries(getStringArrayField("linkerLibraries", descriptor));
        setLinkerLibraryPath(getField_linkerLibraryPath(descriptor));
        setSysConfigManifest(getField_sysConfigManifest(descriptor));
        // "exports" must be an array of objects, each with "macroName" and "location" strings,
        // giving macroName-to-path pairs.
        setExportLocations(getPathMapField("exports", "macroName", "location",
                descriptor));
        setSourceLookupPath(getPathArrayField("sourceLookupPath", descriptor));

        setRovSearchPath(getField_rovSearchPath(descriptor));

        setDependencies(getField_dependencies(descriptor));
        setMigrationSpecs(getField_migrationSpecs(descriptor));
        setExecutableActions(getField_executableActions(descriptor));

        setDeprecatedRootMacroNames(getStringArrayField("deprecatedRootMacroNames", descriptor));
        setDeprecatedExportLocations(getPathMapField("deprecatedExports", "macroName", "location", descriptor));
        setLegacyIds(getStringArrayField("legacyIds", descriptor));

        setHelpTocFiles(getField_helpTocFiles(descriptor));
        setDocsLocations(getField_docsLocations(descriptor));
        setProperties(getField_properties(descriptor));
    }

    @Override
    public boolean isStale() {
        long combinedDescriptorFileTimestamp = 0;
        if (descriptorFile != null && descriptorFile.isFile()) {
            combinedDescriptorFileTimestamp += descriptorFile.lastModified();
        }
        if (descriptorExtensionFile != null && descriptorExtensionFile.isFile()) {
            combinedDescriptorFileTimestamp += descriptorExtensionFile.lastModified();
        }
        if (combinedDescriptorFileTimestamp != this.combinedDescriptorFileTimestamp) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * "linkerSearchPath" is read only when "linkerLibraryPath" gives null, meaning absent or
     * malformed. An empty "linkerLibraryPath" array yields an empty set and no fallback.
     */
    private Set<String> getField_linkerLibraryPath(JSONObject descriptor) {
        Set<String> value = toStringSet(getPathArrayField("linkerLibraryPath",
                descriptor));
        if (value == null) {
            value =
                    toStringSet(getPathArrayField("linkerSearchPath",
                            descriptor));
        }
        return value;
    }

    /**
     * Without an explicit "sysConfigManifest", uses .metadata/product.json under the package root
     * only if that file exists; otherwise the result stays null.
     */
    private XTIPath getField_sysConfigManifest(JSONObject descriptor) {
        XTIPath value = getPathField("sysConfigManifest", descriptor);
        if (value == null) {
            XTIPath defaultValue =
                    location.append(".metadata/product.json");
            if (defaultValue.toFile().isFile()) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * The default list keeps the order source, kernel, root. Each subfolder is added only if it is
     * a directory, but the root itself is always present.
     */
    private Set<XTIPath> getField_rovSearchPath(JSONObject descriptor) {
        Set<XTIPath> value = getPathArrayField("rovSearchPath", descriptor);
        if (value == null) {
            // default: <package root>/source
            //          <package root>/kernel
            //          <package root>
            value = new LinkedHashSet<XTIPath>();
            XTIPath sourceDir = location.append("source");
            if (sourceDir.toFile().isDirectory()) {
                value.add(sourceDir);
            }
            XTIPath kernelDir = location.append("kernel");
            if (kernelDir.toFile().isDirectory()) {
                value.add(kernelDir);
            }
            value.add(location);
        }
        return value;
    }

    /**
     * Always returns a map, empty when "properties" is missing or not an object.
     */
    private Map<String, String> getField_properties(JSONObject descriptor) {
        Map<String, String> value = new LinkedHashMap<String, String>();
        JSONObject o = descriptor.optJSONObject("properties");
        if (o != null) {
            for (Iterator<?> i = o.keys(); i.hasNext();) {
                String propName = (String) i.next();
                Object propValue = o.opt(propName);
                try {
                    // Each value is first turned into JSON text by valueToString, so strings come
                    // with their quotes and numbers, booleans and nested objects as their JSON
                    // form, then passed through unquote. A value that fails is logged and skipped,
                    // and the remaining properties are still read.
                    value.put(propName, ProjectCoreUtils.unquote(JSONObject
                            .valueToString(propValue)));
                } catch (JSONException x) {
                    ProjectCorePlugin.log(x);
                }
            }
        }

        return value;
    }

    /**
     * Returns null when "helpTocs" is absent. Duplicate entries are already collapsed by the set
     * that getStringArrayField returns.
     */
    private List<IProduct.HelpTocFileDescriptor> getField_helpTocFiles(
            JSONObject descriptor) {
        List<IProduct.HelpTocFileDescriptor> value = null;
        Set<String> f = getStringArrayField("helpTocs", descriptor);
        if (f != null) {
            value = new LinkedList<IProduct.HelpTocFileDescriptor>();
            for (String entry: f) {
                // value.isEmpty() is true only while adding the first entry, so only the first
                // listed TOC gets the flag set to true.
                value.add(new IProduct.HelpTocFileDescriptor(location
                        .append(entry), (value.isEmpty())));
            }
        }
        return value;
    }

    /**
     * Like the help TOCs, each "docs" entry is appended to the package root and not passed through
     * toPath. A "${" entry is therefore not kept as written, and an absolute entry is still
     * appended to the root.
     */
    private List<XTIPath> getField_docsLocations(JSONObject descriptor) {
        List<XTIPath> value = null;
        Set<String> f = getStringArrayField("docs", descriptor);
        if (f != null) {
            value = new LinkedList<XTIPath>();
            for (String entry: f) {
                value.add(location.append(entry));
            }
        }
        return value;
    }

    /**
     * Always returns a set. Entries from the "dependencies" array come first, then the single
     * "supplements" object.
     */
    private Set<ProductReference> getField_dependencies(JSONObject descriptor) {
        Set<ProductReference> dependencies = new LinkedHashSet<ProductReference>();
        // getObjectArrayField returns null if any element is not an object, in which case no entry
        // of the array is used.
        Set<JSONObject> jsDependencies = getObjectArrayField("dependencies", descriptor);
        if (jsDependencies != null) {
          for (JSONObject jsDependency: jsDependencies) {
            String id = jsDependency.optString("packageId", null);
            String version = jsDependency.optString("version", null);
            // "semver" is consulted only when "version" is absent. An entry lacking either an id
            // or both version keys is skipped without logging.
            if (version == null) {
              version = jsDependency.optString("semver", null);
            }
            if (id != null && version != null) {
              dependencies.add(new ProductReference(id, Version.parse(version)));
            }
          }
        }
        JSONObject jsSupplements = getObjectField("supplements", descriptor);
        if (jsSupplements != null) {
          String id = jsSupplements.optString("packageId", null);
          String version = jsSupplements.optString("version", null);
          if (version == null) {
            version = jsSupplements.optString("semver", null);
          }
          if (id != null && version != null) {
            dependencies.add(new ProductReference(id, Version.parse(version)));
          }
        }

        return dependencies;
    }

    /**
     * One try wraps the whole array. A JSONException from any required key (such as "goal",
     * "find", "replaceWith", "replaceWithLocation" or "nameFilter") stops processing and is
     * logged. Specs added before the failure are kept and later ones are dropped.
     */
    private Set<IProduct.MigrationSpec> getField_migrationSpecs(JSONObject descriptor) {
    	Set<IProduct.MigrationSpec> migrationSpecs = new LinkedHashSet<IProduct.MigrationSpec>();

    	try {
	    	Set<JSONObject> jsMigrationSpecs = getObjectArrayField("migrationSpecs", descriptor);
	    	if (jsMigrationSpecs != null) {
	    		for (JSONObject jsMigrationSpec : jsMigrationSpecs) {
	    			IProduct.MigrationSpec.Applicability applicability = null;
	    			// Applicability is optional and stays null when absent. Its optString calls
	    			// without a default yield "" for missing deviceFilter or toolChain.
	    			JSONObject jsApplicability = jsMigrationSpec.optJSONObject("applicability");
	    			if (jsApplicability != null) {
	    				applicability = new IProduct.MigrationSpec.Applicability();
	    				applicability.deviceFilter = jsApplicability.optString("deviceFilter");
	    				applicability.toolChain = CCStudioCoreTypes.ToolChain.fromString(jsApplicability.optString("toolChain"));
	    				JSONArray jsProducts = jsApplicability.optJSONArray("products");
	    				if (jsProducts != null) {
	    					applicability.products = new LinkedHashSet<ProductReference>();
	    					for (int i = 0; i < jsProducts.length(); i++) {
	    						applicability.products.add(ProductReference.fromJson(jsProducts.getJSONObject(i)));
	    					}
	    				}
	    			}

	    			IProduct.MigrationSpec.Goal goal = null;
	    			// Unlike applicability, "goal" is required: getJSONObject throws when it is
	    			// missing.
	    			JSONObject jsGoal = jsMigrationSpec.getJSONObject("goal");
                    goal = new IProduct.MigrationSpec.Goal();
                    goal.deviceFilter = jsGoal.optString("deviceFilter");
                    goal.toolChain = CCStudioCoreTypes.ToolChain.fromString(jsGoal.optString("toolChain"));
                    JSONObject jsChange = jsGoal.optJSONObject("change");
	                if (jsChange != null) {
	                	goal.change = new IProduct.MigrationSpec.Goal.Change();

	                	JSONArray jsToolFlagValues = jsChange.optJSONArray("toolFlagValues");
	                	if (jsToolFlagValues != null) {
	                		goal.change.toolFlagValues = new LinkedHashSet<IProduct.MigrationSpec.Goal.Change.ToolFlagValue>();
		                	for (int i = 0; i < jsToolFlagValues.length(); i++) {
		                		JSONObject jsToolFlagValue = jsToolFlagValues.getJSONObject(i);
		                		IProduct.MigrationSpec.Goal.Change.ToolFlagValue toolFlagValue = new IProduct.MigrationSpec.Goal.Change.ToolFlagValue();
		                		toolFlagValue.find = jsToolFlagValue.getString("find");
		                		toolFlagValue.replaceWith = jsToolFlagValue.getString("replaceWith");
		                		toolFlagValue.idFilter = jsToolFlagValue.optString("idFilter",  null);
		                		goal.change.toolFlagValues.add(toolFlagValue);
		                	}
	                	}

	                	JSONArray jsFiles = jsChange.optJSONArray("files");
	                	if (jsFiles != null) {
	                		goal.change.files = new LinkedHashSet<IProduct.MigrationSpec.Goal.Change.File>();
		                	for (int i = 0; i < jsFiles.length(); i++) {
		                		JSONObject jsFile = jsFiles.getJSONObject(i);
		                		IProduct.MigrationSpec.Goal.Change.File file = new IProduct.MigrationSpec.Goal.Change.File();
		                		file.pathFilter = jsFile.optString("pathFilter", null);
		                		file.locationFilter = jsFile.optString("locationFilter", null);
		                		file.replaceWithLocation = jsFile.getString("replaceWithLocation");
		                		// removeAction defaults to excludeFromBuild and replaceAction to
		                		// copy. A name matching no constant makes valueOf throw
		                		// IllegalArgumentException, which the JSONException catch does not
		                		// handle.
		                		file.removeAction = IProduct.MigrationSpec.Goal.Change.File.RemoveAction.valueOf(jsFile.optString("removeAction", IProduct.MigrationSpec.Goal.Change.File.RemoveAction.excludeFromBuild.name()));
		                		file.replaceAction = IProduct.MigrationSpec.Goal.Change.File.ReplaceAction.valueOf(jsFile.optString("replaceAction", IProduct.MigrationSpec.Goal.Change.File.ReplaceAction.copy.name()));
		                		file.targetFolder = jsFile.optString("targetFolder", null);
		                		file.targetName = jsFile.optString("targetName", null);
		                		goal.change.files.add(file);
		                	}
	                	}
	                }

	                JSONObject jsRemove = jsGoal.optJSONObject("remove");
	                if (jsRemove != null) {
	                	goal.remove = new IProduct.MigrationSpec.Goal.Remove();

	                	JSONArray jsProducts = jsRemove.optJSONArray("products");
	                	if (jsProducts != null) {
	                		goal.remove.products = new LinkedHashSet<ProductReference>();
		                	for (int i = 0; i < jsProducts.length(); i++) {
		                		goal.remove.products.add(ProductReference.fromJson(jsProducts.getJSONObject(i)));
		                	}
	                	}

	                	JSONArray jsVariables = jsRemove.optJSONArray("variables");
	                	if (jsVariables != null) {
	                		goal.remove.variables = new LinkedHashSet<IProduct.MigrationSpec.Goal.Remove.Variable>();
		                	for (int i = 0; i < jsVariables.length(); i++) {
		                		JSONObject jsVariable = jsVariables.getJSONObject(i);
		                		IProduct.MigrationSpec.Goal.Remove.Variable variable = new IProduct.MigrationSpec.Goal.Remove.Variable();
		                		variable.nameFilter = jsVariable.getString("nameFilter");
		                		goal.remove.variables.add(variable);
		                	}
	                	}

	                	JSONArray jsFiles = jsRemove.optJSONArray("files");
	                	if (jsFiles != null) {
	                		goal.remove.files = new LinkedHashSet<IProduct.MigrationSpec.Goal.Remove.File>();
		                	for (int i = 0; i < jsFiles.length(); i++) {
		                		JSONObject jsFile = jsFiles.getJSONObject(i);
		                		IProduct.MigrationSpec.Goal.Remove.File file = new IProduct.MigrationSpec.Goal.Remove.File();
		                		file.pathFilter = jsFile.optString("pathFilter", null);
		                		file.locationFilter = jsFile.optString("locationFilter", null);
		                		// The remove action likewise defaults to excludeFromBuild, and an
		                		// unknown name throws from valueOf.
		                		file.action = IProduct.MigrationSpec.Goal.Remove.File.Action.valueOf(jsFile.optString("action", IProduct.MigrationSpec.Goal.Remove.File.Action.excludeFromBuild.name()));
		                		goal.remove.files.add(file);
		                	}
	                	}
	                }

	                jsGoal.optJSONObject("add");

                migrationSpecs.add(new IProduct.MigrationSpec(applicability, goal));
	    		}
			}
    	}
    	catch (JSONException jx) {
    		ProjectCorePlugin.log(jx);
    	}

        return migrationSpecs;
    }

    /**
     * Builds actions keyed by id, then hands the map to IProduct.ExecutableAction.order for the
     * returned value. A JSONException stops processing and is logged, keeping the actions already
     * read.
     */
    private Map<String, IProduct.ExecutableAction> getField_executableActions(JSONObject descriptor) {
        Map<String, IProduct.ExecutableAction> executableActions =
                new LinkedHashMap<String, IProduct.ExecutableAction>();

        try {
            Set<JSONObject> jsExecutableActions =
                    getObjectArrayField("executableActions", descriptor);
            if (jsExecutableActions != null) {
                for (JSONObject jsExecutableAction: jsExecutableActions) {
                    // The id defaults to the name. getString("name") is evaluated as the argument
                    // even when "id" is present, so a missing "name" always throws.
                    String id =
                            jsExecutableAction.optString("id",
                                    jsExecutableAction.getString("name"));
                    String name = jsExecutableAction.getString("name");
                    IProduct.ExecutableAction action =
                            new IProduct.ExecutableAction(id, name, this.id);
                    // Platform.getOS gives the running OS (for example "linux"), so
                    // "commands_linux" is read first. The generic "commands" list is appended
                    // after it, so both contribute when present.
                    JSONArray jsCommands =
                            jsExecutableAction.optJSONArray("commands_"
                                    + Platform.getOS());
                    if (jsCommands != null) {
                        for (int i = 0; i < jsCommands.length(); i++) {
                            action.commands.add(jsCommands.getString(i));
                        }
                    }
                    jsCommands = jsExecutableAction.optJSONArray("commands");
                    if (jsCommands != null) {
                        for (int i = 0; i < jsCommands.length(); i++) {
                            action.commands.add(jsCommands.getString(i));
                        }
                    }
                    action.trigger =
                            IProduct.ExecutableAction.Trigger
                                    .fromString(jsExecutableAction.optString(
                                            "trigger", null));
                    // order is set only when the key is present; otherwise the action keeps
                    // whatever default its constructor gave.
                    if (jsExecutableAction.has("order")) {
                        action.order = jsExecutableAction.getInt("order");
                    }
                    // A repeated id replaces the earlier action but keeps the first one's position
                    // in the LinkedHashMap.
                    executableActions.put(id, action);
                }
            }
        }
        catch (JSONException jx) {
            ProjectCorePlugin.log(jx);
        }

        return IProduct.ExecutableAction.order(executableActions);
    }

    /**
     * Returns null for a missing key or JSON null. Other values come back as their string form
     * through optString.
     */
    private String getStringField(String name, JSONObject descriptor) {
        return descriptor.optString(name, null);
    }

    private XTIPath getPathField(String name, JSONObject descriptor) {
        String stringValue = getStringField(name, descriptor);
        if (stringValue == null) {
            return null;
        }
        return toPath(stringValue);
    }

    private JSONObject getObjectField(String name,
            JSONObject descriptor) {
        return descriptor.optJSONObject(name);
    }

    /**
     * Returns null when the key is absent or not an array, or when any element fails getString;
     * one bad element discards the whole list. Duplicates collapse while first-seen order is kept.
     */
    private Set<String> getStringArrayField(String name,
            JSONObject descriptor) {
        try {
            JSONArray a = descriptor.optJSONArray(name);
            if (a == null) {
                return null;
            }
            Set<String> s = new LinkedHashSet<String>();
            for (int i = 0; i < a.length(); i++) {
                s.add(a.getString(i));
            }
            return s;

        }
        catch (JSONException x) {
            return null;
        }
    }

    /**
     * Same null rules as getStringArrayField, with each string passed through toPath.
     */
    private Set<XTIPath> getPathArrayField(String name,
            JSONObject descriptor) {
        try {
            JSONArray a = descriptor.optJSONArray(name);
            if (a == null) {
                return null;
            }
            Set<XTIPath> s = new LinkedHashSet<XTIPath>();
            for (int i = 0; i < a.length(); i++) {
                s.add(toPath(a.getString(i)));
            }
            return s;
        }
        catch (JSONException x) {
            return null;
        }
    }

    /**
     * A single non-object element makes getJSONObject throw, and the whole field is reported as
     * null.
     */
    private Set<JSONObject> getObjectArrayField(String name,
            JSONObject descriptor) {
        try {
            JSONArray a = descriptor.optJSONArray(name);
            if (a == null) {
                return null;
            }
            Set<JSONObject> s = new LinkedHashSet<JSONObject>();
            for (int i = 0; i < a.length(); i++) {
                s.add(a.getJSONObject(i));
            }
            return s;
        }
        catch (JSONException x) {
            return null;
        }
    }

    /**
     * Each element must be an object carrying both named string fields, or the whole map is null.
     * For a repeated key the last entry wins.
     */
    private Map<String, XTIPath> getPathMapField(String name,
            String keyFieldName, String valueFieldName, JSONObject descriptor) {
        try {
            JSONArray a = descriptor.optJSONArray(name);
            if (a == null) {
                return null;
            }
            Map<String, XTIPath> m = new LinkedHashMap<String, XTIPath>();
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                m.put(o.getString(keyFieldName),
                        toPath(o.getString(valueFieldName)));
            }
            return m;
        }
        catch (JSONException x) {
            return null;
        }
    }

    /**
     * A string starting with "${" is kept as written and not joined to the root. Any other
     * relative path is appended to location; for example "lib/x" with location "/opt/pkg" becomes
     * "/opt/pkg/lib/x". Absolute paths pass through unchanged.
     */
    private XTIPath toPath(String s) {
        if (s == null) {
            return null;
        }
        if (s.startsWith("${")) {
            return XTIPath.fromOSString(s);
        }
        else {
            XTIPath path = XTIPath.fromOSString(s);
            if (!path.isAbsolute()) {
                path = location.append(path);
            }
            return path;
        }
    }

    /**
     * Keeps null as null so callers can still tell an absent field, which
     * getField_linkerLibraryPath relies on for its fallback, from an empty one.
     */
    private Set<String> toStringSet(Set<XTIPath> pathSet) {
        if (pathSet == null) {
            return null;
        }
        Set<String> stringSet = new LinkedHashSet<String>();
        for (XTIPath path: pathSet) {
            stringSet.add(path.toString());
        }
        return stringSet;
    }
}
