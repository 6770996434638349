/*
 * Supplies the sysconfig discovery participant and manifest reader delegate, creating each on
 * first request and caching it in a field so later calls on the same factory return the same
 * instance.
 */
package com.ti.ccs.project.products;

import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.products.reader.ProductManifestReader;

public class SysConfigDelegateFactory extends IProjectCoreDelegateFactory.Impl
{
	/**
	 * Null until getProductDiscoveryParticipant first runs.
	 */
	private ProductDiscoveryManager.IParticipant productDiscoveryParticipant;
	/**
	 * Null until getProductManifestReaderDelegate first runs.
	 */
	private ProductManifestReader.IDelegate productManifestReaderDelegate;

	@Override
	public ProductDiscoveryManager.IParticipant getProductDiscoveryParticipant()
	{
		if( this.productDiscoveryParticipant == null )
			this.productDiscoveryParticipant = new SysConfigProductDiscoveryParticipant();
		return this.productDiscoveryParticipant;
	}

	@Override
	public ProductManifestReader.IDelegate getProductManifestReaderDelegate()
	{
		if( this.productManifestReaderDelegate == null )
			this.productManifestReaderDelegate = new SysConfigProductManifestReaderDelegate();
		return this.productManifestReaderDelegate;
	}
}
