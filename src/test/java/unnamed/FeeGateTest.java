/*
 * Launches the MIDlet without marking the fee as paid and checks that startApp creates no game and
 * no canvas.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import cc.quark.gamead.FeeClient;

public class FeeGateTest {

    @Test
    public void unpaidStartStaysAtTheGate() throws Exception {
        Game.launch();
        assertNotNull(CMidlet.instance);
        assertFalse(FeeClient.gamerun);
        CMidlet.instance.startApp();
        Thread.sleep(500);
        assertNull(CMidlet.game);
        assertNull(MainCanvas.instance);
    }
}
