/*
 * Checks the byte layout that MainCanvas's private saveSlot and loadSlot write to and read from
 * the record store "dgt", reaching them by reflection through call(). Slot n is stored in record n
 * + 3. Each slot holds 50 ints of the slot's stage table, a unit count, one 21-byte block per
 * unit, the turn count, a further byte and then flag bytes. Record 2 keeps one int per slot, the
 * slot's scene, which a fresh MainCanvas reads back.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Game.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The record layout of a save slot in the record store "dgt". */
public class SaveRecordTest {

    @BeforeClass
    public static void setUp() throws Exception {
        pausedAtTitle();
    }

    /**
     * Looks up a method by name with a single int parameter and invokes it on the shared canvas,
     * so private slot routines can be driven with a slot number.
     */
    static void call(String name, int slot) throws Exception {
        Method method = MainCanvas.class.getDeclaredMethod(name, new Class[] {int.class});
        method.setAccessible(true);
        method.invoke(canvas, new Object[] {new Integer(slot)});
    }

    static byte[] record(int no) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("dgt", false);
        byte[] data = rs.getRecord(no);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void savedSlotHoldsStatsUnitsTurnAndFlags() throws Exception {
        openMap(5, 12, 12, new int[0][]);
        MainCanvas.currentSlot = 2;
        // 1234 is a marker value: the record must copy the table of currentSlot 2, not that of the
        // slot being saved.
        GameData.stageData[2][3][1] = 1234;
        Unit hero = place(13, 3, 2, 7);
        hero.health = 321;
        hero.facingLeft = true;
        place(4, 29, 9, 1);
        MainCanvas.turnCount = 6;
        canvas.eventFlagB = true;
        call("saveSlot", 3);

        // Slot 3 is written to record 3 + 3 = 6.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record(6)));
        for (int i = 0; i < 10; i++)
            for (int j = 0; j < 5; j++)
                assertEquals(GameData.stageData[2][i][j], in.readInt());
        assertEquals(2, in.readByte());
        assertEquals(13, in.readByte());
        assertEquals(5, in.readByte());
        assertEquals(2, in.readByte());
        assertEquals(7, in.readByte());
        assertEquals(3, in.readInt());
        assertEquals(321, in.readInt());
        assertEquals(hero.skillPoints, in.readInt());
        assertEquals(hero.moveType, in.readInt());
        // A zero byte here comes from facingLeft being true; the load test writes 1 and gets
        // facingLeft false.
        assertEquals(0, in.readByte());
        // Skips the second unit's block: four bytes, four ints and the facing byte, 21 bytes in
        // all.
        in.skipBytes(4 + 16 + 1);
        assertEquals(6, in.readByte());
        in.readByte();
        assertEquals(0, in.readByte());
        assertEquals(1, in.readByte());
        DataInputStream slots = new DataInputStream(new ByteArrayInputStream(record(2)));
        // Offset 12 is slot 3's int, 3 × 4, and should hold scene 5 from openMap.
        slots.skipBytes(12);
        assertEquals(5, slots.readInt());
    }

    @Test
    public void loadedSlotRebuildsUnitsAndStats() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 50; i++)
            out.writeInt(i == 6 * 5 + 3 ? 150 : 7);
        out.writeByte(1);
        out.writeByte(16);
        out.writeByte(3);
        out.writeByte(4);
        out.writeByte(5);
        out.writeInt(6);
        out.writeInt(99);
        out.writeInt(2);
        out.writeInt(3);
        out.writeByte(1);
        out.writeByte(9);
        out.writeByte(11);
        for (int i = 0; i < 8; i++)
            out.writeByte(i == 7 ? 1 : 0);
        RecordStore rs = RecordStore.openRecordStore("dgt", true);
        // setRecord needs an existing record id, so empty records are added until id 4 exists.
        while (rs.getNumRecords() < 4)
            rs.addRecord(null, 0, 0);
        rs.setRecord(4, bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();

        openMap(0, 12, 12, new int[0][]);
        place(0, -1, 1, 1);
        MainCanvas.currentSlot = 1;
        call("loadSlot", 1);
        // The unit placed before loading must be replaced, leaving only the unit from the record.
        assertEquals(1, map().minions.size());
        Unit hero = (Unit) map().minions.elementAt(0);
        assertEquals(16, hero.kind);
        assertEquals(4, hero.col);
        assertEquals(5, hero.row);
        assertEquals(6, hero.level);
        assertEquals(150, hero.attackPower);
        assertEquals(99, hero.health);
        assertEquals(2, hero.skillPoints);
        assertFalse(hero.facingLeft);
        assertEquals(9, MainCanvas.turnCount);
        assertTrue(canvas.eventFlagH);
    }

    @Test
    public void slotScenesSurviveARestart() throws Exception {
        openMap(8, 12, 12, new int[0][]);
        call("saveSlot", 2);
        // Constructing a MainCanvas may replace the static instance, so it is restored for later
        // tests.
        MainCanvas running = MainCanvas.instance;
        try {
            assertEquals(8, new MainCanvas().savedSlots[2]);
        } finally {
            MainCanvas.instance = running;
        }
    }
}
