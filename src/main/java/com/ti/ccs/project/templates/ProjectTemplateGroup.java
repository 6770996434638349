/*
 * Holds one template group: a fixed id and display name, plus a description, contributing bundle,
 * string properties and parent group ids that are set after construction. Parents are held only as
 * id strings, not as group objects.
 */
package com.ti.ccs.project.templates;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.osgi.framework.Bundle;

/**
 * A group of project templates, contributed by a <code>templateGroup</code> element of the
 * <code>com.ti.ccs.project.projectTemplates</code> extension point. A group may itself belong to
 * other groups.
 */
public final class ProjectTemplateGroup implements ITemplateObject
{
	private final String id;
	private final String name;
	private String description;
	private Bundle contributingBundle;
	private final Map<String, String> properties = new HashMap<String, String>();
	/**
	 * Keeps insertion order and drops duplicates, so adding an id twice leaves one entry at its
	 * first position.
	 */
	private final Set<String> parentGroups = new LinkedHashSet<String>();

	public ProjectTemplateGroup(String id, String name)
	{
		this.id = id;
		// A null name falls back to the id, so getName is null only when the id is.
		this.name = (name != null) ? name : id;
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
	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}

	@Override
	public Bundle getContributingBundle()
	{
		return contributingBundle;
	}

	public void setContributingBundle(Bundle bundle)
	{
		this.contributingBundle = bundle;
	}

	@Override
	public String getProperty(String name)
	{
		return properties.get(name);
	}

	public void setProperty(String name, String value)
	{
		properties.put(name, value);
	}

	@Override
	public Set<String> getParentGroups()
	{
		// The live set is returned, so a caller's changes to it change this group's parents.
		return parentGroups;
	}

	public void addToGroup(String groupId)
	{
		parentGroups.add(groupId);
	}
}
