/*
 * Stand-in for the game's server (a game server is not rebuilt): one small program on 127.0.0.1,
 * written from the client's readers, that lets the game client log in and enter the world.
 * - Server list: an HTTP GET on the list port answers "0#127.0.0.1:<game port>", the body
 *   ServerConfigLoader reads.
 * - Game protocol on the game port: packets of a big-endian u16 total length, u16 command and
 *   u16 session, data from byte 6 (as TCP.receive and CGame.createPacket frame them); numbers are
 *   big-endian, strings are [u8 L][L-1 bytes UTF-8][0].
 * It keeps a small world of its own (one character per account, two maps with NPCs and monsters,
 * items, skills, a quest) and answers from that state in the record layouts the client's parsers
 * read. The accounts are the sign-in stand-in's list: the file named by the system property
 * "wtlogin.accounts", else src/main/assets/wtlogin_accounts.txt.
 *
 * Commands: 10000 login (client: str account) is answered by 10000 with u8 result (0 ok, 1 unknown
 * account) and, on 0, the own character (Animator.readFull), bag (Animator.readBagSlots), the
 * skill table (SkillSprite.load) and learned skills (Animator.readLearnedSkills), shortcuts
 * (Animator.readShortcutIds), quests (Animator.readQuests), buffs (Animator.readBuffs) and the scene
 * (CGame.readScene). 12010 (a walked path) moves the character, and goes on to the other players in its scene
 * as 12010 (u8 type code, i32 id, x, y, u8 n, steps: Actor.queueMoveSteps); they see it appear at its login and leave
 * at its logout by 12011 (CGame.readActors), as it sees them and the wandering monster, whose steps are 12010s too. 11001 (a chat line: str) is echoed
 * as str speaker, str line; 11002 (u8 group) is answered by u8 group and its names (writeGroup); 11003 (str name)
 * by that player's gear (writeView).
 * 12000 (CGame.executeCommand: i32 values) [3, scene id] takes a portal there (the answer has no update; 12012
 * warps the character, Actor.parseSkill, and 12013 brings the scene, CGame.readScene), [5, bag slot, 0] uses a stack of the bag, [6, quest id] hands the
 * quest in, [8, goods index, count] buys from the shop, [7, bag slot] wears a piece of gear or the mount,
 * [9, item id] takes it off, [12] lists the storage, [11, bag slot, storage slot] puts a bag item into an empty
 * storage slot, [10, storage slot] takes it out into the bag, [13]
 * asks for the shop's goods, [14, quest id] where the quest's target is, [15] raises the downed character; the answer is u8 n updates, each a kind byte and its data
 * (CGame.readCommandAnswer): 1 the bag, 2 a quest's state, 3 a quest done, 4 an attribute (u8 key, i32
 * value), 5 the currencies, 6 a message (u16 text id), 7 what is worn (Animator.readWornPieces, readEquipment), 8 the
 * storage (Animator.readStorageSlots), 9 the goods, 10 a place (i32 x, y, object id).
 * 12023 (a skill on a target, Actor.buildTargetPacket) is answered, and the monsters' states are pushed
 * after the login and when they come back, by Fight.java (CGame.readFight), as is the mana that comes back while
 * the character rests (a 12000 update of attribute 4).
 * Every other request is answered by an empty packet of its command.
 *
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=gameserver.GameServer -Dexec.args="8700 8701"
 * (server-list port, game port); then run the game with -Dserverlist.url=http://127.0.0.1:8700/
 */
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class GameServer {
    public static final int CMD_LOGIN = 10000;
    public static final int CMD_PATH = 12010;
    public static final int CMD_COMMAND = 12000;
    public static final int CMD_CHAT = 11001;
    public static final int CMD_GROUP = 11002;
    public static final int CMD_VIEW = 11003;
    public static final int CMD_ACTORS = 12011;
    public static final int CMD_WARP = 12012;
    public static final int CMD_SCENE = 12013;
    /** Type codes of the actor packets (Actor.fromWireType): another player, a monster. */
    static final int CODE_PLAYER = 2;
    static final int CODE_MONSTER = 3;

    /** A character of an account. */
    public static class Character {
        /** The id other players' clients know it by (their actor of type 10001). */
        public int id;
        public String name;
        public int job = 1;
        public int level = 1;
        public int experience;
        public int x;
        public int y;
        public int sceneId = GameMap.ID;
        public int money = 100;
        public int gold;
        public int health = 120;
        public int mana = 60;
        /** Bag: {slot, item id, count} (a piece of gear or a mount counts 1). */
        public int[][] bag = {{0, Items.HERB, 5}, {1, Items.SWORD, 1}, {2, Items.HORSE, 1}, {3, Items.WOOD_SWORD, 1}};
        public int[] skills = {Skills.SLASH, Skills.HEAL, Skills.GUARD, Skills.WHIRL};
        /** Shortcut bar: {slot, skill or item id}; slots 5..9 are its second page. */
        public int[][] shortcuts = {{0, Skills.SLASH}, {1, Skills.HEAL}, {2, Items.HERB}, {3, Skills.GUARD}, {5, Skills.WHIRL}};
        /** Quests taken: id (a task's progress is the bag's count of its item). */
        public int questId = Quest.ID;
        public boolean questDone;
        /** Storage in towns: {slot, item id, count}, slots 0..19. */
        public int[][] store = {};
        /** Worn: the weapon and the mount (item ids, 0 none). */
        public int weapon;
        public int mount;

        /** Items of id in the bag. */
        public synchronized int count(int id) {
            int n = 0;
            for (int[] item : bag) {
                n += item[1] == id ? item[2] : 0;
            }
            return n;
        }

        /** Adds count of item id: to its stack, else in the first free slot. */
        public synchronized void give(int id, int count) {
            for (int[] item : bag) {
                if (item[1] == id && Items.isStack(id)) {
                    item[2] += count;
                    return;
                }
            }
            int slot = 0;
            while (slotItem(slot) != null) {
                slot++;
            }
            int[][] more = java.util.Arrays.copyOf(bag, bag.length + 1);
            more[bag.length] = new int[] {slot, id, count};
            bag = more;
        }

        /** Takes count of item id from the bag; an emptied stack leaves it. */
        synchronized void take(int id, int count) {
            for (int[] item : bag) {
                int n = item[1] == id ? Math.min(count, item[2]) : 0;
                item[2] -= n;
                count -= n;
            }
            int kept = 0;
            for (int[] item : bag) {
                if (item[2] > 0) {
                    bag[kept++] = item;
                }
            }
            bag = java.util.Arrays.copyOf(bag, kept);
        }

        synchronized int[] slotItem(int slot) {
            for (int[] item : bag) {
                if (item[0] == slot) {
                    return item;
                }
            }
            return null;
        }
    }

    /** Item ids. */
    /** Item ids (the client's data tables, src/main/data/tables.txt, describe them). */
    public static final class Items {
        public static final int HERB = 1;
        public static final int SWORD = 2;
        public static final int HORSE = 3;
        public static final int PELT = 4;
        /** A sword of level 1, any job (the client's table 6 says the same). */
        public static final int WOOD_SWORD = 5;
        /** Health a herb gives. */
        public static final int HEAL = 50;
        /** The sword's level and job (the client's table 6 says the same). */
        public static final int SWORD_LEVEL = 5;
        public static final int SWORD_JOB = 1;

        static boolean isStack(int id) {
            return id == HERB || id == PELT;
        }

        static boolean isWeapon(int id) {
            return id == SWORD || id == WOOD_SWORD;
        }
    }

    /** The shop: {item id, count, price}; bought with money. */
    public static final int[][] GOODS = {{Items.HERB, 1, 10}, {Items.PELT, 1, 30}};

    /**
     * Skill ids (101, 102, ...; the client's table 2 gives them type 4) and per skill its name, text, mana cost, cooldown (ms), range (16-pixel
     * cells), level needed, power, and whether it aims at a monster (Fight uses them). GUARD gives
     * buff BUFF (halved hurt) for BUFF_SECONDS.
     */
    public static final class Skills {
        public static final int SLASH = 101;
        public static final int HEAL = 102;
        public static final int GUARD = 103;
        public static final int WHIRL = 104;
        public static final String[] NAME = {"劈砍", "疗伤", "护体", "旋风斩"};
        public static final String[] TEXT = {"对一个敌人造成伤害。", "恢复自己的气血。", "一段时间内受到的伤害减半。", "重创一个敌人。"};
        public static final int[] COST = {5, 10, 8, 15};
        public static final int[] COOLDOWN = {2000, 8000, 12000, 6000};
        public static final int[] RANGE = {5, 0, 0, 5};
        public static final int[] LEVEL = {1, 1, 1, 3};
        public static final int[] POWER = {4, 10, 0, 8};
        public static final boolean[] TARGETED = {true, false, false, true};
        /** Shared cooldown of all skills (ms). */
        public static final int SHARED_COOLDOWN = 1000;
        public static final int BUFF = 2;
        public static final int BUFF_SECONDS = 5;
    }

    /**
     * The skills as SkillSprite.load reads them (little-endian): u16 version, u16 count, u16
     * offsets, then per skill 37 bytes (id at 0, icon frame at 24 (sprite 2's icons are 8..15), mana cost at 36) and the name
     * and text as u16 length + UTF-16LE.
     */
    static byte[] skillTable() {
        Packet records = new Packet();
        int[] offsets = new int[Skills.NAME.length];
        for (int i = 0; i < Skills.NAME.length; i++) {
            offsets[i] = records.size();
            byte[] fixed = new byte[37];
            fixed[0] = (byte) (Skills.SLASH + i);
            fixed[9] = (byte) Skills.SHARED_COOLDOWN;
            fixed[10] = (byte) (Skills.SHARED_COOLDOWN >> 8);
            fixed[18] = (byte) (Skills.TARGETED[i] ? 1 : 0);
            fixed[24] = (byte) (8 + i);
            fixed[36] = (byte) Skills.COST[i];
            byte[] name = Skills.NAME[i].getBytes(StandardCharsets.UTF_16LE);
            byte[] text = Skills.TEXT[i].getBytes(StandardCharsets.UTF_16LE);
            records.raw(fixed).le16(name.length).raw(name).le16(text.length).raw(text);
        }
        Packet table = new Packet().le16(1).le16(offsets.length);
        for (int offset : offsets) {
            table.le16(offset);
        }
        return table.raw(records.bytes()).bytes();
    }

    /** The quest: bring COUNTS[i] of item TARGETS[i] (wolves drop the pelts), for REWARD money. */
    public static final class Quest {
        public static final int ID = 1;
        public static final String TITLE = "初入江湖";
        public static final int[] TARGETS = {Items.PELT};
        public static final int[] COUNTS = {3};
        public static final int REWARD = 100;
        /** Where the quest's wolves are (map pixels, beside monster 3). */
        public static final int PLACE_X = 192;
        public static final int PLACE_Y = 320;
    }

    /** The one map: 20 x 15 tiles of 32 pixels, walled, with NPCs and monsters. */
    public static final class GameMap {
        public static final int ID = 1;
        public static final String NAME = "新手村";
        public static final int COLS = 20;
        public static final int ROWS = 15;
        public static final int TILE = 32;
        /** Data id of the NPCs (table 1), record id of the monsters (table 0). */
        public static final int NPC = 1;
        public static final int MONSTER = 1;
        public static final int SPAWN_X = 320;
        public static final int SPAWN_Y = 240;
        /** Actors: {type, id, x, y, data id}; 20001 an NPC, 20000 a monster. */
        public static final int[][] ACTORS = {
            {20001, 1, 256, 160, NPC}, {20001, 2, 416, 160, NPC},
            {20000, 3, 160, 352, MONSTER}, {20000, 4, 480, 352, MONSTER}, {20000, 5, 544, 288, MONSTER},
            {20000, 6, 544, 96, MONSTER},
        };
        /** The last monster is not in the scene's list: it appears by an actor packet and wanders (startWandering). */
        public static final int WANDERER = 6;
        /** Its walking speed (pixels a second) and its steps, at most WANDER_RANGE pixels from its place. */
        static final int WANDER_SPEED = 48;
        static final int WANDER_RANGE = 32;

        /** The second map, through the portal: a cave of CAVE_COLS x CAVE_ROWS tiles with an NPC (its actors as ACTORS'). */
        public static final int CAVE_ID = 2;
        public static final String CAVE_NAME = "山洞";
        public static final int CAVE_COLS = 24;
        public static final int CAVE_ROWS = 16;
        public static final int[][] CAVE_ACTORS = {{20001, 1, 384, 224, NPC}};
        /**
         * Portals (type 30000 actors, labelled with the target scene's name: the client hands the target scene id to
         * the server when its character comes near): {scene, id, x, y, target scene, x, y there}. Each stands at the
         * centre of a 16-pixel tile, where a walk ends (within 20 pixels of it wherever the walk stops in the tile).
         */
        public static final int[][] PORTALS = {{ID, 7, 72, 104, CAVE_ID, 128, 96}, {CAVE_ID, 2, 72, 72, ID, 128, 160}};

        /** The border of each map; on the first, a wall of tile column 6, rows 2 to 5. */
        static boolean isWall(int scene, int col, int row) {
            int cols = scene == CAVE_ID ? CAVE_COLS : COLS;
            int rows = scene == CAVE_ID ? CAVE_ROWS : ROWS;
            return col == 0 || row == 0 || col == cols - 1 || row == rows - 1 || scene == ID && col == 6 && row >= 2 && row <= 5;
        }
    }

    private final File accountList;
    private final Map<String, Character> characters = new HashMap<String, Character>();
    /** The logged-in characters and their connections' streams. */
    private final Map<Character, OutputStream> online = new HashMap<Character, OutputStream>();
    private final HttpServer http;
    private final ServerSocket game;

    public GameServer(int listPort, int gamePort, File accountList) throws IOException {
        this.accountList = accountList;
        InetAddress host = InetAddress.getByName("127.0.0.1");
        game = new ServerSocket(gamePort, 8, host);
        http = HttpServer.create(new InetSocketAddress(host, listPort), 0);
        http.createContext("/", this::serverList);
    }

    public static void main(String[] args) throws IOException {
        String list = System.getProperty("wtlogin.accounts", "src/main/assets/wtlogin_accounts.txt");
        GameServer server = new GameServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(list));
        server.start();
        System.out.println("server list http://127.0.0.1:" + server.listPort() + "/, game 127.0.0.1:" + server.gamePort());
    }

    public void start() {
        http.start();
        Thread accept = new Thread(() -> {
            while (!game.isClosed()) {
                try {
                    Socket socket = game.accept();
                    Thread connection = new Thread(() -> serve(socket));
                    connection.setDaemon(true);
                    connection.start();
                } catch (IOException e) {
                    // closed
                }
            }
        });
        accept.setDaemon(true);
        accept.start();
    }

    public void stop() throws IOException {
        http.stop(0);
        game.close();
    }

    public int listPort() {
        return http.getAddress().getPort();
    }

    public int gamePort() {
        return game.getLocalPort();
    }

    /** The account's character, made on its first login; null for an account not in the list. */
    public synchronized Character character(String account) throws IOException {
        Character character = characters.get(account);
        if (character == null && isAccount(account)) {
            character = new Character();
            character.id = 1 + characters.size();
            character.name = "侠客" + account;
            character.x = GameMap.SPAWN_X;
            character.y = GameMap.SPAWN_Y;
            characters.put(account, character);
        }
        return character;
    }

    /** 11002: u8 group, u8 count, names: friends (1) are the other accounts' characters; the team (2) is the own one and them. */
    private void writeGroup(Packet p, Character own, int group) throws IOException {
        java.util.List<String> names = new java.util.ArrayList<String>();
        if (group == 2) {
            names.add(own.name);
        }
        for (String line : Files.readAllLines(accountList.toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            Character other = words.length >= 2 ? character(words[0]) : null;
            if (other != null && other != own) {
                names.add(other.name);
            }
        }
        p.u8(group).u8(names.size());
        for (String name : names) {
            p.str(name);
        }
    }

    /** The character of that name, or null. */
    private synchronized Character named(String name) {
        for (Character c : characters.values()) {
            if (c.name.equals(name)) {
                return c;
            }
        }
        return null;
    }

    /**
     * 11003: u8 0 and the character's gear in detail (Animator.readBasic; readWornPieceDetails: per worn piece u8 0, its
     * id and Role.readState; readEquipmentDetails: per special piece its id, durability and no entries), or u8 1.
     */
    static void writeView(Packet p, Character c) {
        if (c == null) {
            p.u8(1);
            return;
        }
        p.u8(0).u8(0).u8(0).u8(0).u8(c.job).u16(0).u8(c.level).i32(c.health).i32(120).u16(c.mana).u16(60).u8(0);
        p.i32(0).i32(0).u8(0).u8(0).u8(0).str(c.name);
        p.u8(c.weapon != 0 ? 1 : 0);
        if (c.weapon != 0) {
            p.u8(0).u16(c.weapon).u16(40).u16(40).u8(0).u16(0).u8(1).u8(0).u8(0).u8(0).u8(0).u8(0);
        }
        p.u8(c.mount != 0 ? 1 : 0);
        if (c.mount != 0) {
            p.u16(c.mount).u16(100).u8(0);
        }
    }

    private boolean isAccount(String account) throws IOException {
        for (String line : Files.readAllLines(accountList.toPath(), StandardCharsets.UTF_8)) {
            String[] words = line.trim().split("\\s+");
            if (words.length >= 2 && words[0].equals(account)) {
                return true;
            }
        }
        return false;
    }

    private void serverList(HttpExchange exchange) throws IOException {
        byte[] body = ("0#127.0.0.1:" + gamePort()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ------------------------------------------------------------------------------------------
    // game connection

    private void serve(Socket socket) {
        Character character = null;
        Fight fight = null;
        java.util.List<byte[]> pushes = new java.util.ArrayList<byte[]>();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            while (true) {
                int length = in.readUnsignedShort();
                byte[] packet = new byte[length];
                packet[0] = (byte) (length >> 8);
                packet[1] = (byte) length;
                in.readFully(packet, 2, length - 2);
                int command = (packet[2] & 255) << 8 | packet[3] & 255;
                int session = (packet[4] & 255) << 8 | packet[5] & 255;
                Packet answer = new Packet(command, session);
                if (command == CMD_LOGIN) {
                    character = character(readString(packet, 6));
                    answer.u8(character == null ? 1 : 0);
                    if (character != null) {
                        writeLogin(answer, character);
                        fight = startFight(character, out);
                        pushes.add(fight.states());
                        pushes.add(enter(character, out, fight));
                        startWandering(fight, out);
                    }
                } else if (command == Fight.CMD_TARGET && fight != null && length >= 14) {
                    Packet[] drop = new Packet[1];
                    answer = null;
                    int mana = character.mana;
                    pushes.add(fight.cast(packet, session, System.currentTimeMillis(), drop));
                    if (character.mana != mana) {
                        // the mana the skill cost: attribute 4 (CGame.readCommandAnswer)
                        pushes.add(new Packet(CMD_COMMAND, 0).u8(1).u8(4).u8(4).i32(character.mana).bytes());
                    }
                    if (drop[0] != null) {
                        pushes.add(drop[0].bytes());
                    }
                } else if (command == CMD_PATH && character != null && length >= 17) {
                    walk(character, packet);
                    // the others in the scene see the path: the type code and id before the start and steps
                    Packet echo = new Packet(CMD_PATH, 0).u8(CODE_PLAYER).i32(character.id).raw(java.util.Arrays.copyOfRange(packet, 6, 10));
                    tell(character, echo.raw(java.util.Arrays.copyOfRange(packet, 16, length)).bytes());
                } else if (command == CMD_COMMAND && character != null && length == 14 && packet[9] == 3) {
                    // [3, event]: a portal's event takes the character to its target scene
                    answer.u8(0);
                    pushes.addAll(portal(character, packet[13], out, fight));
                } else if (command == CMD_COMMAND && character != null) {
                    command(character, packet, answer);
                } else if (command == CMD_CHAT && character != null) {
                    answer.str(character.name).str(readString(packet, 6));
                } else if (command == CMD_GROUP && character != null) {
                    writeGroup(answer, character, packet[6] & 255);
                } else if (command == CMD_VIEW && character != null) {
                    writeView(answer, named(readString(packet, 6)));
                }
                synchronized (out) {
                    if (answer != null) {
                        out.write(answer.bytes());
                    }
                    for (byte[] push : pushes) {
                        out.write(push);
                    }
                    out.flush();
                }
                pushes.clear();
            }
        } catch (IOException e) {
            // the client left
        }
        if (character != null) {
            leave(character);
        }
    }

    /**
     * A login: the character is online; the others in its scene see it appear (the actor packet), and the answer
     * is the packet of what it sees appear: the wandering monster and the other players there.
     */
    private byte[] enter(Character c, OutputStream out, Fight fight) throws IOException {
        Packet seen = new Packet(CMD_ACTORS, 0);
        java.util.List<Character> others = new java.util.ArrayList<Character>();
        synchronized (online) {
            online.put(c, out);
            for (Character other : online.keySet()) {
                if (other != c && other.sceneId == c.sceneId) {
                    others.add(other);
                }
            }
        }
        Fight.Monster wanderer = c.sceneId == GameMap.ID ? fight.monster(GameMap.WANDERER) : null;
        seen.u8((wanderer != null ? 1 : 0) + others.size());
        if (wanderer != null) {
            writeMonster(seen.u8(CODE_MONSTER).i32(wanderer.id), wanderer);
        }
        for (Character other : others) {
            writePlayer(seen.u8(CODE_PLAYER).i32(other.id), other);
        }
        tell(c, writePlayer(new Packet(CMD_ACTORS, 0).u8(1).u8(CODE_PLAYER).i32(c.id), c).u8(0).bytes());
        return seen.u8(0).bytes();
    }

    /**
     * A portal's event (GameMap.PORTALS) in the character's scene: the others there see it leave, it is warped
     * (Actor.parseSkill) to the target scene, which it is sent (CGame.readScene) with the monsters' states, and it
     * enters there (enter).
     */
    private java.util.List<byte[]> portal(Character c, int event, OutputStream out, Fight fight) throws IOException {
        java.util.List<byte[]> packets = new java.util.ArrayList<byte[]>();
        for (int[] portal : GameMap.PORTALS) {
            if (portal[0] == c.sceneId && portal[4] == event) {
                leave(c);
                c.sceneId = portal[4];
                c.x = portal[5];
                c.y = portal[6];
                packets.add(new Packet(CMD_WARP, 0).u8(CODE_PLAYER).i32(0).i32(0).u16(c.x).u16(c.y).u16(0).u16(c.sceneId).bytes());
                Packet scene = new Packet(CMD_SCENE, 0);
                writeScene(scene, c.sceneId);
                packets.add(scene.bytes());
                packets.add(fight.states());
                packets.add(enter(c, out, fight));
                break;
            }
        }
        return packets;
    }

    /** The character logs out: the others in its scene see it leave. */
    private void leave(Character c) {
        synchronized (online) {
            online.remove(c);
        }
        tell(c, new Packet(CMD_ACTORS, 0).u8(0).u8(1).u8(CODE_PLAYER).i32(c.id).bytes());
    }

    /** Sends the packet to the other characters online in c's scene. */
    private void tell(Character c, byte[] packet) {
        java.util.List<OutputStream> outs = new java.util.ArrayList<OutputStream>();
        synchronized (online) {
            for (Map.Entry<Character, OutputStream> e : online.entrySet()) {
                if (e.getKey() != c && e.getKey().sceneId == c.sceneId) {
                    outs.add(e.getValue());
                }
            }
        }
        for (OutputStream out : outs) {
            try {
                synchronized (out) {
                    out.write(packet);
                    out.flush();
                }
            } catch (IOException e) {
                // that client left
            }
        }
    }

    /**
     * Another player's record (Actor.parseSprite): traits, job, health, max health, mana, max mana, x, y,
     * experience, attribute 18, name, worn (Animator.readEquipment, readWornPieces: none), side, money, vip, rank,
     * title, mask, buffs, title style and text, walking and riding speed.
     */
    static Packet writePlayer(Packet p, Character c) {
        p.u8(0).u8(c.job).i32(c.health).i32(120).u16(c.mana).u16(60).u16(c.x).u16(c.y).i32(c.experience).u8(c.level);
        p.str(c.name).u8(0).u8(0).u8(0).i32(c.money).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0).u8(0);
        return p.u8(WALK_SPEED).u8(RIDE_SPEED);
    }

    /** A monster's record (Actor.parseObject): data id, job, health, max health, x, y, flags, side, buffs, speed. */
    static Packet writeMonster(Packet p, Fight.Monster m) {
        return p.u16(GameMap.MONSTER).u8(0).i32(m.health).i32(m.maxHealth()).u16(m.x).u16(m.y).u8(0).u8(Fight.WILD).u8(0).u8(GameMap.WANDER_SPEED);
    }

    /** The wandering monster takes a step of a tile now and then, near its place, while it lives: its path goes to the client. */
    private static void startWandering(Fight fight, OutputStream out) {
        java.util.Random random = new java.util.Random();
        java.util.Timer timer = new java.util.Timer(true);
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                Fight.Monster m = fight.monster(GameMap.WANDERER);
                byte[] path;
                synchronized (fight) {
                    int dir = random.nextInt(4);
                    int dx = dir == 0 ? GameMap.TILE : dir == 1 ? -GameMap.TILE : 0;
                    int dy = dir == 2 ? GameMap.TILE : dir == 3 ? -GameMap.TILE : 0;
                    int[] home = GameMap.ACTORS[GameMap.ACTORS.length - 1];
                    if (m.health <= 0 || Math.abs(m.x + dx - home[2]) > GameMap.WANDER_RANGE || Math.abs(m.y + dy - home[3]) > GameMap.WANDER_RANGE) {
                        return;
                    }
                    path = new Packet(CMD_PATH, 0).u8(CODE_MONSTER).i32(m.id).u16(m.x).u16(m.y).u8(1).u8(dx).u8(dy).bytes();
                    m.x += dx;
                    m.y += dy;
                }
                try {
                    synchronized (out) {
                        out.write(path);
                        out.flush();
                    }
                } catch (IOException e) {
                    cancel();
                }
            }
        }, 1500, 1500);
    }

    /** The fights of a connection; a timer pushes the monsters and the mana that come back. */
    private static Fight startFight(Character character, OutputStream out) {
        Fight fight = new Fight(character);
        java.util.Timer timer = new java.util.Timer(true);
        timer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
                long now = System.currentTimeMillis();
                byte[] respawns = fight.respawns(now);
                byte[] mana = fight.rest(now);
                try {
                    synchronized (out) {
                        if (respawns != null) {
                            out.write(respawns);
                        }
                        if (mana != null) {
                            out.write(mana);
                        }
                        out.flush();
                    }
                } catch (IOException e) {
                    cancel();
                }
            }
        }, 500, 500);
        return fight;
    }

    /** 12010: start x, y (pixels) at 6 and 8, step count at 16, then dx, dy bytes from 17. */
    private static void walk(Character character, byte[] packet) {
        int x = (short) ((packet[6] & 255) << 8 | packet[7] & 255);
        int y = (short) ((packet[8] & 255) << 8 | packet[9] & 255);
        int steps = packet[16] & 255;
        for (int i = 0; i < steps && 18 + 2 * i < packet.length; i++) {
            x += packet[17 + 2 * i];
            y += packet[18 + 2 * i];
        }
        character.x = x;
        character.y = y;
    }

    /** 12000: use a stack, hand the quest in or buy; the answer's updates (see the top). */
    static void command(Character c, byte[] packet, Packet answer) {
        int[] v = new int[(packet.length - 6) / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = (packet[6 + 4 * i] & 255) << 24 | (packet[7 + 4 * i] & 255) << 16 | (packet[8 + 4 * i] & 255) << 8 | packet[9 + 4 * i] & 255;
        }
        int[] item = v.length >= 2 && v[0] == 5 ? c.slotItem(v[1]) : null;
        if (item != null && item[1] == Items.HERB) {
            c.take(Items.HERB, 1);
            c.health = Math.min(120, c.health + Items.HEAL);
            writeBag(answer.u8(2).u8(1), c);
            answer.u8(4).u8(0).i32(c.health);
        } else if (v.length >= 2 && v[0] == 6 && v[1] == c.questId && !c.questDone && c.count(Quest.TARGETS[0]) >= Quest.COUNTS[0]) {
            c.take(Quest.TARGETS[0], Quest.COUNTS[0]);
            c.questDone = true;
            c.money += Quest.REWARD;
            writeBag(answer.u8(3).u8(1), c);
            answer.u8(3).i32(c.questId).u8(5).i32(c.money).i32(c.gold);
        } else if (v.length >= 3 && v[0] == 8 && v[1] >= 0 && v[1] < GOODS.length && v[2] > 0) {
            int[] goods = GOODS[v[1]];
            if (c.money < goods[2] * v[2]) {
                answer.u8(1).u8(6).u16(TEXT_NO_MONEY);
            } else {
                c.money -= goods[2] * v[2];
                c.give(goods[0], goods[1] * v[2]);
                writeBag(answer.u8(2).u8(1), c);
                answer.u8(5).i32(c.money).i32(c.gold);
            }
        } else if (v.length >= 2 && v[0] == 14 && v[1] == c.questId) {
            answer.u8(1).u8(10).i32(Quest.PLACE_X).i32(Quest.PLACE_Y).i32(0);
        } else if (v.length >= 1 && v[0] == 13) {
            // Animator.readGoods: capacity, mode (1: bought with money), count, {id, value (the count given), price, stock}
            answer.u8(1).u8(9).u8(GOODS.length).u8(1).u8(GOODS.length);
            for (int[] goods : GOODS) {
                answer.u16(goods[0]).u16(goods[1]).i32(goods[2]).i32(-1);
            }
        } else if (v.length >= 2 && v[0] == 7 && c.slotItem(v[1]) != null && !Items.isStack(c.slotItem(v[1])[1])) {
            int id = c.slotItem(v[1])[1];
            if (id == Items.SWORD && (c.level < Items.SWORD_LEVEL || c.job != Items.SWORD_JOB)) {
                answer.u8(1).u8(6).u16(TEXT_CANNOT_WEAR);
                return;
            }
            c.take(id, 1);
            int old = Items.isWeapon(id) ? c.weapon : c.mount;
            if (old != 0) {
                c.give(old, 1);
            }
            if (Items.isWeapon(id)) {
                c.weapon = id;
            } else {
                c.mount = id;
            }
            writeWorn(writeBag(answer.u8(2).u8(1), c).u8(7), c);
        } else if (v.length >= 2 && v[0] == 9 && v[1] != 0 && (v[1] == c.weapon || v[1] == c.mount)) {
            if (v[1] == c.weapon) {
                c.weapon = 0;
            } else {
                c.mount = 0;
            }
            c.give(v[1], 1);
            writeWorn(writeBag(answer.u8(2).u8(1), c).u8(7), c);
        } else if (v.length >= 1 && v[0] == 12) {
            writeItems(answer.u8(1).u8(8), c.store);
        } else if (v.length >= 3 && v[0] == 11 && c.slotItem(v[1]) != null && v[2] >= 0 && v[2] < 20 && stored(c, v[2]) == null) {
            int[] put = c.slotItem(v[1]).clone();
            c.take(put[1], put[2]);
            c.store = java.util.Arrays.copyOf(c.store, c.store.length + 1);
            c.store[c.store.length - 1] = new int[] {v[2], put[1], put[2]};
            writeItems(writeBag(answer.u8(2).u8(1), c).u8(8), c.store);
        } else if (v.length >= 2 && v[0] == 10 && stored(c, v[1]) != null) {
            int[] out = stored(c, v[1]);
            c.store = java.util.Arrays.stream(c.store).filter(kept -> kept != out).toArray(int[][]::new);
            c.give(out[1], out[2]);
            writeItems(writeBag(answer.u8(2).u8(1), c).u8(8), c.store);
        } else if (v.length >= 1 && v[0] == 15 && c.health == 0) {
            // the downed character rises where it lies, at full health
            c.health = Fight.MAX_HEALTH;
            answer.u8(1).u8(4).u8(0).i32(c.health);
        } else {
            answer.u8(0);
        }
    }

    /** The stored item of slot, or null. */
    static int[] stored(Character c, int slot) {
        for (int[] item : c.store) {
            if (item[0] == slot) {
                return item;
            }
        }
        return null;
    }

    /** Text id of "this can't be worn" (level or job). */
    static final int TEXT_CANNOT_WEAR = 3502;

    /** Animator.readWornPieces (count, {id, +N}) and readEquipment (count, {id}): the weapon, the mount. */
    static void writeWorn(Packet p, Character c) {
        p.u8(c.weapon != 0 ? 1 : 0);
        if (c.weapon != 0) {
            p.u16(c.weapon).u8(0);
        }
        p.u8(c.mount != 0 ? 1 : 0);
        if (c.mount != 0) {
            p.u16(c.mount);
        }
    }

    /** Walking and riding speed, pixels a second. */
    static final int WALK_SPEED = 64;
    static final int RIDE_SPEED = 96;

    /** Text id (the client's text table) of "not enough money". */
    static final int TEXT_NO_MONEY = 3500;

    /**
     * Animator.readBagSlots: count, then per item slot and id and what CGame.readItems reads for its kind: a
     * stack's count, a piece of gear's state (Role.readState), a mount's entries (Skill.readEntries).
     */
    static synchronized Packet writeBag(Packet p, Character c) {
        return writeItems(p, c.bag);
    }

    /** The bag's layout for a list of items (also the storage's, Animator.readStorageSlots). */
    static Packet writeItems(Packet p, int[][] bag) {
        p.u8(bag.length);
        for (int[] item : bag) {
            p.u8(item[0]).u16(item[1]);
            if (Items.isStack(item[1])) {
                p.u16(item[2]);
            } else if (Items.isWeapon(item[1])) {
                // durability 40/40, not bound, height 0, quality 1, +0, orientation 0, posY 0, no stats, no sockets
                p.u16(40).u16(40).u8(0).u16(0).u8(1).u8(0).u8(0).u8(0).u8(0).u8(0);
            } else {
                p.u8(0);
            }
        }
        return p;
    }

    private static String readString(byte[] data, int offset) {
        int length = data[offset] & 255;
        return length == 0 ? "" : new String(data, offset + 1, length - 1, StandardCharsets.UTF_8);
    }

    /** The login answer after its result byte: character, bag, skills, shortcuts, quests, buffs, scene. */
    static void writeLogin(Packet p, Character c) {
        // Animator.readFull
        p.u8(0).u8(0).u8(c.job).u16(0).u16(0).u16(0).u8(c.level).i32(c.experience);
        p.i32(0).i32(0).i32(0).i32(0).u8(0);
        p.i32(c.x).i32(c.y).i32(0).i32(0).i32(GameMap.SPAWN_X).i32(GameMap.SPAWN_Y).u8(0).i32(c.sceneId);
        p.i32(c.money).i32(c.gold).i32(0).u16(0).u8(0);
        p.u8(0); // records
        short[] attributes = new short[37];
        attributes[0] = (short) c.health;
        attributes[2] = 120;
        attributes[4] = (short) c.mana;
        attributes[5] = 60;
        attributes[16] = WALK_SPEED; // walking speed, and riding speed (Animator.getMoveSpeed)
        attributes[17] = RIDE_SPEED;
        p.u8(attributes.length);
        for (short attribute : attributes) {
            p.u16(attribute);
        }
        p.str(c.name);
        writeBag(p, c);
        // the skill table (SkillSprite.load), then Animator.readLearnedSkills: count, {SkillSprite.readFrom}
        p.block(skillTable());
        p.u8(c.skills.length);
        for (int skill : c.skills) {
            p.u16(skill).u8(1).i32(Skills.COOLDOWN[skill - Skills.SLASH]).u16(Skills.RANGE[skill - Skills.SLASH]).u8(0).i32(0);
        }
        // Animator.readShortcutIds: count, {slot, id}
        p.u8(c.shortcuts.length);
        for (int[] shortcut : c.shortcuts) {
            p.u8(shortcut[0]).u16(shortcut[1]);
        }
        // Animator.readQuests: count, {Mission.readRecord, Mission.readBody}; type 1 (defeat), state 2 going on or 5 done
        p.u8(1).i32(c.questId).u8(1).u8(0).u8(1).u8(0).u8(c.questDone ? 5 : 2).u16(0);
        byte[] title = Quest.TITLE.getBytes(StandardCharsets.UTF_16LE);
        p.u8(title.length + 1).raw(title).u8(0);
        p.u8(Quest.TARGETS.length);
        for (int i = 0; i < Quest.TARGETS.length; i++) {
            p.u16(Quest.TARGETS[i]).u16(Quest.COUNTS[i]);
        }
        p.u8(Quest.TARGETS.length);
        for (int i = 0; i < Quest.TARGETS.length; i++) {
            p.u16(Quest.TARGETS[i]).u16(c.questDone ? Quest.COUNTS[i] : Math.min(c.count(Quest.TARGETS[i]), Quest.COUNTS[i]));
        }
        // Animator.readBuffs: none
        p.u8(0);
        writeScene(p, c.sceneId);
    }

    /**
     * The scene (CGame.readScene): the stage table (Stage.loadData), the tile map (TileMap.load:
     * size, tile frames, tile flags), the collision of 16-pixel cells (Stage.setCollision) and the
     * actors (Stage.loadActors); these blocks keep the little-endian layout of those readers.
     */
    static void writeScene(Packet p, int sceneId) {
        boolean cave = sceneId == GameMap.CAVE_ID;
        int cols = cave ? GameMap.CAVE_COLS : GameMap.COLS;
        int rows = cave ? GameMap.CAVE_ROWS : GameMap.ROWS;
        // the stage table: both maps (the portals' labels name their target), entry 0 the first
        Packet table = new Packet();
        byte[] label = GameMap.NAME.getBytes(StandardCharsets.UTF_16LE);
        byte[] caveLabel = GameMap.CAVE_NAME.getBytes(StandardCharsets.UTF_16LE);
        table.le16(1).le16(2).le16(0).le16(12 + label.length);
        table.le16(GameMap.ID).u8(0).u8(0).u8(0).le16(1).le16(10).u8(0).le16(label.length).raw(label);
        table.le16(GameMap.CAVE_ID).u8(0).u8(0).u8(0).le16(5).le16(15).u8(0).le16(caveLabel.length).raw(caveLabel);
        p.block(table.bytes());
        p.le16(cols).le16(rows);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // tile frames: floor 0 and wall 1, in the cave 2 and 3
                p.u8((GameMap.isWall(sceneId, col, row) ? 1 : 0) + (cave ? 2 : 0));
            }
        }
        p.raw(new byte[cols * rows]);
        int cellCols = cols * 2;
        int cellRows = rows * 2;
        p.le16(cellCols).le16(cellRows);
        for (int row = 0; row < cellRows; row++) {
            for (int col = 0; col < cellCols; col++) {
                p.u8(GameMap.isWall(sceneId, col / 2, row / 2) ? 1 : 0);
            }
        }
        Packet actors = new Packet();
        for (int[] a : cave ? GameMap.CAVE_ACTORS : GameMap.ACTORS) {
            if (a[1] == GameMap.WANDERER) {
                continue;
            }
            // type, id, x, y, 3 arguments: flags, layer, data id
            actors.le16(a[0]).le16(a[1]).le16(a[2]).le16(a[3]).le16(3).le16(0).le16(0).le16(a[4]);
        }
        for (int[] portal : GameMap.PORTALS) {
            if (portal[0] == sceneId) {
                // 9 arguments (Actor.loadLayout): flags, layer, animation, target scene, 0, its stage table entry, 3 more
                actors.le16(30000).le16(portal[1]).le16(portal[2]).le16(portal[3]).le16(9).le16(0).le16(0).le16(0).le16(portal[4]);
                actors.le16(0).le16(portal[4] == GameMap.CAVE_ID ? 1 : 0).raw(new byte[6]);
            }
        }
        p.block(actors.bytes());
    }

    /** A packet being written; the header is filled in by bytes(). */
    static class Packet {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private final boolean header;
        private final int command;
        private final int session;

        Packet(int command, int session) {
            this.header = true;
            this.command = command;
            this.session = session;
            raw(new byte[6]);
        }

        Packet() {
            this.header = false;
            this.command = 0;
            this.session = 0;
        }

        Packet u8(int v) {
            out.write(v);
            return this;
        }

        Packet u16(int v) {
            return u8(v >> 8).u8(v);
        }

        Packet i32(int v) {
            return u16(v >> 16).u16(v);
        }

        Packet le16(int v) {
            return u8(v).u8(v >> 8);
        }

        Packet raw(byte[] bytes) {
            out.write(bytes, 0, bytes.length);
            return this;
        }

        Packet str(String s) {
            byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
            return u8(bytes.length + 1).raw(bytes).u8(0);
        }

        /** A u16 length, then the bytes. */
        Packet block(byte[] bytes) {
            return u16(bytes.length).raw(bytes);
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            byte[] bytes = out.toByteArray();
            if (header) {
                bytes[0] = (byte) (bytes.length >> 8);
                bytes[1] = (byte) bytes.length;
                bytes[2] = (byte) (command >> 8);
                bytes[3] = (byte) command;
                bytes[4] = (byte) (session >> 8);
                bytes[5] = (byte) session;
            }
            return bytes;
        }
    }
}
