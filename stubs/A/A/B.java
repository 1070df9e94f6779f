// Replacement written for this project: a node set with data providers, of the graph library that the router imports.
package A.A;

import java.util.Iterator;

public interface B {
  /** The data provider registered under key, or null. */
  K G(Object key);

  /** Iterates all nodes. */
  Iterator Æ();
}
