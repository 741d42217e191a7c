/*
 * Runnable that processes one subset of a GroupTask, chosen by index, through GroupTask.runSubset
 * each time it runs.
 */
package app.layout.grouping;

class SubsetRunnable implements Runnable
{
	private final GroupTask task;
	private int index;

	private SubsetRunnable(GroupTask task, int index)
	{
		this.task = task;
		this.index = index;
	}

	public void run()
	{
		GroupTask.runSubset(task, index);
	}

	/**
	 * The marker is ignored; this only forwards to the private constructor.
	 */
	SubsetRunnable(GroupTask task, int index, AccessMarker marker)
	{
		this(task, index);
	}
}
