/*
 * Merges build preference data from every delegate factory that supplies a contributor. The
 * singleton collects the non-null contributors once, in factory order, when the class is
 * initialized. Each getter builds a fresh insertion-ordered set from the contributors' sets: null
 * results are skipped, duplicates collapse, and order follows the contributors.
 */
package com.ti.ccs.project.build;

import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.products.ProductReference;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.core.runtime.IPath;

public final class BuildPreferences
{

	public interface IContributor
	{

		Set<ProductReference> getProducts();
		Set<IPath> getProductSourceLookupPath();

		/**
		 * Default contributor whose null results the aggregator treats as contributing nothing.
		 */
		class Impl implements IContributor
		{
			@Override
			public Set<ProductReference> getProducts()
			{
				return null;
			}
			@Override
			public Set<IPath> getProductSourceLookupPath()
			{
				return null;
			}
		}
	}

	/**
	 * Built at class initialization, so the contributor list reflects the delegate factories
	 * returned at that moment.
	 */
	public static final BuildPreferences INSTANCE = new BuildPreferences();

	private final Set<IContributor> contributors;

	private BuildPreferences()
	{
		contributors = new LinkedHashSet<IContributor>();
		for (IProjectCoreDelegateFactory delegate : ProjectCorePlugin.getDefault().getDelegateFactories())
		{
			IContributor contributor = delegate.getBuildPreferencesContributor();
			if (contributor != null)
			{
				contributors.add(contributor);
			}
		}
	}

	public Set<ProductReference> getProducts()
	{
		Set<ProductReference> products = new LinkedHashSet<ProductReference>();
		for (IContributor contributor : contributors)
		{
			Set<ProductReference> contributedProducts = contributor.getProducts();
			if (contributedProducts != null)
			{
				products.addAll(contributedProducts);
			}
		}
		// A new set is returned on each call; it is empty when no contributor supplies products.
		return products;
	}

	public Set<IPath> getProductSourceLookupPath()
	{
		Set<IPath> lookupPath = new LinkedHashSet<IPath>();
		for (IContributor contributor : contributors)
		{
			Set<IPath> contributedLookupPath = contributor.getProductSourceLookupPath();
			if (contributedLookupPath != null)
			{
				lookupPath.addAll(contributedLookupPath);
			}
		}
		// Same merge as getProducts: earlier contributors' paths come first, and repeated paths
		// appear once.
		return lookupPath;
	}
}
