/*
 * Identifies a product by type id and version, parsed from "id:version" strings or JSON objects,
 * and resolves it on demand through ProductDiscoveryManager into a product, type, effective
 * version and messages. A built-in inherited sentinel skips discovery wherever its id is checked.
 * Equality, hashing and ordering use the resolved type id, the stored version and the inherited
 * flag.
 */
package com.ti.ccs.project.products;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.Version;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProductReference implements Serializable, Comparable<ProductReference>
{
	private static final long serialVersionUID = 1L;

	/**
	 * Splits at the first colon only, so "sysconfig:1.2.3" gives id "sysconfig" and version text
	 * "1.2.3"; "sysconfig" alone keeps the whole text as id with version ZERO.
	 */
	public static ProductReference fromString( String string )
	{
		if( ( string == null ) || ( string.isEmpty() ) ) return null;

		String[] idAndVersion = string.split(":", 2);
		if( idAndVersion.length == 0 ) return null;

		String id = idAndVersion[0];
		Version version = ( idAndVersion.length == 2 ) ? Version.parse( idAndVersion[1] ) : null;
		if( version == null ) version = Version.ZERO; // Invalid or version-less product versions are treated as the lowest possible version.
		return new ProductReference( id, version );
	}

	/**
	 * A missing "id" raises JSONException, which becomes a null result; a missing or unparsable
	 * "version" becomes ZERO.
	 */
	public static ProductReference fromJson( JSONObject jso )
	{
		if( jso == null ) return null;
		try
		{
			String typeId = jso.getString("id");
			Version version = Version.parse( jso.optString( "version", null ) );
			if( version == null ) version = Version.ZERO; // Invalid or version-less product versions are treated as the lowest possible version.
			return new ProductReference( typeId, version );
		}
		catch( JSONException jsx )
		{
			return null;
		}
	}

	/**
	 * Returns an insertion-ordered set, so iteration follows compareTo order; the given set is
	 * left unchanged.
	 */
	public static Set<ProductReference> sort( Set<ProductReference> productRefs )
	{
		List<ProductReference> list = new LinkedList<>( productRefs );
		Collections.sort( list );
		return new LinkedHashSet<>( list );
	}

	public final String typeId;

	public final Version version;

	public ProductReference( String typeId, Version version )
	{
		this.typeId = typeId;
		this.version = version;
	}

	public ProductReference( IProduct product )
	{
		this.typeId = product.getType().getId();
		this.version = product.getVersion();
	}

	/**
	 * Part of equals, hashCode and compareTo, so set it before adding the reference to a hashed or
	 * sorted collection; it cannot be cleared.
	 */
	private boolean isInherited;

	public void setIsInherited()
	{
		this.isInherited = true;
	}

	public boolean isInherited()
	{
		return this.isInherited;
	}

	@Override
	public String toString()
	{
		return this.typeId + ':' + this.version.toString() + ( this.isInherited ? " [inherited]" : "" ) ;
	}

	public String toDisplayString()
	{
		return toDisplayString( true );
	}

	/**
	 * With resolution on, the version of the product actually discovered is shown, which may
	 * differ from the stored one.
	 */
	public String toDisplayString( boolean resolveEffectiveVersion )
	{
		return NLS.bind( ProjectCoreMessages.productReference_displayString,
				getProductTypeDisplayName(),
				resolveEffectiveVersion ? getResolvedVersion() : this.version );
	}

	@Override
	public int hashCode()
	{
		// Uses the resolved id so that references whose ids the discovery manager maps to one id,
		// and which equals therefore matches, also hash alike.
		return this.getResolvedTypeId().hashCode() ^ this.version.hashCode() ^ Boolean.valueOf( this.isInherited ).hashCode();
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( obj == null ) return false;
		if( !( obj instanceof ProductReference ) ) return false;
		ProductReference other = (ProductReference)obj;
		if( this.getResolvedTypeId().equals( other.getResolvedTypeId() ) &&
				this.version.equals( other.version ) &&
				( this.isInherited == other.isInherited ) )
			return true;
		return false;
	}

	@Override
	public int compareTo( ProductReference other )
	{
		// Resolved type id ascending, then version descending, then inherited before plain; for
		// example a:2.0 sorts before a:1.0, which sorts before b:3.0.
		int result = this.getResolvedTypeId().compareTo( other.getResolvedTypeId() );
		if( result == 0 ) result = other.version.compareTo( this.version );
		if( result == 0 ) result = this.isInherited ? -1 : other.isInherited ? 1 : 0;
		return result;
	}

	/**
	 * Sentinel id tested by each lookup below before ProductDiscoveryManager is asked.
	 */
	private static final String TYPE_ID__INHERITED = "${INHERITED}";

	private static final IProductType TYPE__INHERITED = new IProductType.Impl(
			TYPE_ID__INHERITED, ProjectCoreMessages.productReference_inherited, null ) {};

	private static final IProduct PRODUCT__INHERITED = new IProduct.Impl(
			TYPE__INHERITED, Version.ZERO, Path.EMPTY )
	{
		@Override
		public String getCompilerIncludePathMacroName() {
			return "INHERITED_INCLUDE_PATH";
		}

		@Override
		public String getLinkerLibraryPathMacroName() {
			return "INHERITED_LIBRARY_PATH";
		}

		@Override
		public String getLinkerLibrariesMacroName() {
			return "INHERITED_LIBRARIES";
		}

		@Override
		public String getCompilerSymbolsMacroName() {
			return "INHERITED_SYMBOLS";
		}

		@Override
		public String getSysConfigManifestMacroName() {
			return "INHERITED_SYSCONFIG_MANIFESTS";
		}
	};

	public static final ProductReference INHERITED = new ProductReference( PRODUCT__INHERITED );


	/**
	 * Null when the type is unknown; otherwise the discovery manager picks the product for this
	 * type and version.
	 */
	public IProduct getProduct()
	{
		if( this.typeId.equals( TYPE_ID__INHERITED ) )
			return PRODUCT__INHERITED;

		IProductType productType = this.getType();
		if( productType == null ) return null;

		return ProductDiscoveryManager.INSTANCE.getProduct( productType, this.version );
	}

	public IProductType getType()
	{
		if( this.typeId.equals( TYPE_ID__INHERITED ) )
			return TYPE__INHERITED;

		return ProductDiscoveryManager.INSTANCE.getProductType( this.typeId );
	}

	public String getResolvedTypeId()
	{
		if( this.typeId.equals( TYPE_ID__INHERITED ) )
			return TYPE_ID__INHERITED;

		return ProductDiscoveryManager.INSTANCE.resolveProductTypeId( this.typeId );
	}

	public Version getResolvedVersion()
	{
		IProduct product = this.getProduct();
		// Falls back to the stored version when no product is found.
		return ( product == null ) ? this.version : product.getVersion();
	}

	public String getProductTypeDisplayName()
	{
		IProductType productType = this.getType();
		return ( productType == null ) ? this.typeId : productType.getName();
	}


	public String getError()
	{
		if( this.typeId.equals( TYPE_ID__INHERITED ) )
			return null;

		IProductType productType = this.getType();
		// An unknown type is reported with the raw id, as no type name exists; a known type
		// without a matching product uses the type name.
		if( productType == null ) return NLS.bind( ProjectCoreMessages.productReference_msg_noCompatibleProduct, this.typeId, this.version );

		IProduct product = this.getProduct();
		if( product == null ) return NLS.bind( ProjectCoreMessages.productReference_msg_noCompatibleProduct, productType.getName(), this.version );

		return product.getError();
	}

	public String getWarning()
	{
		if( this.typeId.equals( TYPE_ID__INHERITED ) )
			return null;

		IProduct product = this.getProduct();
		if( product == null ) return null;

		// Versions that differ but are equivalent pass here and are reported by getInfo instead.
		if( !product.getVersion().isEquivalentTo( this.version ) )
			return NLS.bind( ProjectCoreMessages.productReference_msg_noEquivalentProduct, new Object[]{ this.getType().getName(), this.version, product.getVersion() } );

		return product.getWarning();
	}

	public String getInfo()
	{
		if( this.typeId.equals( TYPE_ID__INHERITED ) )
			return null;

		IProduct product = this.getProduct();
		if( product == null ) return null;

		// Reports any exact mismatch, including ones getWarning accepted as equivalent.
		if( !product.getVersion().equals( this.version ) )
			return NLS.bind( ProjectCoreMessages.productReference_msg_noIdenticalProduct, new Object[]{ this.getType().getName(), this.version, product.getVersion() } );

		return null;
	}
}
