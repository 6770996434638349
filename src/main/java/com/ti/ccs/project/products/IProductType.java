package com.ti.ccs.project.products;

import com.ti.ccs.project.Version;
import com.ti.ccs.project.variables.ProductPathVariableResolver;

import java.util.Collections;
import java.util.Comparator;
import java.util.Set;

/**
 * The type of a product: what all versions of a product have in common.
 * Two product types are the same type if they have the same ID.
 */
public interface IProductType
{
	/** Orders by name, ignoring case, then by ID. */
	static final Comparator<IProductType> COMPARATOR = new Comparator<IProductType>()
	{
		@Override
		public int compare(IProductType o1, IProductType o2)
		{
			int result = o1.getName().compareToIgnoreCase(o2.getName());
			if (result == 0)
			{
				result = o1.getId().compareTo(o2.getId());
			}
			return result;
		}
	};

	String getId();

	String getName();

	/**
	 * @return the name of the macro that refers to the root of the product's installation
	 */
	String getRootMacroName();

	/**
	 * @return root macro names used by older versions of the product; never <code>null</code>
	 */
	Set<String> getDeprecatedRootMacroNames();

	/**
	 * @return IDs under which older versions of the product were declared; never <code>null</code>
	 */
	Set<String> getLegacyIds();

	/**
	 * @return the version of the product that declared this type
	 */
	Version getContributingProductVersion();

	abstract static class Impl implements IProductType
	{
		private final String id;
		private final String name;
		private final String rootMacroName;
		private Set<String> deprecatedRootMacroNames = Collections.emptySet();
		private Set<String> legacyIds = Collections.emptySet();
		private Version contributingProductVersion;

		protected Impl(String id, String name, String rootMacroName)
		{
			this.id = id;
			this.name = name;
			this.rootMacroName = (rootMacroName != null) ? rootMacroName : ProductPathVariableResolver.generateDefaultRootMacroName(id);
		}

		@Override
		public String getId()
		{
			return id;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getRootMacroName()
		{
			return rootMacroName;
		}

		@Override
		public Set<String> getDeprecatedRootMacroNames()
		{
			return deprecatedRootMacroNames;
		}

		public void setDeprecatedRootMacroNames(Set<String> names)
		{
			deprecatedRootMacroNames = (names != null) ? Collections.unmodifiableSet(names) : Collections.<String>emptySet();
		}

		@Override
		public Set<String> getLegacyIds()
		{
			return legacyIds;
		}

		public void setLegacyIds(Set<String> ids)
		{
			legacyIds = (ids != null) ? Collections.unmodifiableSet(ids) : Collections.<String>emptySet();
		}

		@Override
		public Version getContributingProductVersion()
		{
			return contributingProductVersion;
		}

		public void setContributingProductVersion(Version version)
		{
			contributingProductVersion = version;
		}

		@Override
		public int hashCode()
		{
			return id.hashCode();
		}

		@Override
		public boolean equals(Object obj)
		{
			return (obj instanceof IProductType) && id.equals(((IProductType) obj).getId());
		}
	}
}
