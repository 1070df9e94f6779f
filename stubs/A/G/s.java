// Replacement written for this project: a node's box, of the layout package of the graph library that the router imports.
package A.G;

/** A box given by its upper left corner (y grows downwards), width and height. */
public interface s {
  double getX();

  double getY();

  double getWidth();

  double getHeight();
}
