/*
 * Checks that the client's parsers turn packets (written big-endian through DataOutputStream) and
 * record tables (built by table()) into the game's model objects. Most readers write into static
 * fields of Animator, Actor and CWidgetBase, so setUp clears them and sets up a level-10 leader
 * with 100 hp whose Animator is also CGame.player, and tearDown drops them again. Each test writes
 * one packet, hands it to a reader and first asserts that the returned offset equals the packet
 * length, which shows every field was consumed; then it checks the values.
 */
package com.tencent.qqxlzhangqu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The data model fed bytes built here: packets big-endian as GLLib's network readers, record tables in
 * the little-endian table format (version, count, offsets, records).
 */
@RunWith(RobolectricTestRunner.class)
public class WorldDataTest {
    static final int POTION = 40001;   // above 32767: quest task ids are unsigned
    /**
     * In tables ids are written low byte first: 500 gives bytes 244 and 1.
     */
    static final int SWORD = 500;
    static final int SHIELD_BUFF = 77;

    /**
     * Every test writes into out; packet() takes what has accumulated so far.
     */
    ByteArrayOutputStream bytes;
    DataOutputStream out;

    @Before
    public void setUp() {
        bytes = new ByteArrayOutputStream();
        out = new DataOutputStream(bytes);
        // These statics would otherwise carry quests, bag slots, shortcuts and cooldowns from one
        // test into the next.
        Animator.resetQuests();
        Animator.clearBagSlots();
        Animator.modeFlags = 0;
        java.util.Arrays.fill(Animator.shortcutIds, 0);
        CWidgetBase.initCooldowns();
        Actor.fightMode = 0;
        Actor.leader = new Actor(null);
        Actor.leader.body = new Animator();
        Actor.leader.body.level = 10;
        Actor.leader.body.setHp(100);
        CGame.player = Actor.leader.body;
    }

    @After
    public void tearDown() {
        Actor.leader = null;
        CGame.player = null;
        // no scene of an earlier game stays without its leader
        CGame.stage = null;
    }

    /**
     * Returns the bytes written since the last call and empties the buffer, so a test can build
     * several packets in turn.
     */
    byte[] packet() {
        byte[] data = bytes.toByteArray();
        bytes.reset();
        return data;
    }

    /** One-record table: version 1, count 1, offset 0, then the record. */
    static byte[] table(int... record) {
        // Bytes 0-1 hold version 1 and bytes 2-3 count 1, both little-endian; bytes 4-5 hold
        // offset 0, and the record begins at byte 6. Each int keeps only its low 8 bits.
        byte[] data = new byte[6 + record.length];
        data[0] = 1;
        data[2] = 1;
        for (int i = 0; i < record.length; i++) {
            data[6 + i] = (byte) record[i];
        }
        return data;
    }

    @Test
    public void ownCharacterRecordGivesWhatThePanelShows() throws IOException {
        // The order must match readFull exactly; one missing or extra field shifts every later
        // read and breaks the length check.
        out.writeByte(1);            // kind (side)
        out.writeByte(0);            // subKind
        out.writeByte(2);            // job
        out.writeShort(0);           // nameRef
        out.writeShort(0);
        out.writeShort(0);
        out.writeByte(35);           // level
        out.writeInt(1234);          // experience
        for (int i = 0; i < 4; i++) {
            out.writeInt(0);         // points, points, charm, status bits
        }
        out.writeByte(0);            // face
        out.writeInt(0);
        out.writeInt(0);
        out.writeInt(0);
        // Written big-endian as bytes 4,3,2,1; the reader puts 1 in primaryLow and 4 in
        // secondaryHigh.
        out.writeInt(0x04030201);    // packed pairs
        out.writeInt(0);
        out.writeInt(0);
        out.writeByte(0);
        out.writeInt(12);            // scene
        out.writeInt(500);           // currency
        out.writeInt(0);
        out.writeInt(0);
        out.writeShort(0);
        out.writeByte(0);
        out.writeByte(0);            // no records
        out.writeByte(4);            // attributes: hp 70000 as two shorts, max hp 90000
        // 70000 is 0x11170: low short 4464, high short 1. 90000 splits to 24464 and 1. The reader
        // must join them as low plus high shifted left by 16.
        out.writeShort(70000 & 0xffff);
        out.writeShort(70000 >> 16);
        out.writeShort(90000 & 0xffff);
        out.writeShort(90000 >> 16);
        byte[] name = "Hero".getBytes("UTF-8");
        // The length byte counts the trailing zero: "Hero" gives 4 + 1 = 5.
        out.writeByte(name.length + 1);
        out.write(name);
        out.writeByte(0);
        byte[] data = packet();

        Animator hero = new Animator();
        assertEquals(data.length, hero.readFull(data, 0));
        assertEquals("35", hero.getDisplayText(41));
        assertEquals("Hero", hero.getDisplayText(43));
        assertEquals(1234, hero.getExperience());
        assertEquals(12, hero.sceneId);
        assertEquals(70000, hero.getHp());
        assertEquals(90000, hero.getMaxHp());
        assertEquals(1, Animator.primaryLow);
        assertEquals(4, Animator.secondaryHigh);
    }

    @Test
    public void buffsAndShortcutsAreRead() throws IOException {
        // Buff record: id at bytes 0-1, icon at 2, name byte length at 4, UTF-16LE name from 6
        // ("Shield" is 12 bytes).
        byte[] name = "Shield".getBytes("UTF-16LE");
        int[] record = new int[6 + name.length];
        record[0] = SHIELD_BUFF;
        record[2] = 9;               // icon
        record[4] = name.length;
        for (int i = 0; i < name.length; i++) {
            record[6 + i] = name[i];
        }
        MessageEntry.load(table(record));
        // A count of 1, the buff id, then 30; the test expects getExpiry to give it back times
        // 1000.
        out.writeByte(1);
        out.writeShort(SHIELD_BUFF);
        out.writeInt(30);
        byte[] data = packet();
        Animator hero = new Animator();
        assertEquals(data.length, hero.readBuffs(data, 0));
        // The lookup goes by icon (9), not by buff id (77).
        MessageEntry buff = hero.findBuff(9);
        assertNotNull(buff);
        assertEquals("Shield", buff.getName());
        assertEquals(30000, buff.getExpiry());

        // A count of 2 and then slot/id pairs. Slot 3 takes POTION, slot 12 is consumed but not
        // stored, and slot 2 keeps the 0 from setUp.
        out.writeByte(2);
        out.writeByte(3);
        out.writeShort(POTION);
        out.writeByte(12);           // not a shortcut slot: read and dropped
        out.writeShort(SWORD);
        data = packet();
        assertEquals(data.length, Animator.readShortcutIds(data, 0));
        assertEquals(POTION, Animator.shortcutIds[3]);
        assertEquals(0, Animator.shortcutIds[2]);
    }

    @Test
    public void questTaskCountsItemsAndCompletes() throws IOException {
        out.writeByte(1);            // one quest
        out.writeInt(7);             // id
        out.writeByte(1);            // type 1: counted tasks
        out.writeByte(0);            // side quest
        out.writeByte(5);
        out.writeByte(0);
        out.writeByte(2);            // state: running
        out.writeShort(3);           // slot
        out.writeByte(0);            // no title
        out.writeByte(1);            // one task: 3 of the potion
        out.writeShort(POTION);
        out.writeShort(3);
        // Saved progress lists the task's item and its count so far, 0.
        out.writeByte(1);            // saved progress
        out.writeShort(POTION);
        out.writeShort(0);
        byte[] data = packet();
        assertEquals(data.length, Animator.readQuests(data, 0));
        Mission quest = Animator.quests[Animator.findQuestIndex(7)];

        // Column 5 of the task holds the progress: 2 after the first event, with the state still
        // 2, and 3 after the second, which meets the required 3. The quest completes, and
        // findCompletedQuest returns its index, 0.
        Skill2 stack = new Skill2();
        stack.id = POTION;
        stack.points = 2;
        Animator.bagSlots[0] = stack;
        Animator.dispatchItemEvent(POTION, 2, 0, 0);
        assertEquals(2, quest.tasks[0][5]);
        assertEquals(2, quest.state);

        stack.points = 3;
        Animator.dispatchItemEvent(POTION, 1, 0, 0);
        assertEquals(3, quest.tasks[0][5]);
        assertTrue(quest.isCompleted());
        assertEquals(0, Animator.findCompletedQuest());
    }

    @Test
    public void wearCheckGoesByJobSideAndLevel() {
        // Equipment record layout: id at bytes 0-1, wear slot at 5, required level at 8, job at 9,
        // side at 10, top enhancement at 11.
        int[] record = new int[28];
        record[0] = SWORD & 0xff;
        record[1] = SWORD >> 8;
        record[5] = 0;               // wear slot
        record[8] = 20;              // required level
        record[9] = 2;               // required job
        record[10] = 1;              // required side
        Role.loadRecords(table(record));
        Role sword = new Role(SWORD, 0, 1, 1);
        assertEquals(0, Role.slotOf(Role.indexOfId(SWORD)));
        Animator hero = CGame.player;
        hero.jobId = 2;
        hero.kind = 1;
        hero.level = 20;
        // The results traced: every rule met gives 0; a wrong job gives 3; a wrong side (kind)
        // gives 4; level 19 below the required 20 gives 5. A level equal to the requirement
        // passes.
        assertEquals(0, sword.checkState(true, hero));
        hero.jobId = 1;
        assertEquals(3, sword.checkState(true, hero));
        hero.jobId = 2;
        hero.kind = 0;
        assertEquals(4, sword.checkState(true, hero));
        hero.kind = 1;
        hero.level = 19;
        assertEquals(5, sword.checkState(true, hero));
    }

    @Test
    public void anotherPlayersRecordIsReadWithoutItsActor() throws IOException {
        // as the stand-in's writePlayer: traits, job, health, max, mana, max, x, y, experience, level, name
        out.writeByte(0);
        out.writeByte(2);
        out.writeInt(90);
        out.writeInt(120);
        out.writeShort(40);
        out.writeShort(60);
        out.writeShort(320);
        out.writeShort(240);
        out.writeInt(0);
        out.writeByte(7);
        byte[] name = "friend".getBytes("UTF-8");
        out.writeByte(name.length + 1);
        out.write(name);
        out.writeByte(0);
        // no gear, side, money, vip, rank, no title, mask, no buffs, title style, a title text of 130 bytes, speeds
        out.write(new byte[3]);
        out.writeInt(0);
        out.write(new byte[6]);
        // The length byte 131 covers the 130 text bytes plus the terminator.
        out.writeByte(131);
        out.write(new byte[131]);
        out.write(new byte[2]);
        byte[] data = packet();
        // no actor took it (the stage's players are full): the record is still read to its end
        assertEquals(data.length, Actor.readBlock(10001, data, 0));
        // scratchData keeps the fields of the record just read.
        assertEquals("friend", Actor.scratchData.name);
        assertEquals(320, Actor.scratchData.posX);
    }

    @Test
    public void aFullFlagSetTakesNoNinthId() {
        // Starting from null gives an empty set. Ids 1 to 8 fill its eight entries and 9 is
        // refused. Flag 1 for id 3 lowers it, after which 9 fits; the set is reset to null so
        // later tests start empty.
        Actor.markedIds = null;
        for (int id = 1; id <= 9; id++) {
            Actor.setMarkedId(0, id);
        }
        assertTrue(Actor.isMarkedId(8));
        assertFalse(Actor.isMarkedId(9));
        // a lowered flag frees its entry for the next
        Actor.setMarkedId(1, 3);
        Actor.setMarkedId(0, 9);
        assertTrue(Actor.isMarkedId(9));
        Actor.markedIds = null;
    }

    /**
     * Writes the piece state that follows an equipment id, both in worn-piece and in bag packets.
     * Its one socket, holding 5, makes countFilled return 1.
     */
    void writePieceState(int durability, int quality, int plus) throws IOException {
        out.writeShort(durability);  // current
        out.writeShort(100);         // max
        out.writeByte(0);            // not bound
        out.writeShort(0);
        out.writeByte(quality);
        out.writeByte(plus);
        out.writeByte(0);            // orientation
        out.writeByte(0);
        out.writeByte(0);            // no bonus attributes
        out.writeByte(1);            // one socket
        out.writeShort(5);
    }

    @Test
    public void wornPiecesAreReadAndAnUnknownOneIsSkipped() throws IOException {
        int[] record = new int[28];
        record[0] = SWORD & 0xff;
        record[1] = SWORD >> 8;
        record[11] = 5;              // enhancement up to +5
        Role.loadRecords(table(record));
        out.writeByte(2);
        out.writeByte(0);
        // With no table record for 999, its state is still read through, so the sword that follows
        // starts at the right offset.
        out.writeShort(999);         // no such record: read, then dropped
        writePieceState(10, 1, 1);
        out.writeByte(0);
        out.writeShort(SWORD);
        // Enhancement 2 is below the record's 5, so isUpgradable holds.
        writePieceState(80, 3, 2);
        byte[] data = packet();
        Animator hero = new Animator();
        assertEquals(data.length, hero.readWornPieceDetails(data, 0));
        Role sword = hero.wornPieces[0];
        assertEquals(SWORD, sword.getId());
        assertEquals(80, sword.durability);
        assertEquals(100, sword.maxDurability);
        assertEquals(3, sword.getQuality());
        assertEquals(2, sword.getEnhanceLevel());
        assertEquals(1, sword.countFilled());
        assertTrue(sword.isUpgradable());
    }

    @Test
    public void bagHoldsAStackAndAPieceOfEquipment() throws Exception {
        Skill2.load(table(POTION & 0xff, POTION >> 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        int[] record = new int[28];
        record[0] = SWORD & 0xff;
        record[1] = SWORD >> 8;
        Role.loadRecords(table(record));
        // the object table (data.pack) gives each id its category: 2 stacks, 3 equipment
        Field objects = CGame.class.getDeclaredField("objects");
        objects.setAccessible(true);
        objects.set(null, new int[][] {{POTION, 2}, {SWORD, 3}});
        out.writeByte(2);
        out.writeByte(0);            // slot 0: 7 potions
        out.writeShort(POTION);
        out.writeShort(7);
        out.writeByte(4);            // slot 4: the sword
        out.writeShort(SWORD);
        writePieceState(80, 3, 2);
        byte[] data = packet();
        assertEquals(data.length, Animator.readBagSlots(data, 0));
        assertEquals(POTION, Animator.bagSlots[0].getId());
        assertEquals(7, Animator.bagSlots[0].getDisplayCount());
        Role sword = (Role) Animator.bagSlots[4];
        assertEquals(SWORD, sword.getId());
        // The sword in slot 4 reports 4 as its owner id.
        assertEquals(4, sword.getOwnerId());
        assertEquals(80, sword.durability);
    }

    @Test
    public void learnedSkillsAreRead() throws IOException {
        byte[] name = "Slash".getBytes("UTF-16LE");
        // Skill record: id at byte 0, name byte length at 37, UTF-16LE name from 39.
        int[] record = new int[41 + name.length];
        record[0] = 61;
        record[37] = name.length;
        for (int i = 0; i < name.length; i++) {
            record[39 + i] = name[i];
        }
        SkillSprite.load(table(record));
        out.writeByte(1);
        out.writeShort(61);
        out.writeByte(3);            // level
        out.writeInt(5000);          // cooldown
        out.writeShort(0);
        out.writeByte(0);
        out.writeInt(0);             // none left
        byte[] data = packet();
        assertEquals(data.length, Animator.readLearnedSkills(data, 0));
        SkillSprite slash = Animator.learnedSkills[0];
        assertEquals(61, slash.getId());
        assertEquals("Slash", slash.getName());
        assertEquals(3, slash.level);
        assertEquals(0, slash.getOwnerId());
    }

    @Test
    public void potionIsRefusedDuringItsCooldownAndAllowedAfter() {
        // Skill2 record: id at bytes 0-1, level range at 6-7, own and shared cooldowns in seconds
        // at 8 and 9.
        int[] record = new int[17];
        record[0] = POTION & 0xff;
        record[1] = POTION >> 8;
        record[6] = 1;               // levels 1..50
        record[7] = 50;
        record[8] = 3;               // own cooldown 3 s
        record[9] = 1;               // shared cooldown 1 s
        Skill2.load(table(record));
        Skill2 potion = new Skill2(POTION, 0, 5, 0);
        Animator.bagSlots[0] = potion;
        // The first check passes and, as the next assert shows, starts the cooldown, so an
        // immediate retry returns 11.
        assertEquals(0, potion.canUse(null));
        assertEquals(11, potion.canUse(null));
        GLLib.frameTime = 2000;
        // With 2000 ms per frame, one update leaves 1000 of the 3000 ms own cooldown, so the
        // potion is still refused; the second update ends it.
        CWidgetBase.updateCooldowns();
        assertEquals(11, potion.canUse(null));
        CWidgetBase.updateCooldowns();
        assertEquals(0, potion.canUse(null));
    }
}
