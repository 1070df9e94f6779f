// Replacement written for this project: a layout stage around an optional core algorithm, of the graph library that the router imports.
package A.G;

public abstract class t implements w {
  private w core;

  /** The core algorithm, or null. */
  public w ö() {
    return core;
  }

  public void setCoreLayouter(w core) {
    this.core = core;
  }

  /** Runs the core algorithm when there is one. */
  public void ¥(M graph) {
    if (core != null) {
      core.B(graph);
    }
  }
}
