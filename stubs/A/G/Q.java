// Replacement written for this project: a box, of the layout package of the graph library that the router imports.
package A.G;

public class Q implements s {
  private final double x;
  private final double y;
  private final double width;
  private final double height;

  public Q(double x, double y, double width, double height) {
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  public double getWidth() {
    return width;
  }

  public double getHeight() {
    return height;
  }
}
