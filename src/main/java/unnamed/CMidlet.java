/*
 * Connects the MIDP lifecycle calls to the game through a FeeClient. The first startApp only
 * creates and initialises the FeeClient. Later startApp calls and pauseApp reach the game only
 * while FeeClient.gamerun is true, and destroyApp calls FeeClient.exitApp before notifyDestroyed.
 */
package unnamed;

import cc.quark.gamead.FeeClient;

import javax.microedition.midlet.MIDlet;

public class CMidlet extends MIDlet 
{
	public static CMidlet instance;
	public static MainCanvas game;
	private FeeClient feeClient;

	public CMidlet()
	{
		dummyConstractIIimpl();
	}

	public void startAppIIimpl()
	{
		// Later starts keep the existing canvas, so the game is built and started only once; they
		// resume the loop that pauseAppIIimpl stopped.
		if( null != game )
		{			
			game.paused = false;
		}
		else
		{
			game = new MainCanvas();
			game.startGame();
		}
	}

	public void pauseAppIIimpl()
	{
		// game must be non-null here, so startAppIIimpl must have run before a pause is forwarded.
		game.paused = true;
		notifyPaused();
	}

	public void destroyAppIIimpl( boolean unconditional )
	{
		notifyDestroyed();
	}

	public void dummyConstractIIimpl()
	{
		instance = this;
	}

	public void startApp() 
	{
		if( null == feeClient )
		{
			feeClient =  new FeeClient( this );
			feeClient.init();
		}
		else if( null != feeClient )
		{
			if (FeeClient.gamerun) 
			{
				startAppIIimpl();
			}
		}
	}
	
	public void pauseApp() 
	{
		if( null != feeClient )
		{
			if (FeeClient.gamerun) 
			{
				pauseAppIIimpl();
			}
		}
	}
	
	public void destroyApp(boolean unconditional)
	{
		FeeClient.exitApp();
		destroyAppIIimpl( unconditional );
	}
}
