// Replacement written for this project: a path of points of the geometry package of the graph library that the router imports.
package A.J;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class V {
  private final List points;

  public V(Collection points) {
    this.points = new ArrayList(points);
  }

  /** Iterates the points. */
  public Iterator iterator() {
    return points.iterator();
  }

  /** Cursor over the segments between consecutive points. */
  public E C() {
    return new E(points);
  }
}
