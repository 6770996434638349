package com.ti.ccs.project.products;

import com.ti.ccs.core.BaseCCSTracing;
import com.ti.ccs.core.CCStudioCorePlugin;
import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.core.PathManager;
import com.ti.ccs.core.XTIPath;
import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCorePreferences;
import com.ti.ccs.project.ProjectCoreTracing;
import com.ti.ccs.project.ProjectCoreUtils;
import com.ti.ccs.project.Version;
import com.ti.ccs.project.products.reader.ProductDescriptor;
import com.ti.ccs.project.products.reader.ProductManifestReader;
import com.ti.ccs.project.tools.CodegenToolDiscoveryManager;
import com.ti.ccs.project.variables.ProductPathVariableResolver;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Manages discovery of products.
 */
@SuppressWarnings("synthetic-access")
public final class ProductDiscoveryManager extends ADiscoveryManager
{
    public static final ProductDiscoveryManager INSTANCE = new ProductDiscoveryManager();

    public interface IParticipant
    {
        /**
         * Allows for custom post-processing of the supplied declared product
         * descriptor prior to initializing the descriptor's corresponding
         * {@link IProduct} instance.
         * 
         * @param productDescriptor
         *            the product descriptor to post-process
         * 
         * @see {@link #initializeDeclaredProduct(IProduct.Impl, ProductDescriptor)}
         */
        public void postProcessDeclaredProductDescriptor(ProductDescriptor productDescriptor);

        /**
         * Allows for custom population of the supplied declared product, based
         * on the descriptor of the product. This method is called once for
         * every registered participant.
         * 
         * @param product
         *            the product to populate
         * @param productDescriptor
         *            the product descriptor of the product to populate
         * 
         * @see {@link #postProcessDeclaredProductDescriptor(ProductDescriptor)}
         */
        public void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor productDescriptor);

        /**
         * This is a no-op base, so a participant can override only the callback it needs.
         */
        public static class Impl implements IParticipant
        {
            @Override
            public void postProcessDeclaredProductDescriptor(ProductDescriptor productDescriptor)
            {
            }

            @Override
            public void initializeDeclaredProduct(IProduct.Impl product, ProductDescriptor productDescriptor)
            {
            }
        }
    }


    private final Set<IParticipant> participants = new LinkedHashSet<>();

    /**
     * A {@link ProductDescriptor} index of discovered products.
     * <p>
     * The index is encoded as:<br>
     * <code>&lt;id&gt; &rarr; &lt;version&gt; &rarr; &lt;product descriptor&gt;</code>
     * <p>
     * This product index is not to be directly accessed.
     */
    private final Map<String, Map<Version, ProductDescriptor>> discoveredProductDescriptorIndex =
        new HashMap<>();

    /**
     * A product type index of discovered products.
     * <p>
     * This product type index is not to be directly accessed.
     */
    private final Map<String, IProductType> declaredProductTypeIndex = new HashMap<>();

    /**
     * A product index of discovered products.
     * <p>
     * This product index is not to be directly accessed.
     */
    private final Map<IProductType, Set<IProduct>> declaredProductIndex =
        new HashMap<>();

    private final Set<File> transientProductDiscoverySearchPath =
        new LinkedHashSet<>();

    /**
     * The cache of previously discovered product descriptors.
     */
    private ProductDescriptorCache productDescriptorCache;


    /**
     * isInitializing blocks re-entry from the same thread. Discovery calls getProductType(), which
     * calls initialize() again, and the synchronized lock is reentrant, so only this flag stops a
     * nested discovery.
     */
    private boolean isInitializing, isInitialized;


    private ProductDiscoveryManager()
    {
        // This runs once, when INSTANCE is created at class initialization, so participants are
        // fixed from then on. The LinkedHashSet keeps factory order and drops duplicates, and
        // factories returning null are skipped.
        for (IProjectCoreDelegateFactory delegate : ProjectCorePlugin.getDefault().getDelegateFactories())
        {
            IParticipant participant = delegate.getProductDiscoveryParticipant();

            if (participant != null)
            {
                participants.add(participant);
            }
        }
    }


    public synchronized void initialize()
    {
        if (isInitializing || isInitialized)
        {
            return;
        }
        else
        {
            isInitializing = true;
        }

        try
        {
            discoverDeclaredProducts(ProjectCorePreferences.isAutodiscoveryEnabled(), null);
        }
        finally
        {
            isInitializing = false;
            // This is set in the finally block, so a discovery that throws still counts as
            // initialized, and later index lookups do not retry it.
            isInitialized = true;
        }
    }

    /**
     * Returns a map of <code>&lt;matching product index&gt; &rarr;
     * &lt;order list of descriptors&gt;</code> for all available products that
     * match the specified ID prefix. The ordered list of descriptors is sorted
     * in descending (i.e., highest first) version order. The matching product
     * index corresponds to the ID index of the product that matched the ID
     * prefix.
     * 
     * @param idPrefix
     *            the ID prefix to use for pattern matching
     * 
     * @return the matched ordered product descriptor list or an empty map if
     *         there are no matches
     */
    public Map<String /*matching product index*/, Map<Version, ProductDescriptor>> findDiscoveredProductDescriptors(String idPrefix)
    {
        Map<String, Map<Version, ProductDescriptor>> descriptorMap =
            new LinkedHashMap<>();

        for (Map.Entry<String, Map<Version, ProductDescriptor>> e : getDiscoveredProductDescriptorIndex().entrySet())
        {
            if (e.getKey().startsWith(idPrefix))
            {
                List<Version> versions_sorted = new LinkedList<>(e.getValue().keySet());
                // Sorting by Version's natural order and then reversing gives highest-first order.
                // The LinkedHashMap below keeps that order.
                Collections.sort(versions_sorted);
                Collections.reverse(versions_sorted);

                Map<Version, ProductDescriptor> descriptors_sorted = new LinkedHashMap<>();

                for (Version version: versions_sorted)
                {
                    descriptors_sorted.put(version, e.getValue().get(version));
                }

                // The key is the product ID with the prefix removed. For example, prefix "com.x."
                // and ID "com.x.foo" give "foo", and an empty prefix matches every ID unchanged.
                descriptorMap.put(e.getKey().substring(idPrefix.length()), descriptors_sorted);
            }
        }

        return descriptorMap;
    }

    /**
     * Machine sorts the result using the ordering defined by
     * {@link IProductType#COMPARATOR}.
     * 
     * @return the set of product types
     */
    public Set<IProductType> getProductTypes()
    {
        List<IProductType> types = new LinkedList<>(getDeclaredProductTypeIndex().values());
        Collections.sort(types, IProductType.COMPARATOR);
        return new LinkedHashSet<>(types);
    }

    /**
     * May return <code>null</code>.
     */
    public IProductType getProductType(String id)
    {
        return getDeclaredProductTypeIndex().get(id);
    }

    /**
     * Resolves against the ID of the supplied type. If the ID resolves to
     * anything other than <code>null</code>, the resolved type is returned;
     * otherwise, the supplied type is returned.
     * 
     * @param type
     *            the type to resolve
     * 
     * @return the resolved type, or the specified type if no resolution could
     *         be made
     */
    public IProductType resolveProductType(IProductType type)
    {
        IProductType resolvedType = getProductType(type.getId());
        if (resolvedType != null)
        {
            return resolvedType;
        }
        else
        {
            return type;
        }
    }

    /**
     * Resolves the supplied product type ID.
     * 
     * @param typeId
     *            the ID to resolve
     * 
     * @return the resolved type ID, or the specified type ID if no resolution
     *         could be made
     */
    public String resolveProductTypeId(String typeId)
    {
        IProductType resolvedType = getProductType(typeId);
        if (resolvedType != null)
        {
            return resolvedType.getId();
        }
        else
        {
            return typeId;
        }
    }

    public Set<Version> getProductVersions(IProductType type)
    {
        Set<Version> versions = new LinkedHashSet<>();
        for (IProduct product: getProducts(type))
        {
            // Versions follow the getProducts() order, and duplicates collapse into one entry.
            versions.add(product.getVersion());
        }
        return versions;
    }

    /**
     * <p>
     * Machine sorts the result using the ordering defined by
     * {@link IProduct#COMPARATOR}.
     * <p>
     * It's fine to pass in a product type that needs to be normalized. If this
     * is the case, the normalized type is resolved internally.
     * 
     * @param type
     *            the product type for which to retrieve the supported products
     * 
     * @return the list of available products for the specified product type, or
     *         an empty set if no products could be found for the specified type
     */
    public Set<IProduct> getProducts(IProductType type)
    {
        List<IProduct> products = new LinkedList<>();

        /*
         * Collect all products of the initially supplied product type
         */
        Set<IProduct> declaredProducts = getDeclaredProductIndex().get(type);
        // This second lookup goes through the ID, so a type object that is not itself a key,
        // including one carrying a legacy ID, still finds the product set of the current type.
        if (declaredProducts == null && type != null)
        {
            declaredProducts = getDeclaredProductIndex().get(getProductType(type.getId()));
        }
        if (declaredProducts != null)
        {
            products.addAll(declaredProducts);
        }

        Collections.sort(products, IProduct.COMPARATOR);

        return new LinkedHashSet<>(products);
    }

    /**
     * <p>
     * Finds the product corresponding to the specified product type and product
     * version. If a product match cannot be found where the matched product has
     * the exact version as the supplied product version, then only the nearest
     * newer and the nearest older product are considered, newer first:
     * <ol>
     * <li>a product whose version is equivalent to the specified version,
     * strictly compared first, then loosely</li>
     * <li>failing that, a product whose version is compatible with the
     * specified version</li>
     * <li>failing that, the nearest newer product, if any.</li>
     * </ol>
     * <p>
     * It's fine to pass in a product type that needs to be normalized. If this
     * is the case, the normalized type is resolved internally.
     * 
     * @param type
     *            the product type for which to retrieve the supported product
     * @param version
     *            the version for which to retrieve the supported product
     * 
     * @return the available product for the specified product type and product
     *         version, or <code>null</code> if no products could be found for
     *         the specified type and version
     */
    public IProduct getProduct(IProductType type, Version version)
    {
        if (type == null || version == null)
            return null;

        List<IProduct> products = new LinkedList<>();

        /*
         * Collect all products of the initially supplied product type
         */
        Set<IProduct> declaredProducts = getDeclaredProductIndex().get(type);
        if (declaredProducts == null && type != null)
        {
            declaredProducts = getDeclaredProductIndex().get(getProductType(type.getId()));
        }
        if (declaredProducts != null)
        {
            products.addAll(declaredProducts);
        }

        if (products.isEmpty())
            return null;

        Collections.sort(products,  IProduct.COMPARATOR);

        /*
         * If micro is -1, compare equivalent versions first.
         */
        if (version.micro == -1)
        {
            for (IProduct product: products)
            {
                if (product.getVersion().isEquivalentTo(version, false))
                {
                    return product;
                }
            }
        }

        /*
         * Search for an exact match
         */
        for (IProduct product: products)
        {
            if (product.getVersion().equals(version))
            {
                return product;
            }
        }

        IProduct newerProduct = null, olderProduct = null, highestVersionedProduct = null;

        // The scan relies on IProduct.COMPARATOR putting higher versions first. newerProduct ends
        // as the nearest version not older than the request, and olderProduct as the nearest older
        // one. For example, with 5.0, 4.2, 3.1 and a request of 4.0, newerProduct is 4.2 and
        // olderProduct is 3.1.
        for (IProduct product: products)
        {
            if (product.getVersion().isOlderThan(version))
            {
                olderProduct = product;
                break;
            }
            else
            {
                newerProduct = product;
            }
        }

        // From here on only the two neighbours found above are considered, newer first. Products
        // further away, such as 5.0 in the example, can no longer match.
        products = new LinkedList<>();

        if (newerProduct != null)
        {
            products.add(newerProduct);
        }

        if (olderProduct != null)
        {
            products.add(olderProduct);
        }

        /*
         * Search for a product that is, at least, equivalent to the specified
         * version. Start with the newer product versions.
         */
        for (IProduct product: products)
        {
            if (product.getVersion().isEquivalentTo(version, true))
            {
                return product;
            }
        }

        for (IProduct product: products)
        {
            if (product.getVersion().isEquivalentTo(version, false))
            {
                return product;
            }
        }

        /*
         * Search for a product that is compatible to the specified version.
         * Start with the newer product versions.
         */
        for (IProduct product: products)
        {
            if (product.getVersion().isCompatibleWith(version))
            {
                return product;
            }
        }

        /*
         * Returns the highest, yet newer, version, if available.
         */
        if (!products.isEmpty())
        {
            // The first candidate is the newer neighbour when one exists. If only an older
            // neighbour is left, the check below fails and null is returned.
            highestVersionedProduct = products.iterator().next();
            if (!highestVersionedProduct.getVersion().isOlderThan(version))
            {
                return highestVersionedProduct;
            }
        }

        return null;
    }

    /**
     * <p>
     * Determines the product version for the specified product type and product
     * version, using the same matching policy as
     * {@link #getProduct(IProductType, Version)}.
     * <p>
     * It's fine to pass in a product type that needs to be normalized. If this
     * is the case, the normalized type is resolved internally.
     * 
     * @param type
     *            the product type for which to retrieve the supported product
     *            version
     * @param productVersion
     *            the version for which to retrieve the supported product
     *            version
     * 
     * @return the version of the matched product, or <code>null</code> if no
     *         products could be found for the specified type and version
     */
    public Version findSupportedProductVersion(IProductType type, Version productVersion)
    {
        IProduct product = getProduct(type, productVersion);
        if(product != null)
        {
            return product.getVersion();
        }
        return null;
    }

    /**
     * <p>
     * Returns the "best" {@link IProduct} for the specified
     * {@link IProductType}. If the specified product type does not resolve, this method returns <code>null</code>.
     * <p>
     * The best product for a product type is determined by the following product selection policy:
     * <ol>
     * <li>Of the products that are located within CCS IDE installation
     * directory, pick the product with the highest version.</li>
     * <li>Of the remaining products pick the product with the highest version.</li>
     * </ol>
     * <p>
     * If more than one "best version" can be found, there is no guarantee as to which version is chosen.
     * 
     * @param productType
     *            the product type for which the best product is to be retrieved
     * 
     * @return the highest version for the specified product type.
     */
    public IProduct getHighestVersionedPreferredProduct(IProductType productType)
    {
        if (productType == null)
        {
            return null;
        }

        List<IProduct> products = new LinkedList<>();

        Set<IProduct> declaredProducts = getDeclaredProductIndex().get(productType);
        if (declaredProducts == null && productType != null)
        {
            declaredProducts = getDeclaredProductIndex().get(getProductType(productType.getId()));
        }
        if (declaredProducts != null)
        {
            products.addAll(declaredProducts);
        }

        if (products.isEmpty())
        {
            return null;
        }

        Collections.sort(products, IProduct.COMPARATOR);

        IPath ideInstallLocation = getIDEInstallLocation();
        for (IProduct product: products)
        {
            // Products are tried highest first, so the first one under the IDE installation
            // location is the highest such version. Otherwise the overall highest is returned.
            if (ideInstallLocation.isPrefixOf(product.getLocation()))
            {
                return product;
            }
        }

        if (!products.isEmpty())
        {
            return products.iterator().next();
        }

        return null;
    }

    /**
     * Determines the owner product of the supplied location, if any. The owner
     * product is determined in the following manner:
     * <ul>
     * <li>A product owns a location if the location is a descendent of the
     * product's installation location.</li>
     * <li>Failing the above, a product owns a location if the location is a
     * descendent of any of the product's tool locations.</li>
     * </ul>
     * 
     * @param location
     *            the location for which the owner product is to be discovered
     * 
     * @return the owner product of the specified location, or <code>null</code>
     *         if no such product can be found
     */
    public IProduct findOwnerProduct(IPath location)
    {
        for (IProductType productType: getProductTypes())
        {
            for (IProduct product: getProducts(productType))
            {
                // The first match wins, in type and product sort order. For each product, its
                // install location is checked before its tool locations.
                if (product.getLocation().isPrefixOf(location))
                {
                    return product;
                }

                for (IPath toolLocation: product.getToolLocations())
                {
                    if (toolLocation.isPrefixOf(location))
                    {
                        return product;
                    }
                }
            }
        }

        return null;
    }

    public IProduct registerOwnerProduct(IPath location)
    {
        IProduct ownerProduct = findOwnerProduct(location);

        if (ownerProduct != null)
        {
            return ownerProduct;
        }
        else
        {
            /*
             * No owner was found: install the location and all of its
             * ancestors, then search again.
             */
            try
            {
                Set<IPath> searchPath = new LinkedHashSet<>();

                // Every ancestor of the location is added, down to one segment; the zero-segment
                // root is excluded. For example, /opt/ti/x/y gives /opt/ti/x/y, /opt/ti/x, /opt/ti
                // and /opt, so a manifest at any of those levels can be installed.
                for (IPath path = location; path.segmentCount() > 0; path = path.removeLastSegments(1))
                    searchPath.add(path);

                install(searchPath, null);
            }
            catch (CoreException x)
            {
                ProjectCorePlugin.log(x);
            }

            // If installing found no owning product, this second search returns null.
            return findOwnerProduct(location);
        }
    }

    /**
     * Returns the highest version, as determined by {@link #getProducts(IProductType)},
     * of the products located within the IDE installation location; failing that,
     * the highest available version.
     * 
     * @param type
     *            the product type for which the highest version is returned.
     * 
     * @return the highest version for the specified product type.
     */
    public Version getHighestPreferredVersion(IProductType type)
    {
        Version version = getHighestAvailableVersion(type, true /*limitToCCSDeliveredToolsOnly */);
        // The other overload returns the Version.ZERO constant itself when nothing qualifies, so
        // this identity check detects that result. The search then widens to products outside the
        // IDE installation location.
        if (version != null && version != Version.ZERO)
            return version;

        return getHighestAvailableVersion(type, false /*limitToCCSDeliveredToolsOnly */);
    }

    /**
     * Returns the highest version, as determined by {@link #getProducts(IProductType)}.
     * 
     * @param type
     *            the product type for which the highest version is returned.
     * 
     * @return the highest version for the specified product type.
     */
    public Version getHighestAvailableVersion(IProductType type)
    {
        return getHighestAvailableVersion(type, false /*limitToCCSDeliveredToolsOnly */);
    }

    /**
     * Returns the highest version, as determined by {@link #getProducts(IProductType)}.
     * 
     * @param type
     *            the product type for which the highest version is returned.
     * @param limitToCCSDeliveredToolsOnly
     *            if <code>true</code> limit to products located within the IDE installation location.
     * 
     * @return the highest version for the specified product type, or {@link Version#ZERO} if none.
     */
    public Version getHighestAvailableVersion(IProductType type, boolean limitToCCSDeliveredToolsOnly)
    {
        IPath ideInstallLocation = getIDEInstallLocation();
        for (IProduct product: getProducts(type))
        {
            /*
             * If limited, consider only products inside the IDE installation location.
             */
            if (limitToCCSDeliveredToolsOnly && !ideInstallLocation.isPrefixOf(product.getLocation()))
                continue;

            // This takes the first product in getProducts() order, which relies on
            // IProduct.COMPARATOR putting the highest version first.
            return product.getVersion();
        }

        return Version.ZERO;
    }

    /**
     * Provides support for products whose locations are not to be recorded by the workspace. The search path is not recorded persistently; instead the specified locations are used for non-persistent product discovery.
     * @return the set of locations that is additionally searched for the purpose of discovering products; never <code>null</code>.
     */
    public Set<File> getTransientProductDiscoverySearchPath()
    {
        // The live set is returned, so changes made through it also affect later discovery.
        return transientProductDiscoverySearchPath;
    }

    /**
     * Provides support for products whose locations are not to be recorded by the workspace. The search path is not recorded persistently; instead the specified locations are used for non-persistent product discovery.
     * @param searchPath the set of locations to be made available. Specify <code>null</code> to remove all entries.
     * 
     * @see {@link #getProductDiscoverySearchPath(boolean)}
     */
    public void setTransientProductDiscoverySearchPath(Set<File> searchPath)
    {
        // The set is copied into the held set, and null just clears it. The change takes effect on
        // the next discovery, not immediately.
        transientProductDiscoverySearchPath.clear();

        if (searchPath != null)
        {
            transientProductDiscoverySearchPath.addAll(searchPath);
        }
    }

    /**
     * Returns the search path to be used during product discovery. This
     * includes all active locations in the discovery path, plus any search path
     * set via {@link #setTransientProductDiscoverySearchPath(Set)}, omitting
     * any location that's been marked as inactive by the user.
     * 
     * @return the product discovery search path
     * 
     * @see {@link #getProductDiscoverySearchPath(boolean)}
     * @see {@link #getProductDiscoveryPath()}
     * @see {@link #getTransientProductDiscoverySearchPath()}
     */
    public Set<File> getProductDiscoverySearchPath()
    {
        Set<File> productDiscoverySearchPath = null;

        // This precondition requires productDescriptorCache to be non-null, which
        // discoverDeclaredProducts ensures before calling. A cache just loaded from disk is not
        // stale; a purged or newly created one is.
        if (!productDescriptorCache.isStale())
        {
            if (CCStudioIDE.inCloudMode())
            {
                /*
                 * If we are starting in Cloud-mode _and_ the cache is not stale,
                 * we get all products from the cache. No scan needed.
                 */
                productDiscoverySearchPath = productDescriptorCache.getRegisteredProductDirectories();
            }
            else
            {
                /*
                 * If we are _not_ starting in Cloud-mode _and_ the cache is not
                 * stale, we combine the cached product directories with the
                 * discovery search path.
                 */
                productDiscoverySearchPath = new LinkedHashSet<>();
                productDiscoverySearchPath.addAll(productDescriptorCache.getRegisteredProductDirectories());
                productDiscoverySearchPath.addAll(getProductDiscoverySearchPath(true));
            }
        }
        else
        {
            /*
             * If the cache is stale, we scan, regardless of whether or not are
             * running in Cloud-mode.
             */
            productDiscoverySearchPath = getProductDiscoverySearchPath(true);
        }

        return productDiscoverySearchPath;
    }

    /**
     * Returns the search path to be used during product discovery. This
     * includes all locations in the discovery path, plus any search path set
     * via {@link #setTransientProductDiscoverySearchPath(Set)}, optionally
     * omitting any location that's been marked as inactive by the user.
     * 
     * @param omitInactiveLocations
     *            if <code>true</code>, the locations that have been marked by the user as 'inactive' are omitted
     * 
     * @return the product discovery search path
     * 
     * @see {@link #getTransientProductDiscoverySearchPath()}
     */
    public Set<File> getProductDiscoverySearchPath(boolean omitInactiveLocations)
    {
        Set<File> searchPath = toSearchPath(getProductDiscoveryPath(omitInactiveLocations));
        // Transient entries come after the persistent discovery path entries; duplicates are
        // dropped.
        searchPath.addAll(getTransientProductDiscoverySearchPath());
        return searchPath;
    }

    /**
     * Returns the search path to be used during product discovery. This includes all locations in the discovery path,
     * omitting any location that's been marked as inactive by the user.
     * 
     * @return the product discovery search path
     * 
     * @see {@link #getProductDiscoveryPath(boolean)}
     * @see {@link #getProductDiscoverySearchPath()}
     * @see {@link #getTransientProductDiscoverySearchPath()}
     */
    public Set<IPath> getProductDiscoveryPath()
    {
        return getProductDiscoveryPath(true /*omitInactiveLocations*/);
    }

    /**
     * Returns the search path to be used during product discovery. This includes all locations in the discovery path,
     * optionally omitting any location that's been marked as inactive by the user.
     * 
     * @param omitInactiveLocations
     *            if <code>true</code>, the locations that have been marked by the user as 'inactive' are omitted
     * 
     * @return the product discovery search path
     * 
     * @see {@link #getProductDiscoveryPath()}
     * @see {@link #getProductDiscoverySearchPath()}
     * @see {@link #getTransientProductDiscoverySearchPath()}
     */
    public Set<IPath> getProductDiscoveryPath(boolean omitInactiveLocations)
    {
        Set<IPath> productDiscoveryPath = new LinkedHashSet<>();
        Set<IPath> productDiscoveryPath_raw = new LinkedHashSet<>();

        /*
         * Create the active-only path.
         */
        for (PathEntry pathEntry: getDiscoveryPath())
        {
            productDiscoveryPath.add(pathEntry.path);
            productDiscoveryPath_raw.add(pathEntry.path);
        }

        if (omitInactiveLocations)
        {
            /*
             * Create the list of effectively inactive locations.
             */
            Set<IPath> inactiveLocations = new HashSet<>();
            for (PathEntry inactivePathEntry: getInactiveDiscoveryPathEntries())
            {
                inactiveLocations.add(inactivePathEntry.path);
            }

            Set<IPath> productDiscoveryPath_filtered = new LinkedHashSet<>();

            /*
             * Create the effectively active-only path.
             */
            enclosingLoop:
            for (IPath location: productDiscoveryPath)
            {
                /*
                 * If the location itself is inactive, we skip it.
                 */
                if (inactiveLocations.contains(location))
                    continue enclosingLoop;

                /*
                 * If we are enclosed by an inactive location, we skip it; but
                 * only if there isn't an active sub-location.
                 * 
                 */
                IPath deepestInactivePrefix = null;
                for (IPath inactiveLocation: inactiveLocations)
                {
                    // Of all inactive entries enclosing the location, the one with the most
                    // segments is kept.
                    if (inactiveLocation.isPrefixOf(location))
                    {
                        if (deepestInactivePrefix == null)
                        {
                            deepestInactivePrefix = inactiveLocation;
                        }
                        else
                        {
                            if (deepestInactivePrefix.segmentCount() < inactiveLocation.segmentCount())
                            {
                                deepestInactivePrefix = inactiveLocation;
                            }
                        }
                    }
                }

                if (deepestInactivePrefix != null)
                {
                    /*
                     * If there is no active sub-location, we skip it.
                     */
                    boolean skipLocation = true;
                    for (IPath discoveryLocation: productDiscoveryPath_raw)
                    {
                        if (discoveryLocation.isPrefixOf(location))
                        {
                            if (discoveryLocation.segmentCount() > deepestInactivePrefix.segmentCount())
                            {
                                skipLocation = false;
                                break;
                            }
                        }
                    }
                    if (skipLocation)
                        continue enclosingLoop;
                }

                productDiscoveryPath_filtered.add(location);
            }

            productDiscoveryPath = productDiscoveryPath_filtered;
        }

        return productDiscoveryPath;
    }

    @Override
    public void purgeCache()
    {
        // The new cache is empty and stale, so the next discovery scans the full discovery path
        // instead of reusing cached directories.
        productDescriptorCache = new ProductDescriptorCache();

        super.purgeCache();
    }

    public final synchronized void refresh()
    {
        refresh(null /*monitor*/);
    }

    /**
     * @return the utilities folder of the IDE and the user's <code>ti</code> folder
     */
    @Override
    public Collection<IPath> getOutOfBoxDiscoveryPath()
    {
        return Arrays.asList(PathManager.INSTANCE.getUtilsDir(), Path.fromOSString(System.getProperty("user.home")).append("ti")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public void refresh(IProgressMonitor monitor)
    {
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        // One unit goes to product discovery and one to codegen tool discovery. Products are
        // refreshed first.
        monitor.beginTask("", 2); //$NON-NLS-1$
        try
        {
            /*
             * Refresh product declarations. For now, this will purge the
             * cache.
             */
            discoverDeclaredProducts(new SubProgressMonitor(monitor, 1));

            /*
             * Refresh code generation tool discovery (i.e., discover all codegen tools).
             */
            CodegenToolDiscoveryManager.INSTANCE.refresh(new SubProgressMonitor(monitor, 1));
        }
        finally
        {
            monitor.done();
        }
    }


    /**
     * Returns the map of discovered products, keyed by product ID and then by
     * version.
     * 
     * @return the discovered product descriptor index.
     */
    private Map<String, Map<Version, ProductDescriptor>> getDiscoveredProductDescriptorIndex()
    {
        // Every index access triggers lazy discovery on first use. The returned maps are live and
        // are rebuilt in place on refresh.
        initialize();
        return discoveredProductDescriptorIndex;
    }

    private Map<String, IProductType> getDeclaredProductTypeIndex()
    {
        initialize();
        return declaredProductTypeIndex;
    }

    private Map<IProductType, Set<IProduct>> getDeclaredProductIndex()
    {
        initialize();
        return declaredProductIndex;
    }

    /**
     * Discovers all the installed (i.e., declared) products as recorded in the
     * product manifests that comprise the registered design tool locations.
     */
    private synchronized void discoverDeclaredProducts(IProgressMonitor monitor)
    {
        discoverDeclaredProducts(true /*purgeCache*/, monitor);
    }

    /**
     * Discovers all the installed (i.e., declared) products as recorded in the
     * product manifests that comprise the registered design tool locations.
     */
    private synchronized void discoverDeclaredProducts(boolean purgeCache, IProgressMonitor monitor)
    {
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        // Purging swaps in an empty, stale cache, which makes getProductDiscoverySearchPath()
        // return the full discovery path. Without a purge, the cache is loaded from disk only if
        // none is held yet.
        if (purgeCache)
            purgeCache();

        if (productDescriptorCache == null)
        {
            productDescriptorCache = ProductDescriptorCache.load();
        }

        Set<File> productDiscoverySearchPath = getProductDiscoverySearchPath();

        monitor.beginTask("", productDiscoverySearchPath.size()); //$NON-NLS-1$

        long start = System.currentTimeMillis();

        try
        {
            Set<ProductDescriptor> discoveredProductDescriptors =
                new LinkedHashSet<>();

            /*
             * (Re-)discover declared products.
             */
            discoveredProductDescriptorIndex.clear();
            for (File dir: productDiscoverySearchPath)
            {
                try
                {
                    if (dir.exists())
                    {
                        /*
                         * Use the cached descriptor if there is one; otherwise
                         * read the manifest and cache its products.
                         */
                        ProductDescriptor productDescriptor =
                            productDescriptorCache.getProductDescriptor(dir);

                        // On a cache miss, a manifest may declare several products. Each is cached
                        // under its own location rather than under dir, so only a search-path
                        // entry equal to that location will hit the cache later.
                        if (productDescriptor == null)
                        {
                            ProductManifestReader.ProductManifest manifest =
                                ProductManifestReader.INSTANCE.readManifest(dir);

                            if (manifest != null)
                            {
                                for (ProductDescriptor pd: manifest.getProducts())
                                {
                                    for (IParticipant participant: participants)
                                    {
                                        participant.postProcessDeclaredProductDescriptor(pd);
                                    }

                                    processDiscoveredDeclaredProduct(pd, discoveredProductDescriptors);

                                    // Participants run before registration, so the cached
                                    // descriptor is already post-processed. A later cache hit
                                    // skips postProcessDeclaredProductDescriptor.
                                    productDescriptorCache.register(pd.location.toFile(), pd);
                                }
                            }
                        }
                        else
                        {
                            processDiscoveredDeclaredProduct(productDescriptor, discoveredProductDescriptors);
                        }
                    }
                    else
                    {
                        // A directory that no longer exists is dropped from the cache, which marks
                        // the cache stale so the next store() rewrites it.
                        productDescriptorCache.unregister(dir);
                    }
                }
                catch (Exception x)
                {
                    ProjectCorePlugin.log(x);
                }

                monitor.worked(1);
            }

            /*
             * Refresh product indices.
             */
            declaredProductTypeIndex.clear();
            declaredProductIndex.clear();
            for (ProductDescriptor pd: discoveredProductDescriptors)
            {
                // Secondary descriptors stay in the discovered descriptor index but get no product
                // type or product.
                if (pd.isSecondary())
                {
                    continue;
                }

                ProductType productType =
                    new ProductType(pd.id, pd.name, pd.getRootMacroName());
                productType.setDeprecatedRootMacroNames(pd.getDeprecatedRootMacroNames());
                productType.setContributingProductVersion(pd.version);
                productType.setLegacyIds(pd.getLegacyIds());

                // This runs inside discovery, so initialize() returns at once through the
                // isInitializing or isInitialized flag. The lookup therefore sees the partly built
                // type index. A match by ID also hits legacy IDs that an earlier descriptor in
                // this loop mapped to its type.
                IProductType indexedProductType = getProductType(productType.getId());
                // A type is replaced only when no type is indexed yet or this descriptor's
                // contributing version is newer. An equal or older contributing version leaves the
                // indexed type in place and just adds the product to it.
                if (indexedProductType == null || indexedProductType.getContributingProductVersion().isOlderThan(productType.getContributingProductVersion()))
                {
                    /*
                     * Product type for this product has not yet been recorded or
                     * a newer version exists. In both cases we consider this product
                     * type as the 'current' product type and add a product to its
                     * list of current products.
                     */
                    indexedProductType = productType;

                    // This pulls the product set stored under an equal type key, so products
                    // already filed under the older definition of this type carry over to the
                    // replacement.
                    Set<IProduct> indexedProducts = declaredProductIndex.remove(indexedProductType);

                    if (indexedProducts == null)
                        indexedProducts = new HashSet<>();

                    declaredProductTypeIndex.put(indexedProductType.getId(), indexedProductType);

                    // Products filed under each legacy ID's type are merged in, and the legacy ID
                    // is remapped to the current type. After that, lookups by an old ID resolve to
                    // the same product set.
                    for (String legacyId: indexedProductType.getLegacyIds())
                    {
                        Set<IProduct> legacyProducts = declaredProductIndex.remove(getProductType(legacyId));

                        if (legacyProducts != null)
                        {
                            indexedProducts.addAll(legacyProducts);
                        }

                        declaredProductTypeIndex.put(legacyId, indexedProductType);
                    }

                    declaredProductIndex.put(indexedProductType, indexedProducts);
                }

                Set<IProduct> indexedProducts = declaredProductIndex.get(indexedProductType);
                if (indexedProducts == null)
                {
                    declaredProductIndex.put(indexedProductType, indexedProducts = new HashSet<>());
                }

                // The product is built with this descriptor's own type object, not
                // indexedProductType. The set it is added to may be keyed by a type from a
                // different descriptor of the same ID.
                Product product = new Product(productType, pd.version, pd.location);
                product.toolLocations = pd.getToolLocations();
                product.resourceLocations = pd.getResourceLocations();
                product.sourceLookupPath = pd.getSourceLookupPath();
                product.rovSearchPath = pd.getRovSearchPath();
                product.compilerSymbols = pd.getCompilerSymbols();
                product.compilerIncludePath = pd.getCompilerIncludePath();
                product.linkerLibraries = pd.getLinkerLibraries();
                product.linkerLibraryPath = pd.getLinkerLibraryPath();
                product.sysConfigManifest = pd.getSysConfigManifest();
                product.dependencies = pd.getDependencies();
                product.executableActions = pd.getExecutableActions();
                product.migrationSpecs = pd.getMigrationSpecs();
                product.helpTocFiles = pd.getHelpTocFiles();
                product.docsLocations = pd.getDocsLocations();
                product.properties = pd.getProperties();
                product.validationStatus = pd.getValidationStatus();
                product.setExportLocations(pd.getExportLocations());
                product.setDeprecatedExportLocations(pd.getDeprecatedExportLocations());

                // Participants run after all descriptor fields are copied, so they can read or
                // override any of them.
                for (IParticipant participant: participants)
                {
                    participant.initializeDeclaredProduct(product, pd);
                }

                indexedProducts.add(product);
            }
        }
        finally
        {
            long totalDiscoveryTime = (System.currentTimeMillis() - start);

            // The cache is stored even when discovery fails part way. store() writes nothing
            // unless something changed since the last store or load.
            productDescriptorCache.store(MessageFormat.format("Total tool discovery time: {0} ms", totalDiscoveryTime)); //$NON-NLS-1$

            if (ProjectCoreTracing.TRACE__PRODUCT_DISCOVERY)
            {
                BaseCCSTracing.trace(getClass(), "done searching for products: {0}", new Object[] {totalDiscoveryTime}); //$NON-NLS-1$
            }

            // Listeners are notified only after the indices are rebuilt and the cache is stored,
            // and this happens on failure too.
            notifyListeners_itemsRefreshed();

            monitor.done();
        }
    }

    private void processDiscoveredDeclaredProduct(ProductDescriptor productDescriptor,
        Set<ProductDescriptor> out_discoveredProductDescriptors)
    {
        out_discoveredProductDescriptors.add(productDescriptor);

        Map<Version, ProductDescriptor> productDescriptors =
            discoveredProductDescriptorIndex.get(productDescriptor.id);
        if (productDescriptors == null)
        {
            discoveredProductDescriptorIndex.put(productDescriptor.id,
                productDescriptors = new HashMap<>());
        }
        // A second descriptor with the same ID and version replaces the first in this index. Both
        // still remain in the output set and each yields a product.
        productDescriptors.put(productDescriptor.version, productDescriptor);

        if (ProjectCoreTracing.TRACE__PRODUCT_DISCOVERY)
        {
            BaseCCSTracing.trace(getClass(), "product found [{0} v{1} - {2}]", new Object[] { //$NON-NLS-1$
                productDescriptor.id,
                productDescriptor.version,
                productDescriptor.location
            });
        }
    }

    public Set<ProductDescriptor> getAllDiscoveredProductDescriptors()
    {
        Set<ProductDescriptor> discoveredProductDescriptors = new HashSet<>();

        for (Map<Version, ProductDescriptor> descriptorMap: getDiscoveredProductDescriptorIndex().values())
        {
            for (ProductDescriptor descriptor: descriptorMap.values())
            {
                discoveredProductDescriptors.add(descriptor);
            }
        }

        // The result includes secondary descriptors and every version of each ID.
        return ProductDescriptor.sort(discoveredProductDescriptors);
    }

    /**
     * Reads the product manifest found at the specified location and adds the
     * locations of its declared products to the discovery path.
     * @param location the location to install
     * @param monitor the progress monitor to report progress on
     * @throws CoreException if the installation fails.
     */
    public void install(IPath location, IProgressMonitor monitor)
        throws CoreException
    {
        install(Collections.singleton(location), monitor);
    }

    /**
     * Reads the product manifests found at the specified locations and adds the
     * locations of their declared products to the discovery path.
     * @param locations the locations to install
     * @param monitor the progress monitor to report progress on
     * @throws CoreException if the installation fails
     */
    public void install(Set<IPath> locations, IProgressMonitor monitor)
        throws CoreException
    {
        if (monitor == null)
        {
            monitor = new NullProgressMonitor();
        }

        Set<IPath> declaredProductLocations = new LinkedHashSet<>();
        for (IPath location: locations)
        {
            ProductManifestReader.ProductManifest pm =
                ProductManifestReader.INSTANCE.readManifest(location.toFile());
            if (pm != null)
            {
                for (ProductDescriptor pd: pm.getProducts())
                {
                    declaredProductLocations.add(pd.location);
                }
            }
        }

        // The manifests are all read before progress starts. Only the declared product locations
        // are reported as work; done() completes the rest.
        monitor.beginTask("", declaredProductLocations.size() + participants.size()); //$NON-NLS-1$

        try
        {
            // When no manifest declares a product, the discovery path is left unchanged.
            if (!declaredProductLocations.isEmpty())
            {
                addToDiscoveryPath(declaredProductLocations,
                    new SubProgressMonitor(monitor, declaredProductLocations.size()));
            }
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * <p>
     * Attempts to discover the product directories that reside in the
     * {@code "products"} directory of the specified {@link IProduct}. Each
     * directory named {@code <name>_<version>} or {@code <name>-<version>} is
     * mapped, by its canonicalized macro name, to its location; for several
     * directories of the same name, the one sorting highest by name is taken.
     * 
     * @param product
     *            the product from which to discover the product directories
     * 
     * @return the map of macro names to discovered product directories; this
     *         map is never {@code null}
     */
    public static Map<String, IPath> discoverProductExportLocations(IProduct product)
    {
        Map<String, IPath> exportLocations = new LinkedHashMap<>();

        IPath productsDirPath = product.getLocation().append("products"); //$NON-NLS-1$

        if (productsDirPath.toFile().isDirectory())
        {
            /*
             * Collect all the sub-directory candidates, and build an index from their ware
             * name to the list of corresponding candidates.
             */
            Map<String /*ware name*/, List<File> /*matching wares*/> wareIndex =
                new LinkedHashMap<>();
            // Group 1 takes letters, digits, hyphens and underscores not followed by a digit, up
            // to the first separator that is followed by a digit. For example,
            // "simplelink_sdk_4_20" gives "simplelink_sdk" and "foo-bar-2.1" gives "foo-bar".
            // Names without such a suffix are ignored.
            Pattern pattern =
                Pattern.compile("((?:(?:[a-zA-Z0-9\\-])|(?:_(?!\\d)))*)[_\\-]\\d.*"); //$NON-NLS-1$
            for (File subdir: productsDirPath.toFile().listFiles())
            {
                if (subdir.isDirectory())
                {
                    Matcher matcher = pattern.matcher(subdir.getName());
                    if (matcher.matches())
                    {
                        String wareName = matcher.group(1);
                        List<File> wareDirs = wareIndex.get(wareName);
                        if (wareDirs == null)
                        {
                            wareIndex.put(wareName, wareDirs = new LinkedList<>());
                        }

                        wareDirs.add(subdir);
                    }
                }
            }

            if (!wareIndex.isEmpty())
            {
                /*
                 * For multiple ware directory matches, resolve to the highest version.
                 */
                for (Map.Entry<String, List<File>> e: wareIndex.entrySet())
                {
                    String wareName = e.getKey();
                    List<File> wareDirs = e.getValue();

                    /*
                     * Sort by name, descending; with consistently named ware
                     * folders this puts the highest version first.
                     */
                    Collections.sort(wareDirs, new Comparator<File>()
                    {
                        @Override
                        public int compare(File o1, File o2)
                        {
                            // The comparison is by characters, so "x_2_9_0" sorts above "x_2_10_0"
                            // and is chosen.
                            return o2.getName().compareTo(o1.getName());
                        }
                    });

                    // Two ware names that canonicalize to the same macro name share one key, and
                    // the later entry overwrites the earlier one.
                    String wareMacroName = ProductPathVariableResolver.canonicalizeVariableName(wareName, product, true);

                    File wareDir = wareDirs.get(0);
                    exportLocations.put(wareMacroName, productsDirPath.append(wareDir.getName()));
                }
            }
        }

        return exportLocations;
    }

    /**
     * <p>
     * Converts the specified path into a portable path representation by
     * replacing the owner product's location with an appropriate macro
     * reference:
     * <ul>
     * <li>relative paths are first made relative to the product's location</li>
     * <li>if the path is a descendant of one of the product's export
     * locations, the macro name of that export location is prefixed to the
     * portable path</li>
     * <li>otherwise, if the path is a descendant of the product root, the
     * product's root macro name is prefixed to the portable path</li>
     * <li>the path is returned as-is otherwise</li>
     * </ul>
     * 
     * @param path
     *            the path to convert
     * @param product
     *            the owner product
     * 
     * @return the <em>portable</em> path of the specified path
     */
    public static IPath toPortablePath(IPath path, IProduct product)
    {
        // A null path is returned as null; product is not consulted.
        if (path == null)
        {
            return path;
        }

        // A relative path such as "lib/a.lib" becomes <product location>/lib/a.lib. It then always
        // lies under the product and gets a macro prefix.
        if (!path.isAbsolute())
        {
            /*
             * Transform relative paths to be relative to the product's location.
             */
            path = product.getLocation().append(path);
        }

        if (product.getLocation().isPrefixOf(path))
        {
            /*
             * See if we can find a named export location of the specified product
             * that matches the path's specification.
             */
            for (Map.Entry<String, IPath> e: product.getExportLocations().entrySet())
            {
                if (e.getValue().isPrefixOf(path))
                {
                    return XTIPath.fromOSString(ProjectCoreUtils.createMacroRef(e.getKey())).append(path.makeRelativeTo(e.getValue()));
                }
            }

            return XTIPath.fromOSString(ProjectCoreUtils.createMacroRef(product.getType().getRootMacroName())).append(path.makeRelativeTo(product.getLocation()));
        }
        else
        {
            return path;
        }
    }


    private static class Product extends IProduct.Impl
    {
        public Product(IProductType type, Version version, IPath location)
        {
            super(type, version, location);
        }
    }

    private static class ProductType extends IProductType.Impl
    {
        public ProductType(String id, String name, String rootMacroName)
        {
            super(id, name, rootMacroName);
        }
    }

    private static class ProductDescriptorCache implements Serializable
    {
        private static final long serialVersionUID = 1L;

        private static final String CACHE_FILE_NAME = "productDescriptor.cache"; //$NON-NLS-1$

        private final Map<File, ProductDescriptor> index =
            new LinkedHashMap<>();

        /**
         * Java serialization does not run field initializers, so a cache read back by load() has
         * this flag false and reports itself as not stale, while a freshly constructed cache
         * starts as stale. This difference decides whether discovery trusts the cached directories
         * or scans the full path.
         */
        private transient boolean toBePersisted = true;


        @SuppressWarnings("resource")
        public static synchronized ProductDescriptorCache load()
        {
            ProductDescriptorCache instance = null;

            File cacheFile = findCacheFile_forReading();
            // In clean or initialize mode, the cache file is never read, and discovery starts from
            // a new, stale cache.
            if ((cacheFile != null && !CCStudioCorePlugin.inCleanMode()) && !CCStudioCorePlugin.inInitializeMode())
            {
                ObjectInputStream inputStream = null;
                try
                {
                    inputStream =
                        new ObjectInputStream(new BufferedInputStream(new FileInputStream(cacheFile)));
                    instance = (ProductDescriptorCache) inputStream.readObject();

                    // An empty cache read from disk is treated like no cache, so a new stale cache
                    // forces a full scan.
                    if (instance.index.isEmpty())
                        instance = null;
                }
                catch (InvalidClassException icx)
                {
                    /*
                     * The cached class layout is incompatible; simply ignore
                     * the cache and proceed.
                     */
                    instance = null;
                }
                catch (Exception x)
                {
                    /*
                     * If we get here, we may have a partially valid cache.
                     * Let's be safe and consider the cache to be non-existent.
                     */
                    instance = null;
                    ProjectCorePlugin.log(x);
                }
                finally
                {
                    if (inputStream != null)
                    {
                        try
                        {
                            inputStream.close();
                        }
                        catch (IOException x)
                        {
                            // ignore
                        }
                    }
                }
            }

            /*
             * Must be initialized regardless of whether or not we could load
             * the cache.
             */
            if (instance == null)
                instance = new ProductDescriptorCache();

            return instance;
        }

        public synchronized void store(String logEntry)
        {
            if (!toBePersisted)
                return;

            File cacheFile = getCacheFile_forWriting();
            if (cacheFile == null)
                return;

            ObjectOutputStream outputStream = null;
            PrintWriter logWriter = null;
            try
            {
                outputStream =
                    new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(cacheFile)));
                outputStream.writeObject(this);

                // The flag is cleared only after the object is written. A failed write leaves the
                // cache stale, so the next discovery rescans and retries.
                toBePersisted = false;

                if (logEntry != null)
                {
                    // The log file is overwritten on each store and lists every cached directory
                    // with its version.
                    logWriter =
                        new PrintWriter(new BufferedOutputStream(new FileOutputStream(getCacheLogFile_forWriting())));

                    logWriter.println(logEntry);
                    logWriter.println();
                    logWriter.println(MessageFormat.format("Discovered a total of {0} products:", index.size())); //$NON-NLS-1$

                    for (Map.Entry<File, ProductDescriptor> e: index.entrySet())
                    {
                        logWriter.println(MessageFormat.format("\t{0} : {1}", e.getKey(), e.getValue().version)); //$NON-NLS-1$
                    }
                }
            }
            catch (Exception x)
            {
                ProjectCorePlugin.log(x);
            }
            finally
            {
                if (outputStream != null)
                {
                    try
                    {
                        outputStream.close();
                    }
                    catch (IOException x)
                    {
                        // ignore
                    }
                }

                if (logWriter != null)
                {
                    logWriter.close();
                }
            }
        }

        public boolean isStale()
        {
            return toBePersisted;
        }

        public void register(File productDirectory, ProductDescriptor productDescriptor)
        {
            index.put(productDirectory, productDescriptor);

            toBePersisted = true;
        }

        public void unregister(File productDirectory)
        {
            index.remove(productDirectory);

            toBePersisted = true;
        }

        public Set<File> getRegisteredProductDirectories()
        {
            // The set returned here is a copy. Discovery may iterate this set while register() and
            // unregister() modify the index, and the copy keeps that iteration unaffected.
            return Collections.unmodifiableSet(new LinkedHashSet<>(index.keySet()));
        }

        public ProductDescriptor getProductDescriptor(File productDirectory)
        {
            return index.get(productDirectory);
        }

        private static File findCacheFile_forReading()
        {
            return CCStudioIDE.getInstance().findFile_forReading(CACHE_FILE_NAME, ProjectCorePlugin.getDefault().getBundle());
        }

        private static File getCacheFile_forWriting()
        {
            return CCStudioIDE.getInstance().getFile_forWriting(CACHE_FILE_NAME, ProjectCorePlugin.getDefault().getBundle());
        }

        private static File getCacheLogFile_forWriting()
        {
            return CCStudioIDE.getInstance().getFile_forWriting(CACHE_FILE_NAME + ".log", ProjectCorePlugin.getDefault().getBundle()); //$NON-NLS-1$
        }
    }

}
