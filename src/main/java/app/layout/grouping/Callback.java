/*
 * Listener contract with a repeated tick that carries an elapsed time and a separate call when the
 * work finishes.
 */
package app.layout.grouping;

public interface Callback
{
	public void onTick(long elapsedTime);
	public void onFinish();
}
