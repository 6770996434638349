package com.ti.ccs.project.products;

import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.products.reader.ProductDescriptor;
import com.ti.ccs.project.products.reader.ProductManifestReader;

import java.io.File;
import java.util.Scanner;

/**
 * A folder counts as a sysconfig product only if it holds this OS's launcher script and a
 * readable, non-zero version in dist/version.txt.
 */
public class SysConfigProductManifestReaderDelegate extends ProductManifestReader.IDelegate.Impl
{
	@Override
	public ProductManifestReader.ProductManifest getManifest( File manifestFolder )
	{
		// try to read the version of the sysconfig tool using information
		// available in the sysconfig installation directory
		Version version = readSysConfigVersion( manifestFolder );

		// if a sysconfig version could not be determined, then return
		// null to indicate the given folder did not declare a valid
		// sysconfig product
		if( version == null ) return null;

		// Creates a descriptor for the sysconfig product at the given location
		String id = SysConfigProduct.TYPE_ID;
		String name = ProjectCoreMessages.sysConfigProduct_name;
		XTIPath location = XTIPath.fromOSString( manifestFolder.getAbsolutePath() );
		ProductDescriptor product = new ProductDescriptor( id, name, version, location, ProductDescriptor.Style.OTHER );
		product.setRootMacroName( "SYSCONFIG_TOOL_ROOT" );

		return new ProductManifestReader.ProductManifest( product );
	}

	/**
	 * Try to read the version of the sysconfig tool using information available
	 * in the tool's installation directory.
	 *
	 * @param productPath installation path of the sysconfig product
	 *
	 * @return version of the sysconfig product; {@code null} if the version
	 * 	cannot be read
	 */
	private static Version readSysConfigVersion( final File productPath )
	{
		// Only the launcher for the current OS is checked, so a Windows folder holding just the
		// .sh script is rejected.
		final File toolLauncher = new File( productPath, SysConfigProduct.getToolLauncherName() );
		if( !toolLauncher.isFile() ) return null;

		String versionString = null;
		File versionFile = new File( productPath, "dist/version.txt" );
		if( versionFile.isFile() )
		{
			Scanner s = null;
			try
			{
				s = new Scanner( versionFile );
				// Reads only the first whitespace-delimited token, so "1.2.3 build" gives "1.2.3".
				// Any read failure leaves versionString null and rejects the folder.
				versionString = s.next();
			}
			catch( Exception e )
			{
			}
			finally
			{
				if( s != null ) s.close();
			}
		}

		if( versionString != null )
		{
			Version version = Version.parse( versionString );
			// A null result or the Version.ZERO instance both count as unreadable.
			if( ( version != null ) && ( version != Version.ZERO ) )
				return version;
		}
		return null;
	}
}
