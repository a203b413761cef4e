/*
 * Abstract unit of work; subclasses supply the action by overriding execute().
 */
package unnamed;

public abstract class Task<I> {

  public abstract void execute();
}
