// Replacement written for this project: the layout graph of the graph library that the router imports.
package A.G;

import A.A.H;
import A.A.Y;
import A.J.L;
import A.J.V;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Node boxes, and edge points: ports as offsets from their node's center, bends absolute. */
public class M extends A.A.D implements I_2 {
  private static final L CENTER = new L(0, 0);

  private final Map boxes = new HashMap();
  private final Map sourcePorts = new HashMap();
  private final Map targetPorts = new HashMap();
  private final Map bends = new HashMap();

  public Y createNode(double x, double y, double width, double height) {
    Y node = createNode();
    boxes.put(node, new Q(x, y, width, height));
    return node;
  }

  /** Moves the upper left corner of the node's box to (x, y). */
  public void setLocation(Y node, double x, double y) {
    s box = W(node);
    boxes.put(node, new Q(x, y, box.getWidth(), box.getHeight()));
  }

  public s L(Object node) {
    return (s) boxes.get(node);
  }

  public s W(Y node) {
    return L((Object) node);
  }

  /** The edge's points in absolute coordinates: source port, bends, target port. */
  public V L(H edge) {
    List points = new ArrayList();
    points.add(absolute(edge.X(), N(edge)));
    points.addAll((List) bends.getOrDefault(edge, List.of()));
    points.add(absolute(edge.V(), U(edge)));
    return new V(points);
  }

  /** Sets the edge's points: the first is the source port, the last the target port, the others bends. */
  public void B(H edge, A.A.a points) {
    sourcePorts.put(edge, relative(edge.X(), (L) points.get(0)));
    targetPorts.put(edge, relative(edge.V(), (L) points.H()));
    bends.put(edge, new ArrayList(points.subList(1, points.size() - 1)));
  }

  /** The source port as an offset from the center of the source node. */
  public L N(H edge) {
    return (L) sourcePorts.getOrDefault(edge, CENTER);
  }

  /** The target port as an offset from the center of the target node. */
  public L U(H edge) {
    return (L) targetPorts.getOrDefault(edge, CENTER);
  }

  private L absolute(Y node, L offset) {
    s box = W(node);
    return new L(box.getX() + box.getWidth() / 2 + offset.A, box.getY() + box.getHeight() / 2 + offset.D);
  }

  private L relative(Y node, L point) {
    s box = W(node);
    return new L(point.A - box.getX() - box.getWidth() / 2, point.D - box.getY() - box.getHeight() / 2);
  }
}
