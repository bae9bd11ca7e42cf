/*
 * Base MIDlet for the game: on start it reads the MIDlet-Version property into version while no
 * model is set, and attachDisplay makes the given view the current screen.
 */
package com.torretia.framework;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameFrameworkMIDlet extends MIDlet {

  public GameModel model;
  public static String version;
  
  public void pauseApp() {}
  
  public void startApp() {
    if (model == null) {
      version = getAppProperty("MIDlet-Version");
    }
  }

  public void destroyApp(boolean unconditional) {}

  public void attachDisplay(GameView view) {
    Display.getDisplay(this).setCurrent(view);
  }
}
