package com.ti.ccs.project.products.reader;

import com.ti.ccs.project.IProjectCoreDelegateFactory;
import com.ti.ccs.project.ProjectCorePlugin;

import java.io.File;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Reads the manifest that declares the product(s) installed in a folder.
 */
public class ProductManifestReader
{
	public static final ProductManifestReader INSTANCE = new ProductManifestReader();

	private static final String PRODUCT_DESCRIPTOR_FILE = "package.tirex.json"; //$NON-NLS-1$

	/** Sub-folders of a product folder where the product descriptor file may be found instead. */
	public static final List<IPath> PRODUCT_DESCRIPTOR_FILE_ALT_SUBDIRS =
		Collections.unmodifiableList(Arrays.<IPath>asList(new Path(".metadata/.tirex"))); //$NON-NLS-1$

	/**
	 * Reads manifests of products that are not declared by a product descriptor file.
	 */
	public interface IDelegate
	{
		/**
		 * @return the manifest of the product(s) in the folder, or <code>null</code> if the folder
		 *         declares none that this delegate knows of
		 */
		ProductManifest getManifest(File manifestFolder);

		public static class Impl implements IDelegate
		{
			@Override
			public ProductManifest getManifest(File manifestFolder)
			{
				return null;
			}
		}
	}

	public static class ProductManifest
	{
		private final List<ProductDescriptor> products;

		public ProductManifest(ProductDescriptor product)
		{
			this.products = Collections.singletonList(product);
		}

		public Collection<ProductDescriptor> getProducts()
		{
			return products;
		}
	}

	private ProductManifestReader()
	{
	}

	/**
	 * Reads the manifest of the specified folder: first through the delegates contributed by the
	 * delegate factories, then from the folder's product descriptor file.
	 * 
	 * @return the manifest, or <code>null</code> if the folder declares no product
	 */
	public ProductManifest readManifest(File dir)
	{
		for (IProjectCoreDelegateFactory factory : ProjectCorePlugin.getDefault().getDelegateFactories())
		{
			IDelegate delegate = factory.getProductManifestReaderDelegate();
			if (delegate != null)
			{
				ProductManifest manifest = delegate.getManifest(dir);
				if (manifest != null)
				{
					return manifest;
				}
			}
		}

		File descriptorFile = findDescriptorFile(dir);
		if (descriptorFile == null)
		{
			return null;
		}
		try
		{
			ProductDescriptor descriptor = ProductDescriptor_JSON.createFrom(descriptorFile);
			return (descriptor != null) ? new ProductManifest(descriptor) : null;
		}
		catch (Exception x)
		{
			ProjectCorePlugin.log(x);
			return null;
		}
	}

	/**
	 * @return whether the specified folder declares a product
	 */
	public boolean isDeclaredProduct(File dir)
	{
		return readManifest(dir) != null;
	}

	private static File findDescriptorFile(File dir)
	{
		File descriptorFile = new File(dir, PRODUCT_DESCRIPTOR_FILE);
		for (IPath altSubdir : PRODUCT_DESCRIPTOR_FILE_ALT_SUBDIRS)
		{
			if (descriptorFile.isFile())
			{
				break;
			}
			descriptorFile = new File(new File(dir, altSubdir.toOSString()), PRODUCT_DESCRIPTOR_FILE);
		}
		return descriptorFile.isFile() ? descriptorFile : null;
	}
}
