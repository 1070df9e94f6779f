/*
 * Tests that OrthogonalPatternEdgeRouter replaces edge paths with orthogonal routes that run from
 * the source node's border to the target node's border. Each test builds an M graph of boxed nodes
 * and registers data providers under keys such as port constraints, port candidates, group markers
 * and affected edges. It then runs the router's B on the graph and reads the stored points back
 * through graph.L. assertRouted checks the border ends and the axis-parallel segments, and side
 * and touches check which side a port sits on and whether a route overlaps a box.
 */
package routing.orthogonal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import A.A.H;
import A.A.Y;
import A.A.a;
import A.G.C.C;
import A.G.FA;
import A.G.H_2;
import A.G.M;
import A.G.Q;
import A.G.h;
import A.G.s;
import A.G.w;
import A.J.L;

import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class OrthogonalPatternEdgeRouterTest {

  @Test
  void routesAnEdgeToATargetInEachDirection() {
    // Target corners around the source at (100, 100) cover the east, west, north and south
    // directions and the four diagonals.
    double[][] targets = {{200, 100}, {0, 100}, {100, 0}, {100, 200}, {200, 0}, {200, 200}, {0, 0}, {0, 200}};
    for (double[] target : targets) {
      M graph = new M();
      H edge = graph.createEdge(graph.createNode(100, 100, 40, 30), graph.createNode(target[0], target[1], 40, 30));
      new OrthogonalPatternEdgeRouter().B(graph);
      assertRouted(graph, edge);
    }
  }

  @Test
  void routesOnlyTheAffectedEdges() {
    // The default key is registered without any setter, while "selected" only takes effect through
    // setAffectedEdges.
    for (Object key : new Object[] {OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY, "selected"}) {
      M graph = new M();
      H routed = graph.createEdge(graph.createNode(0, 0, 40, 30), graph.createNode(200, 0, 40, 30));
      H kept = graph.createEdge(graph.createNode(90, 100, 40, 30), graph.createNode(140, 100, 40, 30));
      // The kept edge's route spans x 110 to 160 and y 5 to 100, which is exactly the box checked
      // at the end of the loop.
      graph.B(kept, path(110, 100, 110, 5, 160, 5, 160, 100));
      graph.A(key, e -> e == routed);
      OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
      if (key != OrthogonalPatternEdgeRouter.AFFECTED_EDGES_KEY) {
        router.setAffectedEdges(key);
      }
      router.B(graph);
      assertEquals("[(110.0, 100.0), (110.0, 5.0), (160.0, 5.0), (160.0, 100.0)]", points(graph, kept).toString());
      // A straight line at y 15 would cut that box, so the routed edge has to pass around the kept
      // edge's route.
      assertFalse(touches(assertRouted(graph, routed), new Q(110, 5, 50, 95)));
    }
  }

  @Test
  void costsSteerTheChoiceOfRoute() {
    M graph = new M();
    H edge = graph.createEdge(graph.createNode(0, 0, 40, 30), graph.createNode(200, 0, 40, 30));
    s between = graph.W(graph.createNode(100, 0, 40, 30));
    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    router.B(graph);
    // With the default node penalty the route avoids the node placed between source and target.
    assertFalse(touches(assertRouted(graph, edge), between));

    router.setNodePenalty(0);
    router.B(graph);
    // With the penalty at zero the straight line wins: from the source's right side at x 40 to the
    // target's left side at x 200, at the centre height 15.
    assertEquals("[(40.0, 15.0), (200.0, 15.0)]", points(graph, edge).toString());

    OrthogonalPatternEdgeRouter eastIsDear = new OrthogonalPatternEdgeRouter() {
      protected double getPortWeightCost(H e, a path, FA sourcePort, FA targetPort) {
        // Direction 4 is east, the same value that side returns for the right border.
        return sourcePort.C() == 4 ? 1000 : 0;
      }
    };
    eastIsDear.setNodePenalty(0);
    eastIsDear.B(graph);
    assertNotEquals(4, side(assertRouted(graph, edge).get(0), graph.W(edge.X())));
  }

  @Test
  void routesASelfLoopAroundItsNode() {
    M graph = new M();
    Y node = graph.createNode(0, 0, 40, 30);
    H loop = graph.createEdge(node, node);
    new OrthogonalPatternEdgeRouter().B(graph);
    List<L> points = assertRouted(graph, loop);
    // At least one point outside the 40 by 30 box shows that the loop leaves its node.
    assertTrue(points.stream().anyMatch(p -> p.A < 0 || p.A > 40 || p.D < 0 || p.D > 30), points.toString());
  }

  @Test
  void followsPortConstraintsAndCandidates() {
    M graph = new M();
    Y source = graph.createNode(0, 0, 40, 30);
    H edge = graph.createEdge(source, graph.createNode(200, 0, 40, 30));
    graph.B(edge, path(40, 10, 200, 15));
    // A weak south constraint moves the preset east port to the bottom border, which is side 2.
    graph.A(H_2.ѿ, e -> new h(2, false));
    new OrthogonalPatternEdgeRouter().B(graph);
    assertEquals(2, side(assertRouted(graph, edge).get(0), graph.W(source)));

    graph.B(edge, path(40, 10, 200, 15));
    graph.A(H_2.ѿ, e -> new h(4, true));
    new OrthogonalPatternEdgeRouter().B(graph);
    // A strong east constraint keeps the preset port at (40, 10).
    assertEquals("(40.0, 10.0)", assertRouted(graph, edge).get(0).toString());

    // The strong constraint is still registered, yet the zero-cost north candidate wins over the
    // east candidate that costs 100.
    graph.A(FA.C, e -> List.of(FA.A(4, 100), FA.A(1, 0)));
    new OrthogonalPatternEdgeRouter().B(graph);
    assertEquals(1, side(assertRouted(graph, edge).get(0), graph.W(source)));

    // One candidate that allows south or east gives east toward a target at (200, 0), and south
    // once the target moves to (0, 200).
    graph.A(FA.C, e -> List.of(FA.B(2 | 4)));
    new OrthogonalPatternEdgeRouter().B(graph);
    assertEquals(4, side(assertRouted(graph, edge).get(0), graph.W(source)));
    graph.setLocation(edge.V(), 0, 200);
    new OrthogonalPatternEdgeRouter().B(graph);
    assertEquals(2, side(assertRouted(graph, edge).get(0), graph.W(source)));
  }

  @Test
  void checksNodeSizes() {
    M graph = new M();
    graph.createEdge(graph.createNode(0, 0, 40, 30), graph.createNode(100, 0, 40, 30));
    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    assertTrue(router.A(graph));

    Y flat = graph.createNode(0, 100, 0, 30);
    // A node of zero width makes the check fail, and B then throws.
    assertFalse(router.A(graph));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> router.B(graph))
        .getMessage().contains("nodes with zero width/height"));

    // Marking the flat node as a group node changes the message to the one for group nodes.
    graph.A(C.A_3, n -> n == flat);
    assertTrue(assertThrows(IllegalArgumentException.class, () -> router.B(graph))
        .getMessage().contains("group nodes with zero width/height"));
  }

  @Test
  void runsTheCoreAlgorithmFirst() {
    M graph = new M();
    H edge = graph.createEdge(graph.createNode(0, 0, 40, 30), graph.createNode(100, 0, 40, 30));
    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    router.setCoreLayouter(new w() {
      public boolean A(M g) {
        // The core accepts only graphs with fewer than two edges, so the router's check follows
        // it.
        return g.Í() < 2;
      }

      public void B(M g) {
        g.setLocation(edge.V(), 300, 200);
      }
    });
    router.B(graph);
    // The target's new x of 300 shows that the core ran before routing and that the route ends at
    // the moved box.
    assertEquals(300, graph.W(edge.V()).getX());
    assertRouted(graph, edge);

    assertTrue(router.A(graph));
    graph.createEdge(edge.V(), edge.X());
    assertFalse(router.A(graph));
  }

  @Test
  void anEdgeLeavesItsOwnGroupNodeForFree() {
    List<String> routes = new ArrayList<>();
    // Variant 0 has no group, variant 1 puts the child inside the group node, and variant 2 adds
    // the group box but makes the child its own parent.
    for (int variant = 0; variant < 3; variant++) {
      M graph = new M();
      Y child = graph.createNode(0, 0, 40, 30);
      H edge = graph.createEdge(child, graph.createNode(100, 200, 40, 30));
      if (variant > 0) {
        Y group = graph.createNode(-10, -10, 400, 50);
        graph.A(C.A_3, n -> n == group);
        graph.A(C.E, n -> n);
        Y parent = variant == 1 ? group : child;
        graph.A(C.B, n -> n == child ? parent : null);
      }
      new OrthogonalPatternEdgeRouter().B(graph);
      routes.add(assertRouted(graph, edge).toString());
    }
    assertEquals(routes.get(0), routes.get(1));
    // The edge that leaves its own group matches the route without a group, while the variant
    // outside the group routes differently.
    assertNotEquals(routes.get(0), routes.get(2));
  }

  @Test
  void snapsFreePortsAndBendsToTheGrid() {
    for (double[] target : new double[][] {{200, 150}, {-200, 150}, {200, -150}, {-200, -150}}) {
      M graph = new M();
      H edge = graph.createEdge(graph.createNode(0, 0, 40, 30), graph.createNode(target[0], target[1], 40, 30));
      OrthogonalPatternEdgeRouter router = gridRouter(new L(3, 7));
      router.B(graph);
      List<L> points = assertRouted(graph, edge);
      for (int i = 1; i < points.size(); i++) {
        L p = points.get(i - 1);
        // A segment is treated as vertical when its ends share x, so only its x has to lie on the
        // grid; otherwise its y does.
        boolean vertical = p.A == points.get(i).A;
        // floorMod keeps negative coordinates on the grid: for example x -197 gives 3, like x 203.
        assertEquals(vertical ? 3 : 7, Math.floorMod(Math.round(vertical ? p.A : p.D), 10), points.toString());
      }
    }

    M graph = new M();
    H edge = graph.createEdge(graph.createNode(0, 0, 40, 100), graph.createNode(0, 122, 40, 30));
    graph.A(H_2.ѿ, e -> new h(1, false));
    graph.A(H_2.Ҁ, e -> new h(1, false));
    gridRouter(new L(0, 5)).B(graph);
    // Both ends use the top border at x 20, and the detour runs at y -15 (which is 5 mod 10) and x
    // 50. The segment at y 111 lies between the source bottom at 100 and the target top at 122.
    assertEquals("[(20.0, 0.0), (20.0, -15.0), (50.0, -15.0), (50.0, 111.0), (20.0, 111.0), (20.0, 122.0)]",
        points(graph, edge).toString());

    graph = new M();
    edge = graph.createEdge(graph.createNode(100, 203, 60, 30), graph.createNode(0, 0, 120, 30));
    // The fixed offset (15, -15) from the source centre (130, 218) gives the port at (145, 203).
    graph.A(FA.C, e -> List.of(FA.A(15, -15, 1)));
    graph.A(FA.G, e -> List.of(FA.B(2)));
    gridRouter(new L(0, 0)).B(graph);
    assertEquals("[(145.0, 203.0), (145.0, 190.0), (110.0, 190.0), (110.0, 30.0)]", points(graph, edge).toString());
    graph.A(FA.C, e -> List.of(FA.B(1)));
    graph.A(FA.G, e -> List.of(FA.A(-45, 15, 2)));
    graph.createNode(60, 35, 20, 10);
    gridRouter(new L(0, 0)).B(graph);
    // The free source port snaps to x 130, and the fixed target offset -45 from centre x 60 gives
    // x 15, which lies off the grid.
    assertEquals("[(130.0, 203.0), (130.0, 190.0), (15.0, 190.0), (15.0, 30.0)]", points(graph, edge).toString());

    // A spacing of 1 is rejected.
    assertThrows(IllegalArgumentException.class, () -> new OrthogonalPatternEdgeRouter().setGridSpacing(1));
  }

  @Test
  void countsCrossingsWhereTheSweepSplitObjects() {
    M graph = new M();
    // The 36 small nodes touch one another from x 20 to 380. The probe at x 250 runs down the
    // shared border of the nodes at 240 to 250 and 250 to 260, while the wide node at y 0 to 10
    // lies above the probe.
    graph.createNode(0, 0, 2000, 10);
    for (int i = 0; i < 36; i++) {
      graph.createNode(20 + 10 * i, 100, 10, 10);
    }
    graph.createEdge(graph.createNode(0, 300, 10, 10), graph.createNode(40, 300, 10, 10));
    List<Double> probeCosts = new ArrayList<>();
    new OrthogonalPatternEdgeRouter() {
      protected double calculateCost(H edge, a path, FA sourcePort, FA targetPort) {
        // The probe path is fixed, so every call has to return the same cost whatever path is
        // being priced.
        probeCosts.add(getCrossingCost(edge, path(250, 50, 250, 150), sourcePort, targetPort));
        return super.calculateCost(edge, path, sourcePort, targetPort);
      }
    }.B(graph);
    assertFalse(probeCosts.isEmpty());
    probeCosts.forEach(cost -> assertEquals(2 * 50, cost));
  }

  private static OrthogonalPatternEdgeRouter gridRouter(L origin) {
    OrthogonalPatternEdgeRouter router = new OrthogonalPatternEdgeRouter();
    router.setGridEnabled(true);
    router.setGridSpacing(10);
    router.setGridOrigin(origin);
    return router;
  }

  /**
   * Coordinates come as x, y pairs, and an odd count throws when the final y is read.
   */
  private static a path(double... coordinates) {
    a path = new a();
    for (int i = 0; i < coordinates.length; i += 2) {
      path.add(new L(coordinates[i], coordinates[i + 1]));
    }
    return path;
  }

  private static List<L> points(M graph, H edge) {
    List<L> points = new ArrayList<>();
    graph.L(edge).iterator().forEachRemaining(p -> points.add((L) p));
    return points;
  }

  /** Asserts an orthogonal route from the source's border to the target's border. */
  private static List<L> assertRouted(M graph, H edge) {
    List<L> points = points(graph, edge);
    // The first point must lie on the source box's border and the last on the target box's border.
    assertNotEquals(0, side(points.get(0), graph.W(edge.X())), points.toString());
    assertNotEquals(0, side(points.get(points.size() - 1), graph.W(edge.V())), points.toString());
    for (int i = 1; i < points.size(); i++) {
      L p = points.get(i - 1);
      L q = points.get(i);
      // Each segment must be vertical or horizontal.
      assertTrue(p.A == q.A || p.D == q.D, points.toString());
    }
    return points;
  }

  /** The side of the box that p lies on: 1 top, 2 bottom, 4 right, 8 left; 0 when off its border. */
  private static int side(L p, s box) {
    double right = box.getX() + box.getWidth();
    double bottom = box.getY() + box.getHeight();
    if (p.A < box.getX() || p.A > right || p.D < box.getY() || p.D > bottom) {
      return 0;
    }
    // The order of the checks decides corners: the top-right corner (40, 0) of a 40 by 30 box
    // gives 1, not 4. An inside point such as (20, 15) gives 0.
    return p.D == box.getY() ? 1 : p.D == bottom ? 2 : p.A == right ? 4 : p.A == box.getX() ? 8 : 0;
  }

  private static boolean touches(List<L> points, s box) {
    for (int i = 1; i < points.size(); i++) {
      L p = points.get(i - 1);
      L q = points.get(i);
      // Routes are axis-parallel, so each segment's bounding box is the segment itself. The
      // inclusive overlap test therefore also counts a segment that only touches the box's border.
      if (Math.max(p.A, q.A) >= box.getX() && Math.min(p.A, q.A) <= box.getX() + box.getWidth()
          && Math.max(p.D, q.D) >= box.getY() && Math.min(p.D, q.D) <= box.getY() + box.getHeight()) {
        return true;
      }
    }
    return false;
  }
}
