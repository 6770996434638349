/*
 * Runs a reference-counted logging session for each project. getInstance hands every caller the
 * same instance for a project and counts references. Each release drops one; the last runs
 * registered delegates, reports whether project.log changed, and disposes. cancel disposes at
 * once. Between those, beginTask and endTask keep a stack of task names that sets indentation.
 * Every log call funnels into logEntry, which drops duplicates per context, writes configuration
 * and tool headers when the context changes, appends to the log file and collects non-debug
 * entries into a MultiStatus.
 */
package com.ti.ccs.project.model;

import com.ti.ccs.project.ProjectCoreMessages;
import com.ti.ccs.project.ProjectCorePlugin;
import com.ti.ccs.project.ProjectCoreUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.eclipse.cdt.managedbuilder.core.IBuildObject;
import org.eclipse.cdt.managedbuilder.core.IConfiguration;
import org.eclipse.cdt.managedbuilder.core.ITool;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

/**
 * Class which represents a set of nested project change tasks.
 * <p>
 * Each nested task represents a new state managed by the client code.
 * State is annotated using arbitrary text and MUST be balanced out 
 * using a matching ending task before the change operation completes.
 * Ending tasks are matched by name with the corresponding starting task.
 * </p><p>
 * As each task starts, and before it ends, one or more issues may be 
 * reported.
 * There are several levels of ordered severity for these messages and 
 * regardless of severity they always affect the current context operation.
 * </p><p>
 * Instances of this class report all of their information, whether it be 
 * context switches or actual change messages, to the project's log file.
 * </p>
 */
public class ProjectChangeOperation 
{
    /**
     * Delegates run once, at the final release, in the order they were added; adding the same
     * delegate twice has no effect because they are kept in a set.
     */
    public interface IDelegate
    {
        public void performDeferredTasks( ProjectChangeOperation context );
    }
    
    /**
     * The constant's name is printed in each entry. DEBUG entries stay out of the status; REMARK
     * and NOTE both map to INFO severity.
     */
    public enum EntryType {
        ERROR, WARNING, REMARK, NOTE, DEBUG
    }
    
    /**
     * Resolved against the project's location on disk, both for writing and for the timestamp
     * check.
     */
    public static final String LOG_FILE_NAME = "project.log";//$NON-NLS-1$
    
    /**
     * Cache key for entries logged without a build object context.
     */
    private static final String ROOT_CONTEXT = "ROOT";//$NON-NLS-1$
    
    /**
     * The second argument is the current time's toString, so every task header and footer carries
     * a time stamp.
     */
    private static final String FMT__TASK        = "!TASK: {0} [{1}]";//$NON-NLS-1$
    private static final String FMT__END_TASK    = "!END_TASK: [{0}]";//$NON-NLS-1$
    private static final String FMT__SUBTASK     = "!SUBTASK: {0} [{1}]";//$NON-NLS-1$
    private static final String FMT__END_SUBTASK = "!END_SUBTASK: [{0}]";//$NON-NLS-1$
    /**
     * Doubled single quotes are MessageFormat's escape and print one literal quote around the
     * name.
     */
    private static final String FMT__CONFIGURATION = "!CONFIGURATION: ''{0}'' ({1})";//$NON-NLS-1$
    private static final String FMT__TOOL = "!TOOL: ''{0}'' ({1})";//$NON-NLS-1$
    private static final String FMT__ENTRY = "!{0}: {1}";//$NON-NLS-1$
    
    private static final String STR_SEPARATOR = "------------------------------------------------------------------------------------------------------------------------";//$NON-NLS-1$
    private static final String STR_NEWLINE   = "\n"; //$NON-NLS-1$
    private static final String STR_TAB       = "\t"; //$NON-NLS-1$
    
    /**
     * A project's presence in this map is what inProgress reports; entries are added by
     * getInstance and removed by dispose.
     */
    private static final Map<IProject, ProjectChangeOperation> instances = new HashMap<IProject, ProjectChangeOperation>();
    
    private final IProject project;
    /**
     * Depth of this stack is the base indent level for every line written.
     */
    private final Stack<String> currentTasks = new Stack<String>();
    /**
     * The current configuration and tool each add one indent level and decide when a context
     * header is printed.
     */
    private IConfiguration currentConfiguration;
    private ITool currentTool;
    private final Set<IDelegate> delegates = new LinkedHashSet<IDelegate>();
    /**
     * Key/value store through which callers hand arguments to delegates for their deferred work.
     */
    private final Map<String,Object> deferredTaskArguments = new HashMap<String, Object>();
    /**
     * Messages already logged, keyed by context id or ROOT_CONTEXT; a key's set is dropped when
     * its context is left.
     */
    private final Map<String, Set<String>> messageCache = new HashMap<String, Set<String>>();
    /**
     * Modification time of the log file at creation; release compares against it to tell whether
     * anything was written.
     */
    private long initialLogTimestamp;
    private PrintWriter log;
    private MultiStatus status;
    /**
     * Number of getInstance calls not yet balanced by release; dispose resets it to zero.
     */
    private int references;
    
    /**
     * Lazily creates the project's instance and always increments the count, so every call needs a
     * matching release.
     */
    public static synchronized ProjectChangeOperation getInstance( IProject project ) 
    {
        ProjectChangeOperation instance = instances.get( project );
        if ( instance == null )
        {
            instances.put( project, instance = new ProjectChangeOperation( project ) );
        }
        
        instance.references++;
        
        return instance;
    }
    
    public static synchronized boolean inProgress( IProject project )
    {
        return instances.containsKey( project );
    }
    
    /**
     * The timestamp is taken before anything is logged; it is 0 when the project or log file does
     * not exist yet.
     */
    private ProjectChangeOperation( IProject project )
    {
        this.project = project;
        this.initialLogTimestamp = this.getLogTimestamp();
    }
    
    /**
     * <p>
     * Releases the operation session.
     * </p><p>
     * When the last reference is released, the following actions
     * occur:
     * <ol>
     * <li>All registered delegates perform their deferred tasks.</li>
     * <li>ProjectStateMonitor notifies listeners that the operation has completed.</li>
     * <li>The log file is closed and the operation is disposed.</li>
     * </ol>
     * </p>
     */
    public synchronized void release()
    {
        // A disposed operation has zero references, so extra releases do nothing.
        if ( references == 0 ) return;
        
        // On the last reference the finally block fires the event and disposes even if a delegate
        // throws. If the file was absent at the start, the initial time is 0, so any log file that
        // exists now reports true.
        if ( references == 1 )
        {
            try
            {
                for ( IDelegate delegate : this.delegates )
                {
                    delegate.performDeferredTasks( this );
                }
            }
            finally
            {
                // Inform listeners whether the operation wrote to the log.
                ProjectStateMonitor.INSTANCE.fireProjectChangeOperationCompletedEvent( project, getLogTimestamp() > initialLogTimestamp );
                
                dispose();
            }
        }
        else
        {
            references--;
        }
    }
    
    /**
     * Unlike release, this disposes regardless of the count and skips both the delegates and the
     * completion event.
     */
    public synchronized void cancel()
    {
        if ( references == 0 ) return;
        
        dispose();
    }
    
    /**
     * setContext(null) clears the message cache. Removing the map entry makes the next getInstance
     * build a fresh instance with a new initial timestamp.
     */
    private synchronized void dispose()
    {
        delegates.clear();
        setContext( null );
        if ( this.log != null )
        {
            this.log.close();
            this.log = null;
        }
        status = null;
        references = 0;
        instances.remove( project );
    }
    
    public synchronized void addDelegate( IDelegate delegate )
    {
        this.delegates.add( delegate );
    }
    
    public synchronized void setDeferredTaskArgument( String key, Object args )
    {
        this.deferredTaskArguments.put( key, args );
    }
    
    public synchronized Object getDeferredTaskArgument( String key, boolean remove )
    {
        return remove ? this.deferredTaskArguments.remove( key ) : this.deferredTaskArguments.get( key );
    }
    
    /**
     * OK_STATUS is returned until the first non-debug entry creates the MultiStatus.
     */
    public IStatus getStatus()
    {
        if ( this.status == null )
        {
            return Status.OK_STATUS;
        }
        
        return this.status;
    }
    
    public void beginTask( String task ) 
    {
        beginTask( task, null );
    }
    
    /**
     * The outermost task ignores context, resets it and writes a separator header; a nested task
     * first sets the given context and then writes an indented SUBTASK line. The push comes last,
     * so the header is indented at the depth before the task.
     */
    public void beginTask( String task, IBuildObject context ) 
    {
        PrintWriter log = getLog();
        
        if ( currentTasks.size() == 0 )
        {
            // Reset state for new operation.
            setContext( null );
            
            log.println();
            log.println( STR_SEPARATOR );
            log.println(
                    MessageFormat.format( 
                            FMT__TASK, 
                            task, 
                            GregorianCalendar.getInstance().getTime().toString() ) );
            log.println();
        }
        else
        {
            setContext( context );
            
            log.println( 
                    indent() + MessageFormat.format( 
                            FMT__SUBTASK, 
                            task, 
                            GregorianCalendar.getInstance().getTime().toString() ) );
            log.println();
        }
        
        currentTasks.push( task );
    }
    
    /**
     * Pops until a name matches, discarding any unclosed inner tasks; with no match the stack is
     * emptied and nothing is written. Stack [A,B,C] with endTask("B") drops C and B, leaving [A],
     * then writes END_SUBTASK.
     */
    public void endTask( String task ) {
        
        final PrintWriter log = getLog();
        
        while ( currentTasks.size() > 0 )
        {
            String expected = currentTasks.pop();
            if ( ! task.equals( expected ) ) continue;
            
            if ( currentTasks.size() == 0 )
            {
                setContext( null );
                log.println( 
                        indent() + MessageFormat.format( FMT__END_TASK, GregorianCalendar.getInstance().getTime().toString() ) );
                log.println();
            }
            else
            {
                log.println( indent() + MessageFormat.format( FMT__END_SUBTASK, GregorianCalendar.getInstance().getTime().toString() ) );
                log.println();
            }
            
            break;
        }
    }
    
    public void logError( Throwable t )
    {
        logError( t, null );
    }

    /**
     * The full stack trace, as text, becomes the message.
     */
    public void logError( Throwable t, IBuildObject context )
    {
        logEntry( asString( t ), EntryType.ERROR, context );
    }

    public void logError( String msg )
    {
        logError( msg, null );
    }

    public void logError( String msg, IBuildObject context )
    {
        logEntry( msg, EntryType.ERROR, context );
    }

    public void logWarning( String msg )
    {
        logWarning( msg, null );
    }

    public void logWarning( String msg, IBuildObject context )
    {
        logEntry( msg, EntryType.WARNING, context );
    }

    public void logRemark( String msg )
    {
        logRemark( msg, null );
    }

    public void logRemark( String msg, IBuildObject context )
    {
        logEntry( msg, EntryType.REMARK, context );
    }
    
    public void logNote( String msg )
    {
        logNote( msg, null );
    }

    public void logNote( String msg, IBuildObject context )
    {
        logEntry( msg, EntryType.NOTE, context );
    }

    public void logDebug( String msg )
    {
        logDebug( msg, null );
    }

    public void logDebug( String msg, IBuildObject context )
    {
        logEntry( msg, EntryType.DEBUG, context );
    }

    public void logEntry( String msg, EntryType type )
    {
        logEntry( msg, type, null );
    }

    /**
     * A message already seen in the same context is skipped outright: it is neither written nor
     * added to the status. The cache is checked before setContext runs, and a context switch then
     * clears the cache of the context being left.
     */
    public void logEntry( String msg, EntryType type, IBuildObject context )
    {
        if ( cacheContains( msg, context ) ) return;
        
        setContext( context );
        doLog( MessageFormat.format( FMT__ENTRY, type, msg ) );
        
        if ( type != EntryType.DEBUG )
        {
            int severity = IStatus.INFO;
            if ( type == EntryType.WARNING )
            {
                severity = IStatus.WARNING;
            }
            else if ( type == EntryType.ERROR )
            {
                severity = IStatus.ERROR;
            }

            if ( status == null )
            {
                // Created on the first non-debug entry. Eclipse's MultiStatus takes the highest
                // severity of the children it is given.
                status = new MultiStatus( "com.ti.ccs.project", IStatus.OK, ProjectCoreMessages.reason_seeDetailsBelow, null ); //$NON-NLS-1$
            }
            status.add( ProjectCorePlugin.createStatus( severity, IStatus.OK, msg, null ) );
        }
    }
    
    /**
     * For a configuration, a header is printed only when its id differs from the current one, and
     * any current tool is always dropped. For a tool, its owning configuration's header is printed
     * first if needed, then the tool header. Null or any other object clears the whole cache and
     * both contexts, and prints nothing.
     */
    private void setContext( IBuildObject newContext )
    {
        if ( newContext instanceof IConfiguration )
        {
            IConfiguration configuration = (IConfiguration)newContext;
            // Compare by ID to avoid holding on to stale instances.
            if ( currentConfiguration == null || ! currentConfiguration.getId().equals( configuration.getId() ) )
            {
                if ( currentConfiguration != null )
                {
                    // Context changed, so clear context message cache.
                    messageCache.remove( currentConfiguration.getId() );
                    currentConfiguration = null;
                }
                
                PrintWriter log = getLog();

                log.println( indent() + MessageFormat.format( FMT__CONFIGURATION, configuration.getName(), configuration.getId() ) );
                log.println();
                
                currentConfiguration = configuration;
            }
            
            if ( currentTool != null )
            {
                // Context changed, so clear context message cache.
                messageCache.remove( currentTool.getId() );
                currentTool = null;
            }
        }
        else if ( newContext instanceof ITool )
        {
            ITool tool = (ITool)newContext;
            
            if ( currentTool == null || ! currentTool.getId().equals( tool.getId() ) )
            {
                if ( currentTool != null )
                {
                    // Context changed, so clear context message cache.
                    messageCache.remove( currentTool.getId() );
                    currentTool = null;
                }
                
                PrintWriter log = getLog();
                
                IConfiguration ownerConfiguration = ProjectCoreUtils.getConfiguration( tool );
                
                if ( currentConfiguration == null || ! currentConfiguration.getId().equals( ownerConfiguration.getId() ) )
                {
                    if ( currentConfiguration != null ) 
                    {
                        // Context changed, so clear context message cache.
                        messageCache.remove( currentConfiguration.getId() );
                        currentConfiguration = null;
                    }
                    
                    log.println( indent() + MessageFormat.format( FMT__CONFIGURATION, ownerConfiguration.getName(), ownerConfiguration.getId() ) );
                    log.println();
                    
                    currentConfiguration = ownerConfiguration;
                }
                
                log.println( indent() + MessageFormat.format( FMT__TOOL, tool.getName(), tool.getId() ) );
                log.println();

                currentTool = tool;
            }
        }
        else
        {
            // Breaking out of object context, so clear out context message cache.
            messageCache.clear();
            currentConfiguration = null;
            currentTool = null;
        }
    }
    
    private void doLog( String text )
    {
        String indent = indent();
        
        // Both CR/LF orders become LF; then each LF is followed by the indent, so multi-line text
        // such as a stack trace stays aligned. With indent "\t\t", "a\r\nb" becomes
        // "\t\ta\n\t\tb".
        text = text.replaceAll( "\\n\\r", "\n" );
        text = text.replaceAll( "\\r\\n", "\n" );
        text = text.replaceAll( "\\n", "\n" + indent );
        
        final PrintWriter log = getLog();

        log.println( indent + text );
        log.println();
    }
    
    /**
     * Opens the file once, in append mode with autoflush. On failure the error goes to the plugin
     * log and a null writer discards output until dispose resets the field.
     */
    private PrintWriter getLog()
    {
        if ( log == null )
        {
            try 
            {
                File logFile = new File( project.getLocation().toString(), LOG_FILE_NAME );
                if ( ! logFile.exists() )
                {
                    logFile.createNewFile();
                }
                log = new PrintWriter(new FileWriter(logFile, /*append*/true), /*autoflush*/true);
            }
            catch ( Exception x ) 
            {
                ProjectCorePlugin.log( x );
                // Log file unavailable; discard output for the rest of this operation.
                log = new PrintWriter( Writer.nullWriter() );
            }
        }
        
        return log;
    }
    
    private long getLogTimestamp()
    {
        // 0 for a missing project or file, which keeps the comparison in release well defined.
        if ( ! project.exists() ) { return 0L; }
        
        File logFile = new File( project.getLocation().toString(), LOG_FILE_NAME );
        if ( ! logFile.exists() ) { return 0L; }
        
        return logFile.lastModified();
    }
    
    /**
     * The check also records the message, so the first call for a message returns false and every
     * later call in the same context returns true.
     */
    private boolean cacheContains( String message, IBuildObject context )
    {
        String cacheKey = ROOT_CONTEXT;
        if ( context != null )
        {
            cacheKey = context.getId();
        }
        
        Set<String> msgs = messageCache.get( cacheKey );
        if ( msgs == null )
        {
            messageCache.put( cacheKey, msgs = new HashSet<String>() );
        }
        
        if ( msgs.contains( message ) ) { return true; }

        msgs.add( message );
        
        return false;
    }
    
    private String indent()
    {
        return indent( 0 );
    }
    
    /**
     * Level is stack depth plus one each for a current configuration and tool, clamped at zero;
     * two open tasks inside a configuration and a tool give four tabs.
     */
    private String indent( int adjust )
    {
        int level = currentTasks.size();
        if ( currentConfiguration != null )
        {
            level++;
        }
        
        if ( currentTool != null )
        {
            level++;
        }
        
        level = Math.max( level+adjust, 0 );
        
        StringBuilder sb = new StringBuilder();
        for ( int i=0; i<level; i++ )
        {
            sb.append( STR_TAB );
        }
        
        return sb.toString();
    }
    
    private String asString( Throwable t )
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }
}
