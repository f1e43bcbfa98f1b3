package com.tencent.qqxlzhangqu;

/**
 * A sprite whose modules with type 100 or more can be drawn from another sprite's image, chosen by
 * a per-slot state.
 */
class FrameSprite extends ASprite
{

    private Image images[][];
    private ASprite sprites[];
    private byte states[];
    private int stateCount;
    private byte flags[];
    private byte indexMap[];

    FrameSprite()
    {
        stateCount = -1;
    }

    public void setTiles(ASprite asprite[], Image aimage[][])
    {
        sprites = asprite;
        images = aimage;
    }

    @Override
    public void unload()
    {
        super.unload();
        images = null;
        sprites = null;
        indexMap = null;
        states = null;
    }

    @Override
    void paintFrameModule(Graphics g, int i, int j, int j1, int k1, int c)
    {
        int i2 = frameModuleStart[i] + j;
        int i1 = frameModuleFlags[i2] & 0xff;
        // The top two flag bits extend the 8-bit id. For example, flags 0x40 with id 5 gives 261.
        int i5 = frameModuleIds[i2] & 0xff | (i1 & 0xc0) << 2;
        int i3 = -1;
        int k3 = -1;
        ASprite a1 = null;
        Image image = null;
        boolean flag;
        if(hasStates())
        {
            int l2 = getStateIndex(i, j);
            if(l2 != -1)
                i3 = states[l2];
            if(i3 != -1)
            {
                k3 = getMappedIndex(i5);
                a1 = getSprite(l2);
                image = getImage(l2, i3);
            }
            // Falls back to this sprite's own module unless the slot's sprite has the mapped
            // module.
            if(a1 != null && image != null && a1.getModuleCount() > k3)
                flag = true;
            else
                flag = false;
        } else
        {
            flag = false;
        }
        int k7;
        // Flag 0x10 marks a nested frame. Module mapping applies only to modules, and frames keep
        // size 0.
        if((i1 & 0x10) == 0 && currentMapping >= 0)
            k7 = moduleMappings[currentMapping][i5];
        else
            k7 = i5;
        int width = 0;
        int height = 0;
        if((i1 & 0x10) == 0)
            if(flag)
            {
                width = a1.getModuleWidth(k3);
                height = a1.getModuleHeight(k3);
            } else
            {
                width = getModuleWidth(k7);
                height = getModuleHeight(k7);
            }
        int ox = getFrameModuleX(i2);
        int oy = getFrameModuleY(i2);
        // XOR combines flips, so a mirrored module inside a mirrored frame draws unmirrored.
        int drawFlags = i1 ^ c;
        // mirrored axes place the module on the other side of the anchor
        int x = j1 + ((c & 1) != 0 ? -(width + ox) : ox);
        int y = k1 + ((c & 2) != 0 ? -(height + oy) : oy);
        if((drawFlags & 0x10) != 0)
            paintFrame(g, k7, x, y, drawFlags & 0xf);
        else
        if(flag)
            a1.paintModuleImage(g, image, k3, x, y, drawFlags & 0xf);
        else
            paintModule(g, k7, x, y, drawFlags & 0xf);
    }

    /**
     * The slot count is the highest state index plus 1. indexMap gives each module its order among
     * modules of the same slot. Types 100, 5, 100, 101 give 0, -1, 1, 0 and 2 slots.
     */
    public void buildIndex()
    {
        indexMap = new byte[getModuleCount()];
        stateCount = -1;
        for(int i = 0; i < moduleTypes.length; i++)
            stateCount = GLLib.max(stateCount, toStateIndex(moduleTypes[i]));

        stateCount = stateCount + 1;
        if(stateCount > 0)
        {
            states = new byte[stateCount];
            flags = new byte[stateCount];
            for(int j = 0; j < moduleTypes.length; j++)
            {
                int l = toStateIndex(moduleTypes[j]);
                if(l != -1)
                {
                    indexMap[j] = flags[l];
                    flags[l] = (byte)(flags[l] + 1);
                } else
                {
                    indexMap[j] = -1;
                }
            }

        }
    }

    final boolean hasStates()
    {
        return stateCount > 0;
    }

    /**
     * Slots out of range are ignored.
     */
    public void setState(int i, int j)
    {
        if(i >= 0 && i < stateCount)
            states[i] = (byte)j;
    }

    Image getImage(int i, int j)
    {
        return images[i][j];
    }

    int getStateIndex(int i, int j)
    {
        return toStateIndex(getModuleType(getModuleOfFrame(i, j)));
    }

    ASprite getSprite(int i)
    {
        return sprites[i];
    }

    int getMappedIndex(int i)
    {
        return indexMap[i];
    }

    /**
     * Type 103 maps to slot 3. Types below 100 have no slot and give -1.
     */
    int toStateIndex(int i)
    {
        return i >= 100 ? i - 100 : -1;
    }
}
