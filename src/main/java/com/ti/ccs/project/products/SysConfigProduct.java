package com.ti.ccs.project.products;

import com.ti.ccs.project.ProjectCoreUtils;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Platform;

public class SysConfigProduct extends IProduct.Adapter
{
	public static final String TYPE_ID = "sysconfig";

	/**
	 * Determines whether the given product is a sysconfig product.
	 * @return true if the given product is a sysconfig product; otherwise false
	 */
	static boolean isSysConfigProduct( IProduct product )
	{
		// The current id and any legacy id of "sysconfig" both qualify.
		if( !product.getType().getId().equals( TYPE_ID ) && !product.getType().getLegacyIds().contains( TYPE_ID ) )
			return false;
		return true;
	}

	/**
	 * Transforms the given product into a sysconfig product by replacing the
	 * externally visible object with this custom implementation
	 */
	static void adapt( IProduct product )
	{
		// Non-sysconfig products are left unchanged.
		if( isSysConfigProduct( product ) )
			product.setAdapter( new SysConfigProduct( product ) );
	}

	/**
	 * Obtains the sysconfig adapter from the given product (that has already
	 * been adapted to be a sysconfig product).
	 */
	public static SysConfigProduct getAdapter( IProduct product )
	{
		if( product != null )
		{
			// Returns null for a null product or one that was never adapted.
			IProduct.Adapter adapter = product.getAdapter();
			if( adapter instanceof SysConfigProduct )
				return (SysConfigProduct)adapter;
		}
		return null;
	}


	/**
	 * Private, so instances only come from adapt().
	 */
	private SysConfigProduct( IProduct delegate )
	{
		super( delegate );
	}



	/**
	 * Obtains the path of the tool launcher script associated with this product.
	 * @return absolute path of the product tool launcher script
	 */
	public IPath getToolLauncherPath()
	{
		// The launcher name depends on the host OS, so this path differs between Windows and other
		// systems.
		return this.getLocation().append( getToolLauncherName() );
	}

	/**
	 * Obtains the path of the tool launcher script associated with the default sysconfig product.
	 * @return absolute path of the product tool launcher script or null if no such product is available
	 */
	public static IPath getDefaultToolLauncherPath()
	{
		IPath defaultLocation = getDefaultLocation();
		if( defaultLocation == null ) return null;
		return defaultLocation.append( getToolLauncherName() );
	}

	/**
	 * Obtains the absolute root path of the default sysconfig product.
	 * @return absolute root path of the default sysconfig product or null if no such product is available
	 */
	public static IPath getDefaultLocation()
	{
		SysConfigProduct defaultProduct = getDefaultProduct();
		return defaultProduct == null ? null : defaultProduct.getLocation();
	}

	/**
	 * Obtains the default sysconfig product, which is the highest versioned preferred
	 * sysconfig product.
	 * @return default sysconfig product or null if no such product is available
	 */
	public static SysConfigProduct getDefaultProduct()
	{
		IProductType sysconfigProductType = ProductDiscoveryManager.INSTANCE.getProductType( TYPE_ID );
		if( sysconfigProductType == null ) return null;

		// The highest preferred product may be missing or unadapted; getAdapter turns both cases
		// into null.
		IProduct product = ProductDiscoveryManager.INSTANCE.getHighestVersionedPreferredProduct( sysconfigProductType );
		return getAdapter( product );
	}

	/**
	 * Given a build configuration, obtains the associated sysconfig product. If the product
	 * cannot be derived from the build configuration, then the default sysconfig product
	 * will be returned.
	 *
	 * @param configuration build configuration
	 *
	 * @return tool chain's sysconfig product, the default sysconfig product, or null if there is no
	 * 	default sysconfig product
	 */
	public static SysConfigProduct getProduct( IConfiguration configuration )
	{
		SysConfigProduct sysConfigProduct = null;
		// The configuration's own sysconfig reference is tried first; the default product is used
		// only if it gives no adapted product.
		ProductReference sysConfigProductRef = ProjectCoreUtils.getProduct( TYPE_ID, configuration );
		if( sysConfigProductRef != null )
			sysConfigProduct = SysConfigProduct.getAdapter( sysConfigProductRef.getProduct() );

		if( sysConfigProduct == null )
			sysConfigProduct = SysConfigProduct.getDefaultProduct();

		return sysConfigProduct;
	}


	// HELPERS
	static String getToolLauncherName()
	{
		String toolLauncherName = "sysconfig_cli.sh";
		// Windows uses the .bat launcher; every other OS uses the .sh script.
		if( Platform.OS_WIN32.equals( Platform.getOS() ) )
			toolLauncherName = "sysconfig_cli.bat";
		return toolLauncherName;
	}
}
