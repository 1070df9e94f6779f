// Replacement written for this project, and a stand-in: the router runs this layout algorithm of the graph
// library over the whole graph before it routes, and nothing in the router shows what it changes, so it
// leaves the graph as it is.
package A.G.K;

import A.G.M;
import A.G.w;

public class D implements w {
  public boolean A(M graph) {
    return true;
  }

  public void B(M graph) {
  }
}
