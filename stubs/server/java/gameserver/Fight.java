/*
 * Part of the game-server stand-in (GameServer): the fights of one connection, written from the
 * client's readers (CGame.readFight, Actor.queueHitBlock). The monsters of the map get a level
 * by their place and hit points by their level; the own character's skills damage them by its
 * level, the monster's level and chance; a monster that survives hits back; a dead one drops a
 * pelt into the bag and comes back after RESPAWN_MS; a guard that runs out is taken back. Skills are refused (a text id) without the
 * level, on cooldown, without mana or out of range. Mana comes back while the character rests.
 */
package gameserver;

import gameserver.GameServer.Character;
import gameserver.GameServer.GameMap;
import gameserver.GameServer.Items;
import gameserver.GameServer.Packet;
import gameserver.GameServer.Skills;

import java.util.Random;

class Fight {
    static final int CMD_TARGET = 12023;
    /** Refusals (the client's text table). */
    static final int TEXT_COOLDOWN = 3601;
    static final int TEXT_MANA = 3604;
    static final int TEXT_DEAD = 3614;
    static final int TEXT_RANGE = 3620;
    static final int TEXT_LEVEL = 3621;
    static final int RESPAWN_MS = 5000;
    /** Type codes of the hit records (Actor.toWireType): the own character, a monster. */
    static final int CODE_PLAYER = 2;
    static final int CODE_MONSTER = 3;
    /** The monsters' side (the character's is 0): other sides are hostile. */
    static final int WILD = 1;
    /** Max health of the character (its attribute 2 in the login). */
    static final int MAX_HEALTH = 120;
    /** Max mana (attribute 5 in the login); MANA_BACK of it comes back each tick of the timer once no skill was cast for REST_MS. */
    static final int MAX_MANA = 60;
    static final int MANA_BACK = 2;
    static final int REST_MS = 10000;

    static class Monster {
        int id;
        int x;
        int y;
        int level;
        int health;
        long diedAt;

        int maxHealth() {
            return 30 + 20 * level;
        }
    }

    final Character c;
    final Monster[] monsters;
    final long[] lastUse = new long[Skills.NAME.length];
    long guardUntil;
    /** The last cast, at first the login. */
    long castAt = System.currentTimeMillis();
    private final Random random = new Random();

    Fight(Character c) {
        this.c = c;
        int n = 0;
        for (int[] a : GameMap.ACTORS) {
            n += a[0] == 20000 ? 1 : 0;
        }
        monsters = new Monster[n];
        n = 0;
        for (int[] a : GameMap.ACTORS) {
            if (a[0] == 20000) {
                Monster m = new Monster();
                m.id = a[1];
                m.x = a[2];
                m.y = a[3];
                m.level = 1 + n;
                m.health = m.maxHealth();
                monsters[n++] = m;
            }
        }
    }

    Monster monster(int id) {
        for (Monster m : monsters) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** The monsters' states: the push that follows the login. */
    synchronized byte[] states() {
        Packet p = new Packet(CMD_TARGET, 0).u16(0).u8(0);
        p.u8(monsters.length);
        for (Monster m : monsters) {
            p.u16(20000).i32(m.id).i32(m.health).i32(m.maxHealth()).u8(WILD);
        }
        return p.u8(0).bytes();
    }

    /**
     * 12023: u16 cast sequence at 6, u8 learned skill index at 8, i32 target id at 9, u8 target
     * type code at 13. The answer (CGame.readFight) carries the casts, states and buffs; drop is
     * set to the bag update of a kill.
     */
    synchronized byte[] cast(byte[] packet, int session, long now, Packet[] drop) {
        int seq = (packet[6] & 255) << 8 | packet[7] & 255;
        int index = packet[8] & 255;
        int target = (packet[9] & 255) << 24 | (packet[10] & 255) << 16 | (packet[11] & 255) << 8 | packet[12] & 255;
        int code = packet[13] & 255;
        Packet p = new Packet(CMD_TARGET, session);
        if (index >= c.skills.length) {
            return p.u16(0).u8(0).u8(0).u8(0).bytes();
        }
        int skill = c.skills[index];
        int k = skill - Skills.SLASH;
        Monster m = code == CODE_MONSTER ? monster(target) : null;
        int refusal = 0;
        if (c.health <= 0) {
            refusal = TEXT_DEAD;
        } else if (c.level < Skills.LEVEL[k]) {
            refusal = TEXT_LEVEL;
        } else if (now - lastUse[k] < Skills.COOLDOWN[k]) {
            refusal = TEXT_COOLDOWN;
        } else if (c.mana < Skills.COST[k]) {
            refusal = TEXT_MANA;
        } else if (Skills.TARGETED[k] && (m == null || m.health <= 0 || distance(m) > Skills.RANGE[k] * 16 + 16)) {
            refusal = TEXT_RANGE;
        }
        if (refusal != 0) {
            // the cast's record without hits (a cast with none gets hits foretold, Actor.collectHits)
            return p.u16(refusal).u8(1).u16(10000).i32(0).u16(seq).u16(skill).u8(0).u16(0).u8(0).u8(0).bytes();
        }
        lastUse[k] = now;
        castAt = now;
        c.mana -= Skills.COST[k];
        p.u16(0);
        int buffs = 0;
        if (Skills.TARGETED[k]) {
            // damage: the skill's power grows with the level, less the monster's level, and chance
            int damage = Math.max(1, Skills.POWER[k] * (4 + 3 * c.level) / 4 + random.nextInt(3 + 2 * c.level) - m.level);
            m.health = Math.max(0, m.health - damage);
            if (m.health == 0) {
                m.diedAt = now;
                c.give(Items.PELT, 1);
                drop[0] = new Packet(GameServer.CMD_COMMAND, 0);
                GameServer.writeBag(drop[0].u8(1).u8(1), c);
            }
            boolean back = m.health > 0;
            p.u8(back ? 2 : 1);
            hits(p.u16(10000).i32(0).u16(seq).u16(skill), CODE_MONSTER, m.id, 1, damage);
            if (back) {
                // the monster hits back (with the slash's record): its level against the guard
                int hurt = Math.max(1, (3 + 3 * m.level + random.nextInt(2 + m.level)) / (now < guardUntil ? 2 : 1));
                c.health = Math.max(0, c.health - hurt);
                hits(p.u16(20000).i32(m.id).u16(0).u16(Skills.SLASH), CODE_PLAYER, 0, 1, hurt);
            }
            p.u8(2);
            p.u16(20000).i32(m.id).i32(m.health).i32(m.maxHealth()).u8(WILD);
        } else {
            p.u8(1);
            int heal = 0;
            if (skill == Skills.HEAL) {
                heal = Math.min(MAX_HEALTH - c.health, Skills.POWER[k] * (2 + c.level));
                c.health += heal;
            } else {
                guardUntil = now + Skills.BUFF_SECONDS * 1000L;
                buffs = 1;
            }
            hits(p.u16(10000).i32(0).u16(seq).u16(skill), CODE_PLAYER, 0, 0, heal);
            p.u8(1);
        }
        p.u16(10000).i32(0).i32(c.health).i32(MAX_HEALTH).u8(0);
        p.u8(buffs);
        if (buffs > 0) {
            p.u16(10000).i32(0).u16(Skills.BUFF).i32(Skills.BUFF_SECONDS);
        }
        return p.bytes();
    }

    /** A hit block of one record: type code, id, flags (1 a loss), value; slot 0. */
    private static void hits(Packet p, int code, int id, int flags, int value) {
        p.u8(1).u8(code).i32(id).u8(flags).u16(value).u16(0);
    }

    private int distance(Monster m) {
        return (int) Math.round(Math.hypot(c.x - m.x, c.y - m.y));
    }

    /** The mana that came back while resting, as the update of attribute 4 (CGame.readCommandAnswer); null when none did. */
    synchronized byte[] rest(long now) {
        if (c.mana >= MAX_MANA || now - castAt < REST_MS) {
            return null;
        }
        c.mana = Math.min(MAX_MANA, c.mana + MANA_BACK);
        return new Packet(GameServer.CMD_COMMAND, 0).u8(1).u8(4).u8(4).i32(c.mana).bytes();
    }

    /**
     * The monsters dead for RESPAWN_MS come back at full health (their states), and a guard that ran out
     * ends (its buff with 0 seconds); null when neither happened.
     */
    synchronized byte[] respawns(long now) {
        int n = 0;
        for (Monster m : monsters) {
            n += m.health == 0 && now - m.diedAt >= RESPAWN_MS ? 1 : 0;
        }
        boolean guardEnded = guardUntil != 0 && now >= guardUntil;
        if (n == 0 && !guardEnded) {
            return null;
        }
        Packet p = new Packet(CMD_TARGET, 0).u16(0).u8(0).u8(n);
        for (Monster m : monsters) {
            if (m.health == 0 && now - m.diedAt >= RESPAWN_MS) {
                m.health = m.maxHealth();
                p.u16(20000).i32(m.id).i32(m.health).i32(m.maxHealth()).u8(WILD);
            }
        }
        if (!guardEnded) {
            return p.u8(0).bytes();
        }
        guardUntil = 0;
        return p.u8(1).u16(10000).i32(0).u16(Skills.BUFF).i32(0).bytes();
    }
}
