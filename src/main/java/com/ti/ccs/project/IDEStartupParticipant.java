/*
 * Defers callers' work until the device model has loaded. The first runWhenReady call before
 * readiness queues its runnable and starts one background job. That job initializes
 * DeviceModelLoader and then drains the shared queue in batches until it finds the queue empty, at
 * which point it marks the object ready. The isWaiting, isReady and queue fields are guarded by
 * this object's monitor.
 */
package com.ti.ccs.project;

import com.ti.ccs.core.CCStudioIDE;
import com.ti.ccs.project.devices.DeviceModelLoader;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

public class IDEStartupParticipant implements CCStudioIDE.IStartupParticipant {
    private boolean isWaiting;
    private boolean isReady;
    private final List<Runnable> deferredRunnables = new LinkedList<Runnable>();

    public synchronized void runWhenReady(Runnable r) {
        if (isReady) {
            // Once ready, the runnable runs at once on the caller's thread while this object's
            // lock is still held.
            r.run();
        }
        else {
            deferredRunnables.add(r);

            // Only the first deferred call schedules the job; later calls just enqueue.
            if (!isWaiting) {
                isWaiting = true;

                Job j = CCStudioIDE.getInstance().registerJob(new Job(IDEStartupParticipant.class.getSimpleName()) {
                    @Override
                    protected IStatus run(IProgressMonitor monitor) {
                        DeviceModelLoader.INSTANCE.initialize(true);

                        while (true) {
                            List<Runnable> deferredRunnables_copy = new LinkedList<Runnable>();

                            // isReady is set under the same lock runWhenReady takes, so nothing
                            // can be queued after the final empty check and then left unrun.
                            synchronized(IDEStartupParticipant.this) {
                                if (deferredRunnables.isEmpty()) {
                                    isReady = true;

                                    break;
                                }
                                else {
                                    // Copying and clearing, then running outside the lock, lets
                                    // new calls queue work during a batch. For example, if two
                                    // runnables are queued and one more arrives mid-batch, the
                                    // loop makes three passes: two runnables, then one, then the
                                    // empty check.
                                    deferredRunnables_copy.addAll(deferredRunnables);
                                    deferredRunnables.clear();
                                }
                            }

                            for (Runnable r : deferredRunnables_copy) {
                                if (monitor.isCanceled()) {
                                    break;
                                }

                                r.run();
                            }

                            if (monitor.isCanceled()) {
                                break;
                            }
                        }

                        return Status.OK_STATUS;
                    }
                });
                j.setSystem(true);
                j.schedule();
            }
        }
    }
}
