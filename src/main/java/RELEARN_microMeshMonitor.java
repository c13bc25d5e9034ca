/*
 * Loads triangle meshes from text model files and renders the first one into an offscreen 3D
 * buffer, deforming it with Perlin noise driven by live microphone FFT data. In each draw call the
 * mesh is rendered with bass amplitudes from the previous frame's FFT, and only then is the FFT
 * run, with its spectrum and band averages drawn over the image. The average of the chosen step
 * band is compared with its threshold. A hit sets distort, so the next frame draws a jittered
 * wireframe once, and a cooldown blocks new hits. Mouse drags rotate and zoom the view, and keys
 * tune thresholds, bands and the cooldown.
 */
import ddf.minim.AudioInput;
import ddf.minim.Minim;
import ddf.minim.analysis.FFT;

import java.io.File;
import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.data.FloatList;
import processing.data.StringList;

public class RELEARN_microMeshMonitor extends PApplet {

  
  /**
   * Both folder paths are built in setup from the sketch's save path plus a data subfolder.
   */
  String modelPath; 
  String audioPath; 

  /**
   * Holds one HuMod per model file, in modelList order. draw only ever uses index 0, so at least
   * one model file must exist.
   */
  ArrayList<HuMod> huModList; 
  StringList modelList; 
  StringList audioList; 

  /**
   * Offscreen P3D buffer the size of the window. Every HuMod display method draws into it.
   */
  PGraphics mesh;
  /**
   * Set by step detection in draw and cleared by the next frame after it draws the distorted mesh,
   * so each step shows for exactly one frame.
   */
  boolean distort = false; 

  Minim minim;
  AudioInput in;
  FFT dataFFT;

  float spectrumScale = 100;
  int sampleRate = 1024;
  int numberBands = 32;

  /**
   * Starts at band 16 (32 / 2). Its average is the one tested against its threshold to detect a
   * step.
   */
  int stepBand = numberBands/2; 
  int highFreqBand = numberBands-1; 

  /**
   * In the same units as getAvg(i) * spectrumScale, so each threshold is also a bar height in
   * pixels.
   */
  int[] thresholds = new int[numberBands];
  /**
   * Band whose threshold the n and m keys edit. It is independent of stepBand after startup.
   */
  int th = stepBand; 

  boolean bstep = false;
  boolean bcheckstep = true;
  int checkNextStepMs = 330; 
  /**
   * millis() time of the last step. It starts at 0, so the indicator also fades during the first
   * 330 ms.
   */
  int justCheckedStepMs; 

  int totalSteps = 0;

  /**
   * Computed after the mesh is drawn, so each frame's mesh uses the previous frame's values, which
   * are zero on the first frame.
   */
  float bassampX;
  float bassampY;
  float bassampZ;

  /**
   * Toggled with x. When false, the buffer is not cleared and frames pile up on each other.
   */
  boolean bbackground = true; 
  int backgroundCounter = 0;

  public void settings() {
    size(800, 800, P3D);
  }

  // setup ///////////////////////////////////////////////
  public void setup() {
    huModList = new ArrayList<HuMod>();
    modelList = new StringList();
    audioList = new StringList();

    modelPath = savePath("")+"/data/models/";
    // modelList must be filled before initializeHuMod, which builds one mesh per listed file.
    getModelList();
    println(modelList);
    initializeHuMod();

    mesh = createGraphics(width, height, P3D);

    audioPath = savePath("")+"/data/audio/";
    getAudioList();
    println(audioList);

    minim = new Minim(this);
    in = minim.getLineIn();
    dataFFT = new FFT(in.bufferSize(), sampleRate);
    // Groups the spectrum into 32 equal-width bands whose averages drive both the bars and step
    // detection.
    dataFFT.linAverages(numberBands);

    for (int i = 0; i < numberBands; i++) {
      // The int cast of random(10, 40) gives thresholds from 10 to 39.
      thresholds[i] = (int) random(10, 40);
    }
    thresholds[highFreqBand] = 10;
  }

  // end of setup //////////////////////////////////////////////////////
  // draw ///////////////////////////////////////////////
  public void draw() {

    mesh.beginDraw();

    if (bbackground) {
      if (distort) {
        mesh.background(255);
      } else {
        mesh.background(0);
      }
    }
    mesh.pushMatrix();
    // ROTX is applied about the Y axis and ROTY about the X axis, so a horizontal drag spins the
    // mesh around the vertical.
    mesh.translate(width/2, height/2);
    mesh.rotateY(ROTX);
    mesh.rotateX(ROTY);
    mesh.scale(SCALE);

    mesh.directionalLight(255, 255, 255, 0, -1, 0);
    // White background and the noise wireframe for one frame after a step, then back to the filled
    // blob.
    if (distort) {
      huModList.get(0).displayPerlinMesh();
      distort = false;
    } else {
      huModList.get(0).displayPerlinMeshBlob(bassampX, bassampY, bassampZ);
    }

    mesh.popMatrix();
    mesh.endDraw();
    // The buffer is drawn first, so the spectrum, bars and text land on top of it.
    image(mesh, 0, 0); 


    //audio monitor stuff //////////////////////////////////////////
    rectMode(CORNERS);
    // re-enable step detection once enough ms have passed since the last step
    if (!bcheckstep) {
      // Step detection stays off until checkNextStepMs have passed since the last hit.
      if (millis()-justCheckedStepMs>checkNextStepMs) {
        bcheckstep = true;
      }
    }

    dataFFT.forward(in.mix);
    // Averages 0, 1 and 2 are the lowest bands; they scale the Z, Y and X noise offsets
    // respectively.
    bassampZ = dataFFT.getAvg(0) * spectrumScale;  //frequency averages
    bassampY = dataFFT.getAvg(1) * spectrumScale;  //frequency averages
    bassampX = dataFFT.getAvg(2) * spectrumScale;  //frequency averages
    // draw out spectrum
    noFill();
    stroke(255, 100);
    for (int i=0; i < dataFFT.specSize(); i++)
    {
      // Each FFT bin is drawn as a one-pixel-wide column rising from the bottom edge.
      line(i, height, i, height - dataFFT.getBand(i) * spectrumScale);
    }
    // draw out frequency averages
    int barWidth = width / dataFFT.avgSize();

    stroke(255);
    for (int i = 0; i < dataFFT.avgSize(); i++)
    {
      // bstep is reset only when the loop reaches the step band, then set again only on a hit
      // outside the cooldown.
      if (stepBand == i) {
        fill(255, 200);
        bstep = false; 
        if (bcheckstep) {
          // A hit also starts the cooldown by recording the time and clearing bcheckstep.
          if (dataFFT.getAvg(i)*spectrumScale>thresholds[stepBand]) {
            bstep = true;
            distort = true; 
            totalSteps++; 
            justCheckedStepMs = millis();
            bcheckstep = false;
          }
        }
      } else {
        fill(255, 100);
      }
      rect(i*barWidth, height, i*barWidth + barWidth, height - dataFFT.getAvg(i)*spectrumScale);
    }
    // draw threshold level
    stroke(255, 0, 60);
    strokeWeight(5);
    // Thick line marks the active step threshold; the thin lines below mark every band's
    // threshold.
    line(0, height-thresholds[stepBand], width, height-thresholds[stepBand]); 
    stroke(255, 100, 160);
    strokeWeight(1);
    for (int i = 0; i <numberBands; i++) {
      line(i*barWidth, height-thresholds[i], i*barWidth + barWidth, height-thresholds[i]);
    }
    // indicator fading out after the last detected step
    fill(255, map(millis()-justCheckedStepMs, 0, checkNextStepMs, 255, 0));
    noStroke();
    ellipse(10, 10, 20, 20);
    audioDrawDebugInfo(barWidth);
  }



  public void audioDrawDebugInfo(int barWidth) {
    // indicate averages threshold band
    fill(255, 200);
    for (int i = 0; i < dataFFT.avgSize(); i++)
    {
      text(i, 2+i*barWidth, height-10);
    }

    // Each label lists the keys that raise and lower the value shown.
    text("thresholds[stepBand] [++|--]: "+thresholds[stepBand], 20, 20);
    text("step band [a+|s-]: "+stepBand, 20, 40);
    text("checkNextStepMs [w+|e-]: "+checkNextStepMs, 20, 60);
    text("totalSteps: "+totalSteps, 20, 80);
    text("th [v+|b-]: "+th, 20, 120);
    text("thresholds[th] [n+|m-]: "+thresholds[th], 20, 140);
    text("high freq band [d+|f-]: "+highFreqBand, 20, 160);
  }
  /////////////////////////////////////////////////
  
  class HuMod {
    int index;
    String fileName;
    String[] lines; 
    /**
     * Every triangle takes nine consecutive floats, so every loop over it steps by 9.
     */
    FloatList vList; // x1,y1,z1, x2,y2,z2, x3,y3,z3

    /**
     * Start values that any real y coordinate replaces during sortGeometry.
     */
    float minY = 1000000, maxY = -1000000;

    /**
     * The file is loaded and parsed in order, so modelPath must already be set.
     */
    HuMod(int i, String fileName) {
      vList = new FloatList(); 

      index = i;
      this.fileName = fileName;
      getGeometry();
      sortGeometry(); 
    }

    public void displayBaseMesh() {
      mesh.fill(150); 
      mesh.noStroke();
      mesh.beginShape(TRIANGLES);
      for (int i = 0; i<vList.size (); i+=9) {
        mesh.vertex(vList.get(i+0), vList.get(i+1), vList.get(i+2));
        mesh.vertex(vList.get(i+3), vList.get(i+4), vList.get(i+5));
        mesh.vertex(vList.get(i+6), vList.get(i+7), vList.get(i+8));
      }
      mesh.endShape(CLOSE);
    }


    public void displayPerlinMesh() {
      mesh.noFill();     
      // Dividing by SCALE undoes the scale transform, keeping lines about one pixel wide at any
      // zoom.
      float strokeWeight = 1.0f/SCALE; 
      mesh.strokeWeight(strokeWeight);
      mesh.stroke(150, 100); 
      float s = 0.5f;  
      mesh.beginShape(TRIANGLES);
      for (int i = 0; i<vList.size (); i+=9) {

        // Drawn again per triangle and per frame, so each triangle drifts at its own rate and the
        // wireframe jitters.
        float shiftRandom = random(0.001f, 0.005f);

        // noise returns 0 to 1, so each offset lies between 0 and 0.5 and only pushes corners in
        // the positive direction.
        float offset1X = s * noise(shiftRandom*millis(), vList.get(i+0));
        float offset1Y = s * noise(shiftRandom*millis(), vList.get(i+1));
        float offset1Z = s * noise(shiftRandom*millis(), vList.get(i+2));
        float offset2X = s * noise(shiftRandom*millis(), vList.get(i+3));
        float offset2Y = s * noise(shiftRandom*millis(), vList.get(i+4));
        float offset2Z = s * noise(shiftRandom*millis(), vList.get(i+5));
        float offset3X = s * noise(shiftRandom*millis(), vList.get(i+6));
        float offset3Y = s * noise(shiftRandom*millis(), vList.get(i+7));
        float offset3Z = s * noise(shiftRandom*millis(), vList.get(i+8));

        mesh.vertex(vList.get(i+0)+offset1X, vList.get(i+1)+offset1Y, vList.get(i+2)+offset1Z);
        mesh.vertex(vList.get(i+3)+offset2X, vList.get(i+4)+offset2Y, vList.get(i+5)+offset2Z);
        mesh.vertex(vList.get(i+6)+offset3X, vList.get(i+7)+offset3Y, vList.get(i+8)+offset3Z);
      }
      mesh.endShape(CLOSE);
    }


    public void displayPerlinMeshBlob(float bassX, float bassY, float bassZ) {
      mesh.fill(200); 

      float strokeWeight = 1.0f/SCALE; 
      mesh.strokeWeight(strokeWeight);
      mesh.stroke(150, 50); 
      // map does not clamp: a bass value of 100 gives 0.3, and values above 200 give more than
      // 0.5.
      float s = map(bassX, 0, 200, .1f, .5f);  
      float s2 = map(bassY, 0, 200, .1f, .5f);    
      float s3 = map(bassZ, 0, 200, .1f, .5f);        
      // A fixed time scale, unlike displayPerlinMesh, so the blob shifts smoothly from frame to
      // frame.
      float shift =.001f;

      mesh.beginShape(TRIANGLES);
      for (int i = 0; i<vList.size (); i+=9) {

        float offset1X = s * noise(shift*millis(), vList.get(i+0));
        float offset1Y = s2 * noise(shift*millis(), vList.get(i+1));
        float offset1Z = s3 * noise(shift*millis(), vList.get(i+2));
        float offset2X = s * noise(shift*millis(), vList.get(i+3));
        float offset2Y = s2 * noise(shift*millis(), vList.get(i+4));
        float offset2Z = s3 * noise(shift*millis(), vList.get(i+5));
        float offset3X = s * noise(shift*millis(), vList.get(i+6));
        float offset3Y = s2 * noise(shift*millis(), vList.get(i+7));
        float offset3Z = s3 * noise(shift*millis(), vList.get(i+8));

        mesh.vertex(vList.get(i+0)+offset1X, vList.get(i+1)+offset1Y, vList.get(i+2)+offset1Z);
        mesh.vertex(vList.get(i+3)+offset2X, vList.get(i+4)+offset2Y, vList.get(i+5)+offset2Z);
        mesh.vertex(vList.get(i+6)+offset3X, vList.get(i+7)+offset3Y, vList.get(i+8)+offset3Z);
      }
      mesh.endShape(CLOSE);
    }


    /**
     * Parses the loaded lines into vList, nine floats per triangle. A line starting with "vertex"
     * plus the next two lines give the triangle's three corners, read from tokens 1 to 3, and the
     * scan then skips past all three. All three lines are trimmed before splitting, so indented
     * files parse too. The last three lines are never examined.
     */
    public void sortGeometry() {
      int i = 0;
      while (i<lines.length-3) {
        lines[i] = trim(lines[i]); 
        String[] token = split(lines[i], " ");
        if (token[0].equals("vertex")) {
          lines[i+1] = trim(lines[i+1]); 
          lines[i+2] = trim(lines[i+2]); 
          String[] nlToken = split(lines[i+1], " ");
          String[] nlToken2 = split(lines[i+2], " ");
          vList.append(PApplet.parseFloat(token[1])); 
          vList.append(PApplet.parseFloat(token[2])); 
          vList.append(PApplet.parseFloat(token[3])); 
          vList.append(PApplet.parseFloat(nlToken[1])); 
          vList.append(PApplet.parseFloat(nlToken[2])); 
          vList.append(PApplet.parseFloat(nlToken[3])); 
          vList.append(PApplet.parseFloat(nlToken2[1])); 
          vList.append(PApplet.parseFloat(nlToken2[2])); 
          vList.append(PApplet.parseFloat(nlToken2[3])); 
          i+=3;
          continue;
        }
        i++;
      }

      // Starting at index 1 and stepping by 3 visits only the y coordinates.
      for (int j = 1; j<vList.size (); j+=3) {
        if (vList.get(j)<minY) {
          minY = vList.get(j);
        }
        if (vList.get(j)>maxY) {
          maxY = vList.get(j);
        }
      }

      // Subtracts the midpoint from that coordinate, centring it. For example, a range of 2 to 10
      // becomes -4 to 4.
      for (int j = 1; j<vList.size (); j+=3) {
        vList.set(j, vList.get(j)-((maxY+minY)/2));
      }
    }

    public void getGeometry() {
      // loadStrings returns null when the file cannot be read, which makes sortGeometry throw on
      // lines.length.
      lines = loadStrings(modelPath+fileName);
    }
  }

  ////////////////////////////////////// 


  public void initializeHuMod() {
    for (int i = 0; i<modelList.size (); i++) {
      // Each mesh's index matches its position in both lists.
      huModList.add( new HuMod( i, modelList.get(i) ) );
    }
  }

  public void getModelList() {

    File folder = new File(modelPath);
    // listFiles returns null when the folder does not exist, so a missing models folder throws
    // here, while getAudioList returns early.
    for (File file : folder.listFiles()) {
      if (file.isFile ())
        modelList.append(file.getName());
    }
    // Sorting makes the alphabetically first file become index 0, the mesh that draw shows.
    modelList.sort();
  }

  public void getAudioList() {

    File folder = new File(audioPath);
    // With no audio folder the list just stays empty.
    if (!folder.isDirectory()) return;
    for (File file : folder.listFiles()) {
      if (file.isFile ())
        audioList.append(file.getName());
    }
    audioList.sort();
  }

  float ROTX = PI; 
  float ROTY = PI;  
  float SCALE = 80;

  public void mouseDragged() {
    //rotate
    if (mouseButton == LEFT) {
      // 0.01 radians per pixel dragged, with both axes starting at PI.
      ROTX -= (mouseX-pmouseX) * 0.01f;
      ROTY -= (mouseY-pmouseY) * 0.01f;
    }
    // zoom
    if (mouseButton == RIGHT) {
      if (mouseY>pmouseY) {
        // Both branches add the signed drag distance, so dragging down by 10 pixels raises SCALE
        // by 10 and dragging up lowers it.
        SCALE += (mouseY-pmouseY);
      } else {
        SCALE += (mouseY-pmouseY);
      }

      // Keeps the scale at 1 or more. Dragging past zero bounces the value back up.
      SCALE = max(abs(SCALE), 1);
    }

    redraw();
  }

  public void keyReleased() {
  };

  public void keyPressed() {
    if (key == '+') {
      // These two keys have no bounds, so a threshold can go below zero.
      thresholds[stepBand]++;
    } else if (key == '-') {
      thresholds[stepBand]--;
    }
    if (key == 'v') {
      // th stays within 0 to 31 so thresholds[th] stays in range.
      th++;
      th = min(th, numberBands-1);
    } else if (key == 'b') {
      th--;
      th = max(th, 0);
    }

    // A separate if chain, so a single key press can match here as well as in the blocks above.
    if (key == 'n') {
      thresholds[th]++;
    } else if (key == 'm') {
      thresholds[th]--;
    } else if (key == 'a') {
      stepBand++;
      stepBand = min(stepBand, numberBands-1);
    } else if (key == 's') {
      stepBand--;
      stepBand = max(stepBand, 0);
    } else if (key == 'w') {
      // Changes the cooldown in 10 ms steps. There is no lower bound.
      checkNextStepMs+=10;
    } else if (key == 'e') {
      checkNextStepMs-=10;
    } else if (key == 'x') {
      bbackground = !bbackground;
    } else if (key == 'd') {
      highFreqBand++;
      highFreqBand=min(highFreqBand, numberBands-1);
    } else if (key == 'f') {
      highFreqBand--;
      highFreqBand=max(highFreqBand, 0);
    }
  }

  public static void main(String[] args) {
    // Launches the sketch by class name and passes any command-line arguments after it.
    String[] appletArgs = new String[] { "RELEARN_microMeshMonitor" };
    if (args != null) {
      PApplet.main(concat(appletArgs, args));
    } else {
      PApplet.main(appletArgs);
    }
  }
}
