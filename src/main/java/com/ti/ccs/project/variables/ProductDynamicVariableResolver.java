package com.ti.ccs.project.variables;

import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.build.BuildPreferences;
import com.ti.ccs.project.products.IProduct;
import com.ti.ccs.project.products.IProductType;
import com.ti.ccs.project.products.ProductDiscoveryManager;
import com.ti.ccs.project.products.ProductReference;
import com.ti.ccs.project.settings.ConfigurationSettings;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Set;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.variables.IDynamicVariable;
import org.eclipse.core.variables.IDynamicVariableResolver;

/**
 * Resolves ccs_product_root and ccs_find_file. Any other variable name yields null, so other
 * resolvers' variables are left alone.
 */
public class ProductDynamicVariableResolver implements IDynamicVariableResolver {
	
	private static final String VAR__PRODUCT_ROOT = "ccs_product_root"; //$NON-NLS-1$
	private static final String VAR__FIND_FILE = "ccs_find_file"; //$NON-NLS-1$

	private static final String STR__EMPTY = ""; //$NON-NLS-1$
	
	@Override
	public String resolveValue(
		IDynamicVariable var,
		String arg
		) throws CoreException {
		
		final String varName = var.getName();
		
		// Exceptions are logged and turned into null instead of being thrown as CoreException. An
		// IOException from canonicalizing a path is one example.
		try {
			if (VAR__PRODUCT_ROOT.equals(varName))
				return getProductRoot(arg);
			
			if (VAR__FIND_FILE.equals(varName))
				return findFile(arg);
			
			return null;
		}
		catch (Exception e) {
			ProjectCorePlugin.log(e);
			return null;
		}
	}

	/**
	 * Finds a file in one of two ways. An absolute name is used as is. A relative name is tried
	 * under each source lookup directory. The result is the canonical path of the first existing
	 * match, with forward slashes, or an empty string if nothing matches.
	 */
	private String findFile(String fileName) throws IOException
	{
		if(fileName == null)
			return STR__EMPTY;
		
		boolean wild = isWild(fileName);
		
		File f = new File(fileName);
		
		if(f.isAbsolute()){
			String svalue = STR__EMPTY;
			
			// A pattern that matches nothing leaves svalue empty, so the literal name is tried
			// instead.
			if(wild)
				svalue = wildcard(STR__EMPTY, fileName);
			
			if(svalue.isEmpty())
				svalue = fileName;
			
			f = new File(svalue);
			
			if(f.exists())
				return f.getCanonicalPath().replace('\\', '/');
			
			return STR__EMPTY;
		}
		
		Set<IPath> sourceLookupPath = null;
		
		String project = null;
		
		// Only the last colon splits off a project name. For example, "include/a.h:proj" gives
		// file "include/a.h" and project "proj". With no colon, or a trailing colon, the project
		// is empty and the global preference lookup path is used.
		int colon = fileName.lastIndexOf(":"); //$NON-NLS-1$
		if(colon >= 0){
			project = fileName.substring(colon + 1);
			fileName = fileName.substring(0, colon);
		}
		
		if(project == null || project.length() <= 0){
			sourceLookupPath = BuildPreferences.INSTANCE.getProductSourceLookupPath();
		}
		else {
			IProject proj = ResourcesPlugin.getWorkspace().getRoot().getProject(project);
			
			if(proj != null){
				IConfiguration config = ProjectCoreUtils.getActiveBuildConfiguration(proj);
				
				if(config != null){
					ConfigurationSettings settings = ProjectCoreUtils.getConfigurationSettings(config);
					
					if(settings != null){
						sourceLookupPath = settings.getProductSourceLookupPath();
					}
				}
			}
		}
		
		final String sep = System.getProperty("file.separator", "/"); //$NON-NLS-1$ //$NON-NLS-2$
		
		// Directories are tried in the set's iteration order, and the first existing candidate
		// wins.
		if(sourceLookupPath != null){			
			Iterator<IPath> it = sourceLookupPath.iterator();
			
			while(it.hasNext()){
				
				IPath p = it.next();
				
				String svalue = STR__EMPTY;
				
				if(wild)
					svalue = wildcard(p.toOSString(), fileName);
				
				if(svalue.isEmpty())
					svalue = p.toOSString() + sep + fileName;
				
				f = new File(svalue);
				
				if(f.exists())
					return f.getCanonicalPath().replace('\\', '/');
					
			}
		}
		
		return STR__EMPTY;
	}

	/**
	 * The argument is tried first as a product type id, then as a root macro name. A product
	 * referenced in the build preferences wins over the highest discovered version. The returned
	 * path keeps platform separators.
	 */
	private String getProductRoot(String arg) throws IOException {
		if(arg == null)
			 return STR__EMPTY;
		
		IProductType productType = ProductDiscoveryManager.INSTANCE.getProductType(arg);
		
		if(productType == null){
			// make an extra pass to look for the root macro names
			for(IProductType type : ProductDiscoveryManager.INSTANCE.getProductTypes()){
				if(type.getRootMacroName().equals(arg)){
					productType = type;
					break;
				}
			}
			// if still not found
			if(productType == null)
				return STR__EMPTY;
		}
	
		// Preference entries whose product is not resolved are skipped.
		Iterator<ProductReference> i = BuildPreferences.INSTANCE.getProducts().iterator();
		while(i.hasNext()){
				
				ProductReference ref = i.next();
				IProduct product = ref.getProduct();
				
				if(product == null)
					continue;
				
				if(productType.equals(product.getType()))
					return product.getLocation().toFile().getCanonicalPath();
		}
		
		//Otherwise, get the product reference of the product in the host with the greatest version number
		IProduct product = ProductDiscoveryManager.INSTANCE.getProduct(productType, ProductDiscoveryManager.INSTANCE.getHighestAvailableVersion(productType));

		if(product != null)
			return product.getLocation().toFile().getCanonicalPath();
		return STR__EMPTY;
	}
	
	/**
	 * Path separators are not pattern characters here. That lets one wildcard name span several
	 * directory levels.
	 */
	private boolean isWild(String fileName){
		if(fileName.matches(".*[\\*\\[\\]<>\\?].*")) //$NON-NLS-1$
	     return true;
		return false;
	} 
	
	/**
	 * This routine recursively expands the path elements starting at index
	 * npathDirLen and returns an ArrayList of all paths matching the given
	 * glob pattern; the list is empty if no matching files are found.
	 * Wildcarded elements are matched against the directory entries of each
	 * root, other elements are appended to each root.
	 */
	// path should be: <directory list>/<pathname>
	private ArrayList<String> wfind(ArrayList<String> roots, int npathDirLen, String[] path)  {

		// Recursion stops when every element is consumed or no root is left. An empty list means
		// no match.
		if ((npathDirLen < path.length) && (roots.size() != 0)) {
			String wenpe = path[npathDirLen];
			ArrayList<String> matches;
			String elem, fullPathName;

			if (isWild(wenpe)) {
				matches = new ArrayList<String>();
				ListIterator<String> e = roots.listIterator();
				while (e.hasNext()) {
					// Only elements before the last one must match directories. The last element
					// may match any entry.
					boolean isDir = npathDirLen < path.length - 1;
					matches.addAll(wls(e.next(), wenpe, isDir));
				}
				roots = matches;
			}
			else {
				// prepend wenpe to each element of "roots"            
				ListIterator<String> e = roots.listIterator();
				while (e.hasNext()) {
					elem = e.next();
					// An empty root takes the element alone. For example, root "" with "C:" gives
					// "C:". Root "" with an empty first element, as in "/usr/x*", gives the
					// separator, so absolute patterns start at the file system root.
					fullPathName = 
								(!elem.isEmpty() || wenpe.isEmpty() ? 	elem + File.separator + wenpe : 
													wenpe);
									
					e.set(fullPathName);
				}
			}
			// Extract the next sub-directory path from the path array.

			return wfind (roots, npathDirLen + 1, path);
		}
		else
			return roots;
	}
 
	/**
	 * Returns the first (in sorted order) canonical path below root that
	 * matches the "wildcarded" pattern, or an empty string if none matches.
	 */     
	private String wildcard(String root, String patternString) {
		// Both '/' and '\' separate elements on every platform.
		String elems[] = patternString.split("[/\\\\]"); //$NON-NLS-1$
		
		ArrayList<String> start = new ArrayList<String>();
		
		start.add(root);
		
		start = wfind(start, 0, elems);
		
		String result[] = start.toArray(new String[0]);
		
		// simplify and canonicalize each member of the result
		try {
			for(int i = 0; i < result.length; i++){
				result[i] = new File(result[i]).getCanonicalPath();
			}
		} catch (IOException e) {}
		
		// Sorting makes the result independent of directory listing order: the lexicographically
		// smallest match is returned.
		Arrays.sort(result);
		
		return (result.length == 0) ? STR__EMPTY : result[0];
	}
 
	/**
	 * This routine converts a wildcard pattern (i.e. one that uses the '*' '?' and
	 * '[...]' notation) into a regular expression.
	 * The '[!...]' notation is mapped to UNIX RE '[^...]' notation.
	 * The '<a,b>' alternation notation is mapped to a non-capturing group.
	 */
	private String wild2regex(String pattern) {
	
		StringBuilder regexBuffer = new StringBuilder();
		int setCount = 0;
		int altCount = 0;
		int len = pattern.length();
		

		for (int i=0; i<len; i++) {
			char c = pattern.charAt(i);

			switch (c) {
				// '*' appends '.' and then falls through to append itself, giving ".*". For
				// example, "*.h" becomes ".*\.h".
				case '*':
					regexBuffer.append('.');
					break;
				case '?':
					regexBuffer.append('.');
					continue;
				case '.':
				case '+':
				case '$':
				case '|':
				case '(':
				case ')':
					regexBuffer.append('\\');
					break;
				case '[':
					if (setCount > 0)
						regexBuffer.append('\\'); // Unescaped inner '[' chars are illegal in RE syntax; escape.
					setCount++;
					break;
				case ']':
					if (setCount > 0) {
						if ((len > (i+1)) && (pattern.charAt(i+1) == ']')) // An escaped ']' is written by repeating it
							regexBuffer.append('\\');
						else
							setCount = 0;
					}
					break;
				case '!':
					// '!' becomes '^' only when it directly follows the opening '[' of a set.
					c = ((setCount == 1) && ('[' == pattern.charAt(i-1))) ? '^' : '!'; 
					regexBuffer.append(c);
					continue;
				case '-':
					break; // Leave dash as is.
				case '\\':
					regexBuffer.append(c);
					// A trailing backslash is doubled so the regex never ends in a lone escape.
					if (++i < len)
						regexBuffer.append(pattern.charAt(i));
					else
						regexBuffer.append(c);
					continue;
				case '^':
					if ( setCount == 0)
						regexBuffer.append('\\');
					break;
				case ',':
					// Inside <...>, ',' separates alternatives. For example, "<a,b>.c" becomes
					// "(?:a|b)\.c".
					regexBuffer.append(altCount > 0 ? '|' : c);
					continue;
				case '<':
					regexBuffer.append("(?:");
					altCount++;
					continue;
				case '>':
					if (altCount > 0) {
						altCount--;
						regexBuffer.append(")");
						continue;
					}
					// A '>' with no open '<' is copied literally.
					break; 				
			}
			regexBuffer.append(c);
		}

		return regexBuffer.toString();
	}

	private ArrayList<String> wls(
				String pathdir, 
				final String wenpe, 
				final boolean isDir
				){
		
		final String regex = wild2regex(wenpe);

		final String regexString = regex;

		FilenameFilter filter = new FilenameFilter() {
			
			@Override
			public boolean accept(File dir, String name)
			{
				boolean response;
				
				try {
					// String.matches requires the whole name to match. An invalid pattern throws,
					// which is caught below and matches nothing.
					response = name.matches(regexString);
					
					if(!response)
						return false;
					
					if(!isDir)
						return true;
					
					response = (new File(dir + File.separator + name)).isDirectory();
					
					return response;
				}
				catch (Exception e) {
					System.out.println("MacroResolver: warning: file pattern '"  //$NON-NLS-1$
						+ wenpe
						+ "' is an invalid wildcard expression.  No file name will be matched."); //$NON-NLS-1$
					return false;
				}
			}
		};
		
		File file = new File(pathdir);
		
		ArrayList<String> list = new ArrayList<String>();
		
		// File.list returns null when pathdir is not a readable directory; the result is then an
		// empty list.
		String array[] = file.list(filter);

		if (array != null) { 
			for(int i = 0; i < array.length; i++)
				list.add(pathdir + File.separator + array[i]);
			
			return list;
		}
		
		return list;
	}
}
