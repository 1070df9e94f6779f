// Replacement written for this project: a node cursor of the graph library that the router imports.
package A.A;

import java.util.List;

public class E extends ListCursor {
  E(List nodes) {
    super(nodes);
  }

  /** The current node. */
  public Y I() {
    return (Y) current();
  }
}
