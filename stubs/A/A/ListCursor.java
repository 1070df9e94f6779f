// Replacement written for this project: the list walking shared by the node and edge cursors of the graph library that the router imports.
package A.A;

import java.util.List;

abstract class ListCursor {
  private final List elements;
  private int index;

  ListCursor(List elements) {
    this.elements = elements;
  }

  /** True while there is a current element. */
  public boolean C() {
    return index < elements.size();
  }

  /** Moves to the next element. */
  public void B() {
    index++;
  }

  Object current() {
    return elements.get(index);
  }
}
