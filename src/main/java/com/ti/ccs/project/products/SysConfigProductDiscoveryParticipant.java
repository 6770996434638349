package com.ti.ccs.project.products;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.products.reader.ProductDescriptor;

/**
 * A sysconfig-specific product discovery participant.
 */
public class SysConfigProductDiscoveryParticipant extends ProductDiscoveryManager.IParticipant.Impl
{
	@Override
	public void postProcessDeclaredProductDescriptor( ProductDescriptor productDescriptor )
	{
		// set the product name and root macro name for declared sysconfig products
		if( "sysconfig".equals( productDescriptor.id ) )
		{
			// Only the exact id is renamed here. The root macro matches the one set by the
			// manifest reader delegate, so both discovery routes expose SYSCONFIG_TOOL_ROOT.
			productDescriptor.name = ProjectCoreMessages.sysConfigProduct_name;
			productDescriptor.setRootMacroName( "SYSCONFIG_TOOL_ROOT" );
		}
	}


	@Override
	public void initializeDeclaredProduct( IProduct.Impl product, ProductDescriptor productDescriptor )
	{
		// attach the sysconfig adapter to sysconfig products
		if( !SysConfigProduct.isSysConfigProduct( product ) ) return;

		// getAdapter and getDefaultProduct return non-null only for products adapted here.
		SysConfigProduct.adapt( product );
	}
}
