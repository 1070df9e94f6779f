// Replacement written for this project: a cell of the point list of the graph library that the router imports.
package A.A;

public class L {
  private final a list;
  private final int index;

  L(a list, int index) {
    this.list = list;
    this.index = index;
  }

  /** The next cell, or null. */
  public L C() {
    return index + 1 < list.size() ? new L(list, index + 1) : null;
  }

  /** The element of this cell. */
  public Object A() {
    return list.get(index);
  }

  /** Replaces the element of this cell in the list. */
  public void A(Object element) {
    list.set(index, element);
  }
}
