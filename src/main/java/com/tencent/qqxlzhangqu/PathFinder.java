/*
 * Finds grid paths with A*. A cell is blocked when its map byte shares any bit with blockMask,
 * straight and diagonal steps have their own costs, and changing direction adds turnPenalty. The
 * open list is a doubly linked list threaded through prevIndex and nextIndex and kept sorted by
 * g+h; a gCost of -1 marks a closed cell. runSearch writes the result goal-first into pathNodes as
 * full-map indices, read back through getPathLength, getPathX and getPathY. Each search overwrites
 * all of this state.
 */
package com.tencent.qqxlzhangqu;

/**
 * A* search on a grid map. initMap must run first; a search window may hold up to the whole
 * map.
 */
class PathFinder
{

    // Pairs of (dx, dy): four straight directions followed by four diagonals.
    private static int NEIGHBOR_OFFSETS[] = {
        0, -1, 0, 1, -1, 0, 1, 0, -1, -1,
        1, -1, -1, 1, 1, 1
    };
    /**
     * Window-local index of the cell each node was reached from; -1 for the start, which ends the
     * path walk.
     */
    private int parentIndex[];
    private int prevIndex[];
    /**
     * A node with both links -1 that is not openHead is outside the open list.
     */
    private int nextIndex[];
    /**
     * -1 in gCost marks a closed node.
     */
    private int gCost[];
    private int hCost[];
    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int neighborCount;
    private int mapWidth;
    private int mapHeight;
    private byte blockedMap[];
    private int blockMask;
    private int pathNodes[];
    /**
     * Index of the last stored path entry, or -1 when no path was found.
     */
    private int pathLength;
    private int openHead;
    private boolean initialized = false;

    public PathFinder()
    {
    }

    private int toIndex(int x, int y)
    {
        return mapWidth * y + x;
    }

    private int xOf(int index)
    {
        return index % mapWidth;
    }

    private int yOf(int index)
    {
        return index / mapWidth;
    }

    // Inserts a node into the open list, kept sorted by total cost.
    private void insertOpen(int node)
    {
        if(openHead != -1)
        {
            int total = gCost[node] + hCost[node];
            // A new node goes before the first entry with a strictly larger total, so it lands
            // after any entries with an equal total. Example: totals 5 and 7 plus a new 7 give 5,
            // 7, new.
            for(int j = openHead; j != -1; j = nextIndex[j])
            {
                if(total < gCost[j] + hCost[j])
                {
                    if(prevIndex[j] == -1)
                        openHead = node;
                    else
                        nextIndex[prevIndex[j]] = node;
                    prevIndex[node] = prevIndex[j];
                    nextIndex[node] = j;
                    prevIndex[j] = node;
                    return;
                }
                if(nextIndex[j] == -1)
                {
                    nextIndex[j] = node;
                    prevIndex[node] = j;
                    return;
                }
            }

        } else
        {
            openHead = node;
        }
    }

    private void removeOpen(int node)
    {
        // For a node in no list (both links -1 and not the head), every branch is a no-op, which
        // lets runSearch call this on the start node.
        if(nextIndex[node] != -1)
            prevIndex[nextIndex[node]] = prevIndex[node];
        if(openHead == node)
            openHead = nextIndex[node];
        else
        if(prevIndex[node] != -1)
            nextIndex[prevIndex[node]] = nextIndex[node];
        prevIndex[node] = -1;
        nextIndex[node] = -1;
    }

    public int getPathLength()
    {
        // Node count is the last index plus one, so no path gives 0. Example: a three-cell path
        // stores 2 and returns 3.
        return pathLength + 1;
    }

    public int getPathX(int step)
    {
        // Uses the full map width, since pathNodes holds full-map indices.
        return xOf(pathNodes[step]);
    }

    /**
     * direction is the neighbour-table index treated as the current heading, so a first step that
     * continues it pays no turn penalty.
     */
    public void findPath(int startX, int startY, int direction, int goalX, int goalY)
    {
        runSearch(startX, startY, direction, goalX, goalY, 0, 0, mapWidth, mapHeight);
    }

    // A* search inside a width x height window of the map placed at (offsetX, offsetY).
    // The path is stored from the goal back to the start.
    public void runSearch(int startX, int startY, int direction, int goalX, int goalY, int offsetX, int offsetY, int width, int height)
    {
        // The window's entries are reset on every call. Node indices below are window-local.
        for(int index = 0; index < width * height; index++)
        {
            parentIndex[index] = -1;
            prevIndex[index] = -1;
            nextIndex[index] = -1;
            gCost[index] = 0;
            hCost[index] = 0;
            pathNodes[index] = 0;
        }

        openHead = -1;
        int node = (startY - offsetY) * width + (startX - offsetX);
        // A start outside the window finds no path.
        pathLength = -1;
        if(startX < offsetX || startX >= offsetX + width || startY < offsetY || startY >= offsetY + height)
            return;
        goalX -= offsetX;
        goalY -= offsetY;
        do
        {
            if(node == -1)
                break;
            removeOpen(node);
            // The cost is saved before the node is closed by setting both of its costs to -1.
            int cost = gCost[node];
            gCost[node] = -1;
            hCost[node] = -1;
            int nodeX = node % width;
            int nodeY = node / width;
            if(nodeX == goalX && nodeY == goalY)
                break;
            for(int dir = 0; dir < neighborCount; dir++)
            {
                int dx = NEIGHBOR_OFFSETS[(dir << 1) + 0];
                int dy = NEIGHBOR_OFFSETS[(dir << 1) + 1];
                int stepCost = dx != 0 && dy != 0 ? diagonalCost : straightCost;
                int nextX = dx + nodeX;
                int nextY = dy + nodeY;
                if(nextX < 0 || nextX >= width || nextY < 0 || nextY >= height)
                    continue;
                // Diagonal moves are not allowed to cut blocked corners.
                if(dir >= 4)
                {
                    // Each diagonal is rejected when either orthogonal cell beside the corner is
                    // blocked; for example, dir 4 (-1,-1) checks the left and upper cells.
                    int cellX = node % width;
                    int cellY = node / width;
                    if(dir == 4)
                    {
                        if((blockedMap[toIndex(cellX - 1 + offsetX, cellY + offsetY)] & blockMask) != 0)
                            continue;
                        if((blockedMap[toIndex(cellX + offsetX, --cellY + offsetY)] & blockMask) != 0)
                            continue;
                    } else
                    if(dir == 5)
                    {
                        if((blockedMap[toIndex(cellX + 1 + offsetX, cellY + offsetY)] & blockMask) != 0)
                            continue;
                        if((blockedMap[toIndex(cellX + offsetX, --cellY + offsetY)] & blockMask) != 0)
                            continue;
                    } else
                    if(dir == 6)
                    {
                        if((blockedMap[toIndex(cellX - 1 + offsetX, cellY + offsetY)] & blockMask) != 0)
                            continue;
                        if((blockedMap[toIndex(cellX + offsetX, ++cellY + offsetY)] & blockMask) != 0)
                            continue;
                    } else
                    if(dir == 7)
                    {
                        if((blockedMap[toIndex(cellX + 1 + offsetX, cellY + offsetY)] & blockMask) != 0)
                            continue;
                        if((blockedMap[toIndex(cellX + offsetX, ++cellY + offsetY)] & blockMask) != 0)
                            continue;
                    }
                }
                int next = nextY * width + nextX;
                // Blocked cells and closed cells (gCost -1) are never reopened.
                if((blockedMap[toIndex(nextX + offsetX, nextY + offsetY)] & blockMask) != 0 || gCost[next] == -1)
                    continue;
                // Example: straight cost 10 and turn penalty 5. If the node was reached moving up
                // (dir 0), stepping right (dir 3) adds 15, while continuing up adds 10.
                int newCost = stepCost + cost + (direction == dir ? 0 : turnPenalty);
                int distX = Math.abs(nextX - goalX);
                int distY = Math.abs(nextY - goalY);
                int estimate;
                // Manhattan distance for four neighbours. Otherwise diagonal steps cover the
                // shorter axis and straight steps the rest. Example: distX 3, distY 5, diagonal 14
                // and straight 10 give 3×14 + 2×10 = 62.
                if(neighborCount == 4)
                {
                    estimate = (distX + distY) * straightCost;
                } else
                {
                    estimate = distX <= distY ? diagonalCost * distX + (distY - distX) * straightCost : diagonalCost * distY + (distX - distY) * straightCost;
                }
                // A node not yet in the open list is recorded; closed nodes were already skipped
                // above. A listed node is updated only if the new cost is lower, then re-inserted
                // to restore the sort. Its hCost stays as is, since the cell is unchanged.
                if(prevIndex[next] == -1 && nextIndex[next] == -1 && openHead != next)
                {
                    parentIndex[next] = node;
                    gCost[next] = newCost;
                    hCost[next] = estimate;
                    insertOpen(next);
                } else
                if(gCost[next] > newCost)
                {
                    parentIndex[next] = node;
                    gCost[next] = newCost;
                    removeOpen(next);
                    insertOpen(next);
                }
            }

            // The head has the lowest g+h and becomes the next node to expand.
            node = openHead;
            if(node == -1)
                continue;
            // Direction used to reach the next node, for the turn penalty.
            int parent = parentIndex[node];
            // Every expanded step is one of the eight table offsets, so the direction search below
            // always stops inside the table.
            int stepX = node % width - parent % width;
            int stepY = node / width - parent / width;
            // The index of the step in the neighbour table, straight or diagonal.
            for(direction = 0; NEIGHBOR_OFFSETS[direction << 1] != stepX || NEIGHBOR_OFFSETS[(direction << 1) + 1] != stepY; direction++);
        } while(true);
        // -1 here means the open list emptied without reaching the goal.
        if(node == -1)
        {
            pathLength = -1;
            return;
        }
        pathLength = 0;
        // Walks parent links from the goal back to the start, whose parent is -1, converting each
        // cell back to a full-map index.
        for(; node != -1; node = parentIndex[node])
        {
            int pathX = node % width;
            int pathY = node / width;
            pathX += offsetX;
            pathY += offsetY;
            pathNodes[pathLength++] = toIndex(pathX, pathY);
        }

        // Turns the count into the index of the last entry.
        pathLength--;
    }

    public void initMap(int width, int height, byte map[], int straight, int diagonal, int turn, int neighbors)
    {
        // A mask of -1 makes any non-zero map byte a blocked cell.
        initMap(width, height, map, straight, diagonal, turn, neighbors, -1);
    }

    public void initMap(int width, int height, byte map[], int straight, int diagonal, int turn, int neighbors, int mask)
    {
        // neighbors is the number of NEIGHBOR_OFFSETS pairs tried; the heuristic treats any value
        // other than 4 as eight-way. Every search array is sized to the full map.
        mapWidth = width;
        mapHeight = height;
        blockedMap = map;
        blockMask = mask;
        straightCost = straight;
        diagonalCost = diagonal;
        turnPenalty = turn;
        neighborCount = neighbors;
        parentIndex = new int[width * height];
        prevIndex = new int[width * height];
        nextIndex = new int[width * height];
        gCost = new int[width * height];
        hCost = new int[width * height];
        openHead = -1;
        pathNodes = new int[width * height];
        pathLength = -1;
        initialized = true;
    }

    public int getPathY(int step)
    {
        return yOf(pathNodes[step]);
    }

}
