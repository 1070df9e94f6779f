// Replacement written for this project: the point list of the graph library that the router imports.
package A.A;

import java.util.ArrayList;
import java.util.Collections;

public class a extends ArrayList {
  /** Reverses the list in place. */
  public void D() {
    Collections.reverse(this);
  }

  /** The last element. */
  public Object H() {
    return get(size() - 1);
  }

  /** The first cell, or null when the list is empty. */
  public L K() {
    return isEmpty() ? null : new L(this, 0);
  }
}
