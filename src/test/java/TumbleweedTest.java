/*
 * Drives the Tumbleweed applet in a real AWT Frame and checks it by its painted pixels, the pages
 * it asks to open and its public fields. host wires dynamic-proxy stub and context to the applet,
 * runs init on the event thread and keeps whatever init printed in log. frames paints by calling
 * update into the shared screen image, and mouse dispatches events; each test lets the graph
 * settle through about 150 frames before it looks for colors. Every lookup matches exact RGB
 * values, so the pixel helpers rely on the applet's colors being drawn unblended.
 */
import static java.awt.event.MouseEvent.MOUSE_DRAGGED;
import static java.awt.event.MouseEvent.MOUSE_MOVED;
import static java.awt.event.MouseEvent.MOUSE_PRESSED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Plays the applet's host: an AppletStub with the page's parameters, an AppletContext that
 * records the pages it is asked to open, a Frame under Xvfb, mouse events and update frames.
 */
class TumbleweedTest {
  /**
   * All six label colors, in the order buildsTheGraph expects each to appear once a link holding
   * six pages is chosen.
   */
  static final Color[] LABEL_COLORS = {Tumbleweed.REDISH, Tumbleweed.ORANGEISH,
      Tumbleweed.YELLOWISH, Tumbleweed.GREENISH, Tumbleweed.BLUEISH, Tumbleweed.PURPLEISH};
  /**
   * Two named pages on the same pair of nodes, the second written Gamma-to-Alpha, so the test
   * expects one link.
   */
  static final String[] TWO_PAGES = {"1_node1", "Alpha", "1_node2", "Gamma", "1_name", "one",
      "1_url", "http://example.org/one", "2_node1", "Gamma", "2_node2", "Alpha", "2_name", "two",
      "2_url", "http://example.org/two"};

  final List<String> opened = new ArrayList<>();
  /**
   * Images the context hands back, keyed by the full URL string the applet asks for.
   */
  final Map<String, BufferedImage> images = new HashMap<>();
  /**
   * Target of every frames call, the same size as the applet's bounds, so pixel coordinates match
   * mouse coordinates.
   */
  final BufferedImage screen = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
  String log;
  Frame frame;
  Tumbleweed applet;

  /**
   * Parameters come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException on
   * the last name.
   */
  void host(String... parameters) throws Exception {
    URL page = new URL("http://localhost/pages/");
    Map<String, String> parameter = new HashMap<>();
    for (int i = 0; i < parameters.length; i += 2) {
      parameter.put(parameters[i], parameters[i + 1]);
    }
    // Every context method but getImage returns null, so only showDocument leaves a trace.
    AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
          if (method.getName().equals("showDocument")) {
            opened.add(Arrays.toString(args));
          }
          return method.getName().equals("getImage") ? images.get(args[0].toString()) : null;
        });
    AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AppletStub.class}, (proxy, method, args) -> {
          // Any method not listed, such as getDocumentBase or getCodeBase, answers with the page
          // URL, which is why image names resolve under /pages/.
          switch (method.getName()) {
            case "getParameter": return parameter.get(args[0]);
            case "getAppletContext": return context;
            case "isActive": return true;
            case "appletResize": return null;
            default: return page;
          }
        });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream console = System.out;
    // Console output is captured only while init runs, and finally restores System.out even if
    // init throws.
    System.setOut(new PrintStream(out, true));
    try {
      // Creation, layout and init all run on the event thread, so they cannot interleave with
      // painting.
      EventQueue.invokeAndWait(() -> {
        applet = new Tumbleweed();
        applet.setStub(stub);
        frame = new Frame("Tumbleweed host");
        // With no layout manager, setBounds keeps the applet at exactly 600 by 400.
        frame.setLayout(null);
        frame.add(applet);
        applet.setBounds(0, 0, 600, 400);
        frame.setSize(640, 440);
        frame.setVisible(true);
        applet.init();
      });
    } finally {
      System.setOut(console);
    }
    log = out.toString();
  }

  @AfterEach
  void closeHost() throws Exception {
    // stop is skipped when host never got to create the applet.
    if (applet != null) {
      applet.stop();
    }
    EventQueue.invokeAndWait(() -> frame.dispose());
  }

  void frames(int count) throws Exception {
    // All count frames run inside one event-thread task, so no mouse event can fall between them.
    EventQueue.invokeAndWait(() -> {
      for (int i = 0; i < count; i++) {
        Graphics g = screen.getGraphics();
        applet.update(g);
        g.dispose();
      }
    });
  }

  void mouse(int id, Point at) throws Exception {
    // A single click count and no modifiers, always with the first button.
    EventQueue.invokeAndWait(() -> applet.dispatchEvent(new MouseEvent(applet, id,
        System.currentTimeMillis(), 0, at.x, at.y, 1, false, MouseEvent.BUTTON1)));
  }

  /** Points at the spot for one frame, so the applet sees what is under it, then presses. */
  void click(Point at) throws Exception {
    // The move and the frame come first because, as its comment says, the applet needs a painted
    // frame to know what lies under the pointer before it handles the press.
    mouse(MOUSE_MOVED, at);
    frames(1);
    mouse(MOUSE_PRESSED, at);
  }

  /** The last frame's pixels of this color, those right of minX only. */
  List<Point> pixels(Color color, int minX) {
    List<Point> found = new ArrayList<>();
    for (int y = 0; y < screen.getHeight(); y++) {
      // Starting at minX + 1 keeps only pixels strictly right of minX; passing -1 scans the whole
      // width.
      for (int x = minX + 1; x < screen.getWidth(); x++) {
        if (screen.getRGB(x, y) == color.getRGB()) {
          found.add(new Point(x, y));
        }
      }
    }
    return found;
  }

  /**
   * Rounded mean of the points, for example (10,4) and (13,5) give (12,5); an empty list throws
   * NoSuchElementException.
   */
  static Point centre(List<Point> points) {
    double x = points.stream().mapToInt(p -> p.x).average().getAsDouble();
    double y = points.stream().mapToInt(p -> p.y).average().getAsDouble();
    return new Point((int) Math.round(x), (int) Math.round(y));
  }

  /** The start of the connector line drawn in this label color: the chosen link's midpoint. */
  Point anchor(Color label) {
    // The leftmost pixel of that color; get throws when the color is not on screen.
    return pixels(label, -1).stream().min((a, b) -> a.x - b.x).get();
  }

  /**
   * Lets the graph drift in, then points at the middle of the one link shown and clicks it, as a
   * user would; the graph keeps circling, so a few tries are allowed. Then lets the pages fan out.
   */
  void chooseTheLinkShown() throws Exception {
    // After 150 frames, each try clicks the link's current centre and paints one more frame; the
    // loop ends as soon as chosenLink leaves -1.
    frames(150);
    for (int tries = 0; applet.chosenLink == -1 && tries < 20; tries++) {
      click(centre(pixels(Tumbleweed.LINK_COLOR, -1)));
    }
    frames(10);
  }

  @Test
  void buildsTheGraphFromTheParametersAndALinkHoldsSixPages() throws Exception {
    List<String> entries = new ArrayList<>();
    // Entry 2 swaps its nodes, so seven page entries sit on one node pair, one more than a link
    // holds.
    for (int n = 1; n <= 7; n++) {
      boolean reversed = n == 2;
      entries.addAll(List.of(n + "_node1", reversed ? "Beta" : "Alpha", n + "_node2",
          reversed ? "Alpha" : "Beta", n + "_name", "page" + n, n + "_url",
          "http://example.org/" + n));
    }
    // Entry 8 has no url, and entry 10 follows a gap at 9.
    entries.addAll(List.of("8_node1", "Alpha", "8_node2", "Epsilon", "8_name", "no url"));
    entries.addAll(List.of("10_node1", "Gamma", "10_node2", "Delta", "10_name", "far",
        "10_url", "http://example.org/far"));
    host(entries.toArray(new String[0]));

    assertEquals(4, applet.numNodes);
    assertEquals(2, applet.numLinks);
    // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
    // number of times the message appears, here exactly one.
    assertEquals(1, log.split("cannot hold any mode web page nodes", -1).length - 1);
    chooseTheLinkShown();
    assertEquals(0, applet.chosenLink);
    for (Color label : LABEL_COLORS) {
      assertTrue(pixels(label, -1).size() > 0, "a label is missing: " + label);
    }
  }

  @Test
  void aPageWithNoEntriesSaysSoAndStillPaintsItsEmptyFrame() throws Exception {
    host();
    assertEquals(0, applet.numNodes);
    assertTrue(log.contains("there are only 0 nodes."), log);
    frames(1);
    // The corner pixel checks that the empty graph still clears the frame to white.
    assertEquals(Color.white.getRGB(), screen.getRGB(0, 0));
    assertTrue(pixels(Tumbleweed.COPYRIGHT_NOTICE_COLOR, -1).size() > 0);
  }

  /** A snapshot of what the applet last painted, taken twice 300 ms apart. */
  boolean framesAreBeingPainted() throws Exception {
    // Both shots are copied on the event thread; the method is true only when the two copies
    // differ.
    int[][] shots = new int[2][];
    for (int i = 0; i < 2; i++) {
      Thread.sleep(300);
      BufferedImage shot = new BufferedImage(600, 400, BufferedImage.TYPE_INT_RGB);
      EventQueue.invokeAndWait(() -> shot.getGraphics().drawImage(applet.offscreenImage, 0, 0,
          null));
      shots[i] = shot.getRGB(0, 0, 600, 400, null, 0, 600);
    }
    return !Arrays.equals(shots[0], shots[1]);
  }

  void stopAndWait() throws Exception {
    applet.stop();
    // Waits at most 100 polls of 20 ms, 2 seconds in all, for animationThread to become null, then
    // 100 ms more so a frame already under way can finish.
    for (int i = 0; applet.animationThread != null && i < 100; i++) {
      Thread.sleep(20);
    }
    Thread.sleep(100);
  }

  @Test
  void startPaintsFramesStopEndsThemAndStartResumesThem() throws Exception {
    host(TWO_PAGES);
    applet.start();
    assertTrue(framesAreBeingPainted());
    stopAndWait();
    assertEquals(null, applet.animationThread);
    assertFalse(framesAreBeingPainted());
    applet.start();
    assertTrue(framesAreBeingPainted());
  }

  @Test
  void hoveringMarksALinkAndANode() throws Exception {
    host(TWO_PAGES);
    frames(150);
    // Hovering the link's centre must recolor the whole link, since no LINK_COLOR pixel may
    // remain.
    mouse(MOUSE_MOVED, centre(pixels(Tumbleweed.LINK_COLOR, -1)));
    frames(1);
    assertEquals(0, pixels(Tumbleweed.LINK_COLOR, -1).size(), "the link is drawn white");

    mouse(MOUSE_MOVED, centre(pixels(Tumbleweed.NODE_DOT_COLOR, -1)));
    frames(1);
    assertEquals(0, pixels(Tumbleweed.NODE_DOT_COLOR, -1).size(), "the node's dot is white");
    // A corner pointer far from the graph must restore the dot's own color.
    mouse(MOUSE_MOVED, new Point(2, 2));
    frames(1);
    assertTrue(pixels(Tumbleweed.NODE_DOT_COLOR, -1).size() > 0, "the dot is blue again");
  }

  @Test
  void aClickOnALinkChoosesItAndFansOutItsPages() throws Exception {
    List<String> entries = new ArrayList<>(List.of(TWO_PAGES));
    // A third page that has a url but no name.
    entries.addAll(List.of("3_node1", "Alpha", "3_node2", "Gamma", "3_url", "http://example.org/"));
    host(entries.toArray(new String[0]));
    chooseTheLinkShown();
    assertEquals(0, applet.chosenLink);
    assertEquals(0, pixels(Tumbleweed.LINK_COLOR, -1).size(), "the chosen link is white");
    // Labels are searched only 100 pixels right of where the orange connector starts, so connector
    // pixels near the link are not counted.
    Point anchor = anchor(Tumbleweed.ORANGEISH);
    for (Color label : List.of(Tumbleweed.REDISH, Tumbleweed.ORANGEISH)) {
      assertTrue(pixels(label, anchor.x + 100).size() > 0, "a label beside the link");
    }
    // Yellow belongs to the third page, which has no name, so no pixel of it may be drawn.
    assertEquals(0, pixels(Tumbleweed.YELLOWISH, -1).size(), "the nameless page shows no label");
  }

  @Test
  void aClickOnALabelOpensItsPageInANewWindow() throws Exception {
    host(TWO_PAGES);
    chooseTheLinkShown();
    // The pointer dragged far above every label, farther than the applet is wide.
    mouse(MOUSE_DRAGGED, new Point(300, -1000));
    frames(1);
    // The label is found after the drag, in the last painted frame, and clicked at its centre.
    Point label = centre(pixels(Tumbleweed.ORANGEISH, anchor(Tumbleweed.ORANGEISH).x + 100));
    click(label);
    // The page opens in "_blank", and opening it leaves the link chosen.
    assertEquals(List.of("[http://example.org/two, _blank]"), opened);
    assertEquals(0, applet.chosenLink);
  }

  @Test
  void aClickUnderTheLabelsWhereNoneIsDrawnDropsTheLink() throws Exception {
    host(TWO_PAGES);
    chooseTheLinkShown();
    Point anchor = anchor(Tumbleweed.ORANGEISH);
    // 18 pixels below the orange connector's start and 100 to the right lies a spot where the test
    // expects no label, so the click clears the choice and opens nothing.
    click(new Point(anchor.x + 100, anchor.y + 18));
    assertEquals(-1, applet.chosenLink);
    assertEquals(List.of(), opened);
  }

  @Test
  void aNodeImageIsDrawnBesideAShownNodeOnly() throws Exception {
    // Keys are the page URL plus the image names given in 1_image1 and 2_image2.
    images.put("http://localhost/pages/alpha.png", filled(Color.magenta));
    images.put("http://localhost/pages/delta.png", filled(Color.cyan));
    host("1_node1", "Alpha", "1_node2", "Beta", "1_image1", "alpha.png", "1_name", "a",
        "1_url", "http://example.org/a", "2_node1", "Gamma", "2_node2", "Delta",
        "2_image2", "delta.png", "2_name", "d", "2_url", "http://example.org/d");
    frames(150);
    List<Point> image = pixels(Color.magenta, -1);
    assertNotEquals(0, image.size());
    // The image's top-left corner; the pixel 5 left and 5 above it must be white.
    int left = image.stream().mapToInt(p -> p.x).min().getAsInt();
    int top = image.stream().mapToInt(p -> p.y).min().getAsInt();
    assertEquals(Color.white.getRGB(), screen.getRGB(left - 5, top - 5), "Alpha's dot");
    // No cyan pixel may appear, since the test expects Delta not to be shown.
    assertEquals(0, pixels(Color.cyan, -1).size(), "hidden Delta shows no image");
  }

  static BufferedImage filled(Color color) {
    // A 12 by 12 image of one solid color, so each of its pixels matches that color exactly.
    BufferedImage image = new BufferedImage(12, 12, BufferedImage.TYPE_INT_RGB);
    Graphics g = image.getGraphics();
    g.setColor(color);
    g.fillRect(0, 0, 12, 12);
    return image;
  }
}
