package soap2;

import com.torretia.framework.GameFrameworkMIDlet;

import unnamed.GameState;

/**
  * The <samp>SnakesOnAPlane</samp> application class.
  */

public class SnakesOnAPlane extends GameFrameworkMIDlet { 
  
  public static final int C_SPEEDTAG_INITMODEL=0;
  
  /**
    * Called by the system to start the application; creates and
    * initialises the game model on first start.
    */
  public void startApp() {
	  // The framework's own start runs before the model is created.
	  super.startApp();
	  // The null check keeps one model across repeated startApp calls, so resuming after a pause
	  // keeps the game's state.
	  if (model == null) {
		model = new GameState(this); 
        model.init();	  
	  }
    }   
}
