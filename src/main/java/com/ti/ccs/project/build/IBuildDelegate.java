/*
 * Declares four hooks around a project build, for validation and for before, midway and after
 * stages. Each hook receives the project and configuration, and the last three also receive a
 * build kind and console, returning an IStatus. Impl answers OK_STATUS everywhere, so subclasses
 * only override the hooks they need.
 */
package com.ti.ccs.project.build;

import org.eclipse.cdt.core.resources.IConsole;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

public interface IBuildDelegate {

	IStatus preBuildValidate(IProject project, IConfiguration configuration) throws CoreException;

	IStatus preBuildHook(IProject project, IConfiguration configuration, int kind, IConsole console) throws CoreException;

	IStatus midBuildHook(IProject project, IConfiguration configuration, int kind, IConsole console) throws CoreException;

	IStatus postBuildHook(IProject project, IConfiguration configuration, int kind, IConsole console) throws CoreException;

	/**
	 * This no-op base class returns Status.OK_STATUS from all four hooks and ignores its
	 * arguments.
	 */
	public static class Impl implements IBuildDelegate {
		@Override
		public IStatus preBuildValidate(IProject project, IConfiguration config) throws CoreException {
			return Status.OK_STATUS;
		}

		@Override
		public IStatus preBuildHook(IProject project, IConfiguration config, int kind, IConsole console) throws CoreException {
			return Status.OK_STATUS;
		}

		@Override
		public IStatus midBuildHook(IProject project, IConfiguration config, int kind, IConsole console) throws CoreException {
			return Status.OK_STATUS;
		}

		@Override
		public IStatus postBuildHook(IProject project, IConfiguration config, int kind, IConsole console) throws CoreException {
			return Status.OK_STATUS;
		}
	}
}
