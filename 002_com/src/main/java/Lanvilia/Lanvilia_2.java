package Lanvilia;

import com.torretia.framework.GameFrameworkMIDlet;

import unnamed.BlokusGameScreen;
import unnamed.GameSession;

public class Lanvilia_2 extends GameFrameworkMIDlet
{
	
	public BlokusGameScreen game;
	
  public void destroyApp(boolean unconditional)
  {
  // Spielstand beim Beenden sichern, wenn ein Spiel läuft (Zustand 6) und der Modus nicht 3 ist
  if(game.state==6 && GameSession.gameMode!=3)
   game.saveGame(); 
  }

  public void startApp()
  {
    super.startApp();

    // startApp runs again after every resume, so the screen and its thread are created only on the
    // first call.
    if (game == null) {
      game = new BlokusGameScreen(this);
      // One tick runs before the loop thread starts, so the first frame does not begin from the
      // raw initial state.
      game.tick();
      game.startThread();
    }
  }
}
