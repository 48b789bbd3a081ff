/*
 * Base for work units run as a Runnable. run() calls the subclass's execute() and drops its int
 * result, and release() clears the context and listener references held since construction.
 */
package unnamed;

public abstract class Task implements Runnable
{
  // -------------------------------------------------------------------------
  // Construction
  // -------------------------------------------------------------------------
  public Task(ExprFactory frame, QueryRecord listener )
  {
    // Both references are stored as given; null is not checked here.
    this.context  = frame;
    this.listener = listener;
  }
  // -------------------------------------------------------------------------
  // Member Variables
  // -------------------------------------------------------------------------
  public QueryRecord   listener;	
  public ExprFactory   context;
		
  // -------------------------------------------------------------------------
  // release
  // -------------------------------------------------------------------------
  public final void release() { this.context = null; this.listener = null; }

  // -------------------------------------------------------------------------
  // Runnable Interface
  // -------------------------------------------------------------------------
  public abstract int execute();
  public void run() {
    this.execute();
  }		
}
