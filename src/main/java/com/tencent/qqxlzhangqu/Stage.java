/*
 * Models one playable map: a static table of stage records, tile layers, a collision grid, a path
 * finder and actor slots grouped by actor type. A type 0 stage reads its record by scene id; a
 * type 1 stage fills those fields with -1 and a text string. loadData must run before a type 0
 * stage is built, setCollision before initPath, and initPath before findPath. Each frame, update
 * rebuilds the update and draw lists from the slots and ticks actors, then paint sorts the draw
 * list and draws it over the layers, so update must come before paint. Actors are addressed by a
 * packed int that holds group and slot.
 */
package com.tencent.qqxlzhangqu;

class Stage
{
    /**
     * Slot count for each of the ten actor groups returned by typeIndex; e.g. group 7, which takes
     * every unlisted type, holds 300.
     */
    static final int[] slotCapacity = new int[] { 30, 20, 50, 100, 10, 50, 10, 300, 10, 30 };
    /**
     * Stage record table shared by all instances, filled by loadData; layout: id u16 at +0, three
     * unsigned kind bytes at +2..+4, signed min and max level shorts at +5 and +7, a signed flag
     * byte at +9 and a length-prefixed label from +10.
     */
    public static byte[] data = null;
    public static int[] offsets = null;
    public static int count = 0;
    public static int version = 0;
    public int mapWidth;
    public int mapHeight;
    public TileMap[] renderers;
    public Actor[][] actors;
    public int[] actorCounts;
    int mapCols;
    int mapRows;
    byte[] collision;
    private PathFinder pathFinder = null;
    private int type;
    /**
     * Packed group<<16|slot entries rebuilt by update each frame, at most 250 each; paint sorts
     * drawList in place.
     */
    int[] updateList;
    int[] drawList;
    int updateCount;
    int drawCount;
    private int sceneId;
    private int index;
    private int sizeClass;
    private int kindB;
    private int variant;
    private int minLevel;
    private int maxLevel;
    private int flags;
    private String labelText;

    Stage(int type, int sceneId)
    {
        this.type = type;

        // Types other than 0 and 1 leave the record fields at their defaults of 0 and null.
        switch (type)
        {
            case 0:
                this.sceneId = sceneId;
                index = indexOf(sceneId);
                sizeClass = getKindA(index);
                kindB = getKindB(index);
                variant = getKindC(index);
                minLevel = getMinLevel(index);
                maxLevel = getMaxLevel(index);
                flags = getRecordFlags(index);
                labelText = getLabel(index);
                break;

            case 1:
                this.sceneId = -1;
                index = -1;
                sizeClass = -1;
                kindB = -1;
                variant = -1;
                minLevel = -1;
                maxLevel = -1;
                // -1 sets every bit, so hasFlagOne and hasFlagTwo are true for type 1 stages.
                flags = -1;
                labelText = CGame.getString(2099);
        }

        updateList = new int[250];
        drawList = new int[250];
        updateCount = 0;
        drawCount = 0;
    }

    static final int indexOf(int id)
    {
        for (int entry = 0; entry < count; ++entry)
        {
            if (getId(entry) == id)
            {
                return entry;
            }
        }

        return -1;
    }

    /**
     * Hole-based partition: the pivot is lifted out and list[high] becomes a hole. Entries that
     * sort after the pivot move to the high side and the rest to the low side until the cursors
     * meet, then the pivot drops into the last hole. Returns the pivot's final position.
     */
    private int partition(int[] list, int low, int high, int pivotIndex)
    {
        int pivot = list[pivotIndex];
        list[pivotIndex] = list[high];

        while (low != high)
        {
            while (low < high && !compareActors(list, low, pivot))
            {
                ++low;
            }

            if (low < high)
            {
                list[high] = list[low];
                --high;
            }

            while (low < high && compareActors(list, high, pivot))
            {
                --high;
            }

            if (low < high)
            {
                list[low] = list[high];
                ++low;
            }
        }

        list[low] = pivot;
        return low;
    }

    static void clearData()
    {
        data = null;
        offsets = null;
    }

    /**
     * Only event 2 is handled, setting event state 1 to whether amount is positive and passing
     * value along; other events and the last two arguments are ignored.
     */
    static void dispatch(int event, int amount, int value, int param, int extra)
    {
        switch (event)
        {
            case 2:
                CGame.setEventState(1, amount > 0, value);
        }
    }

    static void loadData(byte[] source)
    {
        version = GLLib.readShortLE(source, 0);
        count = GLLib.readShortLE(source, 2);
        offsets = new int[count];
        int pos = 4;
        for (int entry = 0; entry < count; ++entry)
        {
            // Masking reads each offset as unsigned, allowing offsets up to 65535.
            offsets[entry] = GLLib.readShortLE(source, pos) & 0xFFFF;
            pos += 2;
        }

        data = new byte[source.length - pos];
        System.arraycopy(source, pos, data, 0, data.length);
    }

    static final int getId(int entry)
    {
        return GLLib.readShortLE(data, offsets[entry] + 0) & 0xFFFF;
    }

    private void quickSort(int[] list, int low, int high)
    {
        if (high - low >= 1)
        {
            // Uses the middle element as pivot; a range of one or zero entries, including an empty
            // draw list with high -1, ends the recursion.
            int middle = partition(list, low, high, (low + high) / 2);
            quickSort(list, low, middle - 1);
            quickSort(list, middle + 1, high);
        }
    }

    static final boolean isLoaded()
    {
        return data != null;
    }

    static final int getKindA(int entry)
    {
        return GLLib.readByte(data, offsets[entry] + 2) & 255;
    }

    static final int getKindB(int entry)
    {
        return GLLib.readByte(data, offsets[entry] + 3) & 255;
    }

    static final int getKindC(int entry)
    {
        return GLLib.readByte(data, offsets[entry] + 4) & 255;
    }

    static final int getMinLevel(int entry)
    {
        return GLLib.readShortLE(data, offsets[entry] + 5);
    }

    static final int getMaxLevel(int entry)
    {
        return GLLib.readShortLE(data, offsets[entry] + 7);
    }

    static final int getRecordFlags(int entry)
    {
        // Not masked, so a byte of 0x80 or more gives a negative flags value.
        return GLLib.readByte(data, offsets[entry] + 9);
    }

    static final String getLabel(int entry)
    {
        // Index -1, which indexOf returns for an unknown id, gives a fixed fallback label instead
        // of reading the table.
        if (entry == -1)
        {
            return "\u672a\u77e5";
        }
        else
        {
            int pos = offsets[entry] + 10;
            int length = GLLib.readShortLE(data, pos) & 0xFFFF;
            return GLLib.decodeString(data, pos + 2, length, "UTF-16LE");
        }
    }

    static final String describe(int entry)
    {
        // Formats the level range; e.g. 10 and 20 give "10~20" followed by text 2098.
        return Integer.toString(getMinLevel(entry)) + "~" + Integer.toString(getMaxLevel(entry)) + CGame.getString(2098);
    }

    public Actor spawn(int actorType, int actorId, int commandArg4, int commandArg7)
    {
        // -1 in either argument yields null.
        if (actorType != -1 && actorId != -1)
        {
            Actor actor = findActor(actorType, actorId);

            if (actor == null)
            {
                // Builds an eight-entry command with type and id first and the two arguments at
                // positions 4 and 7, the rest 0; update runs only for a newly placed actor, and
                // null comes back when the group is full.
                actor = addActor(new int[] {actorType, actorId, 0, 0, commandArg4, 0, 0, commandArg7});

                if (actor != null)
                {
                    actor.update();
                }

                return actor;
            }
            else
            {
                // An existing actor is revived in place rather than created again.
                actor.dead = false;
                return actor;
            }
        }
        else
        {
            return null;
        }
    }

    public Actor addActor(int[] command)
    {
        int group = typeIndex(command[0]);

        // Takes the first slot that is either empty or despawned, reusing a despawned Actor
        // through loadCommand; since slots fill front to back, findActor can stop at the first
        // empty one.
        for (int i = 0; i < slotCapacity[group]; ++i)
        {
            if (actors[group][i] == null)
            {
                actors[group][i] = Actor.create(command, this);
                return actors[group][i];
            }

            if (actors[group][i].isDespawned())
            {
                actors[group][i].loadCommand(command);
                return actors[group][i];
            }
        }

        return null;
    }

    public void loadLayer(int layer, ASprite sprite, byte[] headerData, byte[] sizeData, byte[] tileIndices, byte[] tileFlags)
    {
        // Allocated with one entry, so only layer 0 fits here.
        if (renderers == null)
        {
            renderers = new TileMap[1];
        }

        renderers[layer] = new TileMap(480, 320, true, CGame.mapBufferImage, CGame.mapBufferGraphics);
        renderers[layer].load(sprite, headerData, sizeData, tileIndices, tileFlags);

        // Layer 0 sets the map's pixel size, which isBlocked and findPath use.
        if (layer == 0)
        {
            mapWidth = renderers[layer].getMapPixelWidth();
            mapHeight = renderers[layer].getMapPixelHeight();
        }
    }

    public void adjustCount(int actorType, boolean increase)
    {
        int group = typeIndex(actorType);

        if (increase)
        {
            ++actorCounts[group];
        }
        else
        {
            --actorCounts[group];
        }
    }

    public void paint(Graphics graphics)
    {
        boolean mainStage;

        if (type == 0)
        {
            mainStage = true;
        }
        else
        {
            mainStage = false;
        }

        // A hidden map suppresses drawing only for type 0 stages; other types draw with the sub
        // camera.
        if (!CGame.mapHidden || !mainStage)
        {
            for (int i = 0; i < renderers.length; ++i)
            {
                if (renderers[i] != null)
                {
                    renderers[i].scrollTo(mainStage ? CGame.cameraX : CGame.subCameraX, mainStage ? CGame.cameraY : CGame.subCameraY);
                    // Only the last layer receives graphics; earlier ones are drawn with null.
                    renderers[i].draw(i == renderers.length - 1 ? graphics : null);
                }
            }

            Actor.resetNearTagCount();
            // Sorts the drawList built by the last update, so actors draw ordered by layer, then
            // posY, then posX.
            sortDraw();

            for (int i = 0; i < drawCount; ++i)
            {
                Actor actor = actorAt(drawList[i]);

                if (!actor.isDespawned())
                {
                    actor.paint(graphics, mainStage ? CGame.cameraX : CGame.subCameraX, mainStage ? CGame.cameraY : CGame.subCameraY);
                }
            }
        }
    }

    public void setCollision(byte[] sizeData, byte[] cells)
    {
        // Columns and rows are little-endian 16-bit values; e.g. bytes 40,0,30,0 give 40 by 30
        // cells.
        mapCols = (sizeData[0] & 255) + ((sizeData[1] & 255) << 8);
        mapRows = (sizeData[2] & 255) + ((sizeData[3] & 255) << 8);

        // normalize every cell to 1 (blocked) or 0 (free)
        for (int i = 0; i < mapCols * mapRows; ++i)
        {
            int cell = cells[i] & 255;

            if (cell != 255 && cell != 1)
            {
                cells[i] = 0;
            }
            else
            {
                cells[i] = 1;
            }
        }

        // The caller's array is normalized in place and kept, not copied.
        collision = cells;
    }

    public boolean isBlocked(int x, int y)
    {
        // Coordinates are pixels over 16-pixel cells, and anything on or past the map edge counts
        // as blocked; e.g. (40, 50) checks column 2, row 3, index 2 + 3*mapCols.
        return x <= 0 || x >= mapWidth || y <= 0 || y >= mapHeight ? true : collision[(x >> 4) + (y >> 4) * mapCols] == 1;
    }

    // draw order: layer first, then y, then x
    boolean compareActors(int[] list, int position, int pivot)
    {
        int packed = list[position];
        Actor first = actors[packed >> 16 & 255][packed & 65535];
        Actor second = actors[pivot >> 16 & 255][pivot & 65535];
        // True when the entry at position sorts strictly after the pivot; equal entries give
        // false.
        return first.layer > second.layer || first.layer == second.layer && first.posY > second.posY || first.layer == second.layer && first.posY == second.posY && first.posX > second.posX;
    }

    public Actor findActor(int actorType, int actorId)
    {
        if (actorType != -1 && actorId != -1)
        {
            int group = typeIndex(actorType);

            for (int i = 0; i < slotCapacity[group]; ++i)
            {
                if (actors[group][i] == null)
                {
                    // addActor fills slots front to back, so an empty slot ends the search.
                    break;
                }

                if (actors[group][i].actorId == actorId)
                {
                    return actors[group][i];
                }
            }

            return null;
        }
        else
        {
            return null;
        }
    }

    public void loadActors(byte[] source)
    {
        // Groups are allocated on the first call only, so later calls add to the existing slots.
        if (actors == null)
        {
            actors = new Actor[10][];
            actorCounts = new int[10];

            for (int group = 0; group < 10; ++group)
            {
                actors[group] = new Actor[slotCapacity[group]];
                actorCounts[group] = 0;
            }
        }

        int pos = 0;

        while (pos < source.length)
        {
            // Each command's length is the 16-bit value at its fifth short plus 5 shorts, read
            // before pos advances, so it counts the header shorts too; e.g. a value of 3 makes an
            // 8-short, 16-byte command.
            int length = (source[pos + 8] & 255) + ((source[pos + 9] & 255) << 8) + 5;

            int[] command = new int[length];

            for (int i = 0; i < length; ++i)
            {
                // Each entry is a signed 16-bit little-endian value.
                command[i] = (short)((source[pos] & 255) + ((source[pos + 1] & 255) << 8));
                pos += 2;
            }

            // A command whose group has no free slot is dropped.
            addActor(command);
        }
    }

    public int[] findPath(int fromX, int fromY, int toX, int toY, int mode)
    {
        // Pixels become 16-pixel tile coordinates; e.g. (40, 50) to (200, 50) searches from tile
        // (2,3) to tile (12,3).
        int startCol = fromX / 16;
        int startRow = fromY / 16;
        int endCol = toX / 16;
        int endRow = toY / 16;

        // null covers the same tile, a target outside the map, a blocked target tile and no path
        // found; reaching the finder requires initPath to have run.
        if (startCol == endCol && startRow == endRow)
        {
            return null;
        }
        else if (toX >= 0 && toX < mapWidth && toY >= 0 && toY < mapHeight)
        {
            if (collision[mapCols * endRow + endCol] == 1)
            {
                return null;
            }
            else
            {
                pathFinder.findPath(startCol, startRow, mode, endCol, endRow);
                int length = pathFinder.getPathLength();

                if (length == 0)
                {
                    return null;
                }
                else
                {
                    // The result interleaves tile x and y, so a 3-step path gives 6 ints.
                    int[] path = new int[length << 1];

                    for (int i = 0; i < length; ++i)
                    {
                        path[(i << 1) + 0] = pathFinder.getPathX(i);
                        path[(i << 1) + 1] = pathFinder.getPathY(i);
                    }

                    return path;
                }
            }
        }
        else
        {
            return null;
        }
    }

    final boolean hasFlagOne()
    {
        return (getFlags() & 1) != 0;
    }

    final boolean hasFlagTwo()
    {
        return (getFlags() & 2) != 0;
    }

    final int getSceneId()
    {
        return sceneId;
    }

    final int getSizeClass()
    {
        return sizeClass;
    }

    final int getVariant()
    {
        return variant;
    }

    final int getFlags()
    {
        return flags;
    }

    final String getLabelText()
    {
        return labelText;
    }

    boolean canMove()
    {
        int current = getVariant();
        // False for variants 2, 4, 5, 7, 8, 11, 12 and 13; canStrike rejects only 2, 11 and 13.
        return current != 4 && current != 5 && current != 7 && current != 8 && current != 11 && current != 12 && current != 13 && current != 2;
    }

    public void refreshActors(int actorType)
    {
        if (actorType != -1)
        {
            int group = typeIndex(actorType);

            for (int i = 0; i < slotCapacity[group]; ++i)
            {
                Actor actor = actors[group][i];

                if (actor != null && !actor.isDespawned() && actor.actorType == actorType && actor.body != null)
                {
                    actor.body.requestRefresh();

                    // Type 20001 also looks up the body's sprite again from its model index after
                    // the refresh request.
                    if (actorType == 20001)
                    {
                        actor.body.spriteId = CGame.getSpriteForModel(CGame.getModelIndex(actor.body.typeId));
                    }
                }
            }
        }
    }

    final boolean isTypeFour()
    {
        return getVariant() == 4;
    }

    // packed = group << 16 | slot
    public final Actor actorAt(int packed)
    {
        return actors[packed >> 16 & 255][packed & 65535];
    }

    boolean canStrike()
    {
        int current = getVariant();
        return current != 2 && current != 11 && current != 13;
    }

    public int typeIndex(int actorType)
    {
        // 10000 and 10001 share group 0, and any unlisted type lands in group 7.
        switch (actorType)
        {
            case 10000:
            case 10001:
                return 0;

            case 10005:
                return 3;

            case 10008:
                return 5;

            case 10009:
                return 8;

            case 20000:
                return 2;

            case 20001:
                return 1;

            case 20002:
                return 4;

            case 20003:
                return 9;

            case 30000:
                return 6;

            default:
                return 7;
        }
    }

    boolean canRecover()
    {
        // Variant 2 blocks this unless flag bit 4 is set.
        return getVariant() != 2 || (getFlags() & 4) != 0;
    }

    public int countOf(int actorType)
    {
        int group = typeIndex(actorType);
        return actorCounts[group];
    }

    public void setUpActors()
    {
        // Calls update on every non-null slot, despawned ones included.
        for (int group = 0; group < 10; ++group)
        {
            for (int i = 0; i < slotCapacity[group]; ++i)
            {
                if (actors[group][i] != null)
                {
                    actors[group][i].update();
                }
            }
        }
    }

    /**
     * Releases layers and actors and drops the per-stage arrays; the static record table stays
     * until clearData.
     */
    public void destroy()
    {
        if (renderers != null)
        {
            for (int i = 0; i < renderers.length; ++i)
            {
                if (renderers[i] != null)
                {
                    renderers[i].release();
                    renderers[i] = null;
                }
            }

            renderers = null;
        }

        if (actors != null)
        {
            for (int group = 0; group < 10; ++group)
            {
                for (int i = 0; i < slotCapacity[group]; ++i)
                {
                    if (actors[group][i] != null)
                    {
                        actors[group][i].release();
                        actors[group][i] = null;
                    }
                }

                actorCounts[group] = 0;
            }

            actors = null;
            actorCounts = null;
        }

        pathFinder = null;
        updateList = null;
        drawList = null;
        collision = null;
    }

    public void update()
    {
        updateCount = 0;
        drawCount = 0;

        for (int group = 0; group < 10; ++group)
        {
            for (int i = 0; i < slotCapacity[group]; ++i)
            {
                Actor actor = actors[group][i];

                if (actor != null)
                {
                    actor.prepare();
                    // Tests against the camera that matches the stage type and the screen size,
                    // setting the inArea value read below.
                    actor.checkInArea(type == 0 ? CGame.cameraX : CGame.subCameraX, type == 0 ? CGame.cameraY : CGame.subCameraY, CGame.screenWidth, CGame.screenHeight);

                    // A dead actor is despawned once it is off screen or its packet is empty;
                    // until then it stays listed.
                    if (actor.dead && (!actor.inArea || actor.isPacketEmpty()))
                    {
                        if (actor.actorType == 10001)
                        {
                            for (int member = 0; member < CGame.memberCount; ++member)
                            {
                                // Clears the saved position of every member whose refId matches
                                // the dead actor's body.
                                if (CGame.members[member].refId == actor.body.refId)
                                {
                                    CGame.members[member].posX = 0;
                                    CGame.members[member].posY = 0;
                                }
                            }
                        }

                        actor.despawn();
                    }
                    else
                    {
                        // Both lists stop at 250 entries; further actors are skipped for this
                        // frame.
                        if (actor.isInteractive() && updateCount < 250)
                        {
                            updateList[updateCount++] = group << 16 | i;
                        }

                        if (actor.isDrawable(type == 0) && drawCount < 250)
                        {
                            drawList[drawCount++] = group << 16 | i;
                        }
                    }
                }
            }
        }

        for (int i = 0; i < updateCount; ++i)
        {
            Actor actor = actorAt(updateList[i]);

            // Checked again before each tick, so an actor despawned after being listed is skipped.
            if (!actor.isDespawned())
            {
                actor.tick();
            }
        }

        // Type 0 stages then notify CGame.
        runType();
    }

    public void markDirty()
    {
        for (int i = 0; i < renderers.length; ++i)
        {
            if (renderers[i] != null)
            {
                renderers[i].markDirty();
            }
        }
    }

    void sortDraw()
    {
        quickSort(drawList, 0, drawCount - 1);
    }

    final int getWidth()
    {
        return mapWidth;
    }

    final int getHeight()
    {
        return mapHeight;
    }

    void runType()
    {
        switch (type)
        {
            case 0:
                CGame.onStageUpdated();
        }
    }

    public void initPath()
    {
        // Must follow setCollision, since the finder is built from mapCols, mapRows and the
        // collision grid.
        pathFinder = new PathFinder();
        pathFinder.initMap(mapCols, mapRows, collision, 10, 14, 10, 8);
    }
}
