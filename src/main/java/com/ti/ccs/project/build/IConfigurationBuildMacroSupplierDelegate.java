/*
 * Supplies build macros per configuration through named LazyResolver objects that subclasses
 * register in initializeResolvers. Lookups first obtain a shared argument from
 * getCommonResolverArgument, and a null argument yields no macros. Names without a resolver, and
 * extra macros for the full map, come from the overridable default methods.
 */
package com.ti.ccs.project.build;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.macros.IBuildMacro;

import com.ti.ccs.project.build.CCSConfigurationBuildMacroSupplier.LazyResolver;

public interface IConfigurationBuildMacroSupplierDelegate {
	IBuildMacro getMacro(String macroName, IConfiguration configuration);
	Map<String, IBuildMacro> getMacros(IConfiguration configuration);
	
	abstract class Impl implements IConfigurationBuildMacroSupplierDelegate {
		/**
		 * One resolver can be stored under several names, one entry per name.
		 */
		private final Map<String, LazyResolver> resolvers = new HashMap<String, LazyResolver>();
		
		/**
		 * initializeResolvers runs inside this constructor, before any subclass field initializers
		 * have run.
		 */
		protected Impl() {
			initializeResolvers();
		}
		
		protected abstract void initializeResolvers();
		
		@Override
		public final IBuildMacro getMacro(String macroName, IConfiguration configuration) {
			LazyResolver resolver = this.resolvers.get(macroName);
			Object additionalArg = null;
			
			// A registered name resolves only through its resolver. If the shared argument is
			// null, the result is null and defaultGetMacro is not consulted.
			if (resolver != null) {
				additionalArg = getCommonResolverArgument(configuration);
				if (additionalArg == null) {
					return null;
				} else {
					return resolver.resolve(macroName, configuration, additionalArg);
				}
			}
			
			return defaultGetMacro(macroName, configuration);
		}
		
		@Override
		public final Map<String, IBuildMacro> getMacros(IConfiguration configuration) {
			Object additionalArg = getCommonResolverArgument(configuration);
			
			// A null shared argument returns null rather than an empty map.
			if (additionalArg == null) {
				return null;
			}
			
			Map<String, IBuildMacro> macros = new HashMap<String, IBuildMacro>();
			
			for (LazyResolver resolver : this.resolvers.values()) {
				macros.putAll(resolver.resolveAll(configuration, additionalArg));
			}
			
			// Default macros are added last, so they replace resolver macros with the same name.
			Map<String, IBuildMacro> additionalMacros = defaultGetMacros(configuration);
			
			if (additionalMacros != null) {
				macros.putAll(additionalMacros);
			}
			
			return macros;
		}
		
		protected IBuildMacro defaultGetMacro(String macroName, IConfiguration configuration) {
			return null;
		}
		
		protected Map<String, IBuildMacro> defaultGetMacros(
				IConfiguration configuration) {
			return null;
		}

		/**
		 * The non-null default lets resolvers run; a subclass returning null turns off every
		 * resolver lookup.
		 */
		protected Object getCommonResolverArgument(IConfiguration configuration) {
			return new String();
		}
		
		/**
		 * Registering a name that is already present replaces the earlier resolver for it.
		 */
		protected final void registerResolver(LazyResolver resolver) {
			for (String name : resolver.names) {
				this.resolvers.put(name, resolver);
			}
		}
	}
}
