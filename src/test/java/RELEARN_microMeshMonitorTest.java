/*
 * Tests a Processing sketch in two ways: by running it for real, or by posting made-up key and
 * mouse events to an idle instance and then reading its public fields. The running test waits for
 * frames and for steps counted from the line-in. The key test checks each tuned value and where it
 * stops, and the drag test checks rotation and zoom. The model test writes STL files to a
 * temporary folder and checks how they are listed and parsed.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import processing.core.PApplet;
import processing.data.StringList;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

class RELEARN_microMeshMonitorTest {

  /** A sketch that is not running and takes events at once, as Processing hands them on. */
  static RELEARN_microMeshMonitor idleSketch() {
    RELEARN_microMeshMonitor sketch = new RELEARN_microMeshMonitor();
    sketch.noLoop();
    return sketch;
  }

  static void press(PApplet sketch, char key, int times) {
    for (int i = 0; i < times; i++) {
      sketch.postEvent(new KeyEvent(null, 0, KeyEvent.PRESS, 0, key, 0));
    }
  }

  static void drag(PApplet sketch, int button, int dx, int dy) {
    // The move sets the start at 400,400, so the drag that follows moves by exactly dx and dy.
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.MOVE, 0, 400, 400, 0, 0));
    sketch.postEvent(new MouseEvent(null, 0, MouseEvent.DRAG, 0, 400 + dx, 400 + dy, button, 0));
  }

  @Test
  void runningSketchDrawsTheModelAndCountsDebouncedStepsFromTheLineIn() throws Exception {
    RELEARN_microMeshMonitor sketch = new RELEARN_microMeshMonitor();
    PApplet.runSketch(new String[] { "RELEARN_microMeshMonitor" }, sketch);
    // Both waits share one 60-second deadline, so a stalled sketch fails the assertions instead of
    // hanging the test.
    long deadline = System.currentTimeMillis() + 60000;
    while (sketch.frameCount == 0 && System.currentTimeMillis() < deadline) Thread.sleep(50);
    long firstFrame = System.currentTimeMillis();
    while (sketch.totalSteps < 4 && System.currentTimeMillis() < deadline) Thread.sleep(50);
    long elapsed = System.currentTimeMillis() - firstFrame;
    // The step count is copied before dispose, and dispose comes before any assertion, so a failed
    // assertion cannot leave the sketch running.
    int steps = sketch.totalSteps;
    sketch.dispose();

    assertTrue(sketch.frameCount > 0, "frames drawn");
    assertEquals("tetrahedron.stl", sketch.huModList.get(0).fileName);
    assertTrue(steps >= 4, "steps: " + steps);
    // Debouncing allows at most one step per checkNextStepMs, plus one; for example, 1000 ms at
    // 250 ms allows 5.
    assertTrue(steps <= elapsed / sketch.checkNextStepMs + 1, steps + " steps in " + elapsed + " ms");
    assertTrue(sketch.bassampX > 0 && sketch.bassampY > 0 && sketch.bassampZ > 0);
  }

  @Test
  void keysTuneTheirOwnValueAndStopAtTheBands() {
    RELEARN_microMeshMonitor sketch = idleSketch();
    press(sketch, '+', 3);
    press(sketch, '-', 1);
    assertEquals(2, sketch.thresholds[16]);
    press(sketch, 'w', 2);
    press(sketch, 'e', 1);
    assertEquals(340, sketch.checkNextStepMs);
    press(sketch, 'v', 2);
    press(sketch, 'n', 3);
    press(sketch, 'm', 1);
    assertEquals(2, sketch.thresholds[18]);
    // Twenty 'v' presses stop at 31 and forty 'b' presses stop at 0, so these band values are held
    // within 0 to 31.
    press(sketch, 'v', 20);
    assertEquals(31, sketch.th);
    press(sketch, 'b', 40);
    assertEquals(0, sketch.th);
    press(sketch, 'a', 20);
    assertEquals(31, sketch.stepBand);
    press(sketch, 's', 40);
    assertEquals(0, sketch.stepBand);
    press(sketch, 'd', 1);
    assertEquals(31, sketch.highFreqBand);
    press(sketch, 'f', 40);
    assertEquals(0, sketch.highFreqBand);
    press(sketch, 'x', 1);
    assertEquals(false, sketch.bbackground);
    press(sketch, 'x', 1);
    assertEquals(true, sketch.bbackground);
  }

  @Test
  void leftDragTurnsAgainstTheDragAndRightDragZoomsWithoutGoingNegative() {
    RELEARN_microMeshMonitor sketch = idleSketch();
    drag(sketch, PApplet.LEFT, 30, -20);
    // Each pixel turns the model 0.01 rad against the drag, starting from PI: dx 30 gives PI - 0.3
    // and dy -20 gives PI + 0.2.
    assertEquals(PApplet.PI - 0.3f, sketch.ROTX, 1e-5);
    assertEquals(PApplet.PI + 0.2f, sketch.ROTY, 1e-5);
    drag(sketch, PApplet.RIGHT, 0, 15);
    assertEquals(95, sketch.SCALE);
    drag(sketch, PApplet.RIGHT, 0, -100);
    // Dragging up by 100 would take SCALE below zero, but it stops at 5.
    assertEquals(5, sketch.SCALE);
  }

  @Test
  void modelsAreListedSortedAndParsedIndentedOrNot(@TempDir Path folder) throws Exception {
    String facet = "facet normal 0 0 1\nouter loop\nvertex 0 1 2\nvertex 3 4 5\nvertex 6 7 8\nendloop\nendfacet\n";
    // The multiline regex indents every line of b.stl by four spaces. a.stl holds the facet twice,
    // the second copy with 8 changed to 9.
    Files.writeString(folder.resolve("b.stl"), "solid b\n" + facet.replaceAll("(?m)^", "    ") + "endsolid b\n");
    Files.writeString(folder.resolve("a.stl"), "solid a\n" + facet + facet.replace('8', '9') + "endsolid a\n");
    RELEARN_microMeshMonitor sketch = new RELEARN_microMeshMonitor();
    sketch.sketchPath();
    sketch.huModList = new ArrayList<>();
    sketch.modelList = new StringList();
    sketch.modelPath = folder + "/";
    sketch.getModelList();
    sketch.initializeHuMod();

    assertArrayEquals(new String[] { "a.stl", "b.stl" }, sketch.modelList.array());
    // Two facets of three vertices with three coordinates each give 18 values; index 17 is the
    // last z, which is 9.
    assertEquals(18, sketch.huModList.get(0).vList.size());
    assertEquals(9f, sketch.huModList.get(0).vList.get(17));
    // x and z are kept and y comes out 4 lower, so vertex 0 1 2 is expected as 0 -3 2.
    float[] firstFacet = { 0, -3, 2, 3, 0, 5, 6, 3, 8 };
    for (RELEARN_microMeshMonitor.HuMod model : sketch.huModList) {
      assertArrayEquals(firstFacet, Arrays.copyOf(model.vList.array(), 9), model.fileName);
    }
  }
}
