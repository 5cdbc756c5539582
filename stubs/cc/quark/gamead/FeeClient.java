// Stand-in for the fee platform's client, which no registry serves. It is billing, so it always
// answers unpaid: init() leaves gamerun false and nothing here sets it, so CMidlet stays at its
// fee gate.
package cc.quark.gamead;

import javax.microedition.midlet.MIDlet;

public class FeeClient {

    public static boolean gamerun = false;

    public FeeClient(MIDlet midlet) {
    }

    // Asks the fee platform whether the game is paid for; the stand-in has no platform to ask.
    public void init() {
    }

    // Called by CMidlet.destroyApp before it destroys itself; the stand-in has nothing to close.
    public static void exitApp() {
    }
}
