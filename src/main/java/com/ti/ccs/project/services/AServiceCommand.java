package com.ti.ccs.project.services;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the commands that describe what a project service (see {@link AProjectService}) is to do.
 */
public abstract class AServiceCommand
{
	/** Data the command passes on to the service as it is, e.g. initializer data that overrides the data derived from the command. */
	public final Map<String, Object> data = new HashMap<String, Object>();
}
