/*
 * Declares the accessors shared by template objects: id, name, description, contributing OSGi
 * bundle, named properties and parent groups.
 */
package com.ti.ccs.project.templates;

import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * Represents a template object.
 */
public interface ITemplateObject {
	
	String getId();
	
	String getName();
	
	String getDescription();
	
	Bundle getContributingBundle();
	
	String getProperty(String name);
	
	Set<String> getParentGroups();
}
