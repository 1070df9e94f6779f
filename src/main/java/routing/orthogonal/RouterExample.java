/*
 * Builds a graph of four nodes and five edges, passes it to OrthogonalPatternEdgeRouter.B, then
 * prints one line per edge with the values graph.L gives for that edge.
 */
package routing.orthogonal;

import A.A.H;
import A.A.Y;
import A.A.Z;
import A.G.M;

import java.util.Iterator;

public class RouterExample {
  public static void main(String[] args) {
    M graph = new M();
    Y center = graph.createNode(100, 100, 60, 40);
    Y right = graph.createNode(260, 110, 40, 30);
    Y below = graph.createNode(110, 240, 40, 30);
    Y upperLeft = graph.createNode(-80, -60, 50, 30);
    graph.createEdge(center, right);
    graph.createEdge(center, below);
    graph.createEdge(upperLeft, center);
    graph.createEdge(right, below);
    // This edge's source and target are the same node.
    graph.createEdge(center, center);

    new OrthogonalPatternEdgeRouter().B(graph);

    // Edges are numbered from 0 in the order the loop visits them.
    int i = 0;
    for (Z edges = graph.É(); edges.C(); edges.B()) {
      H edge = edges.K();
      StringBuilder line = new StringBuilder("edge " + i++ + ":");
      for (Iterator points = graph.L(edge).iterator(); points.hasNext();) {
        line.append(' ').append(points.next());
      }
      System.out.println(line);
    }
  }
}
