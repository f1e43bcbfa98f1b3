/*
 * Paints sprite frames whose modules can be swapped at run time for modules of other sprites,
 * chosen per slot and per state. Module types of 100 and up name a slot (type minus 100);
 * buildIndex counts the slots and gives each such module its position within its slot, setTiles
 * supplies one sprite and one image row per slot, and setState picks which image a slot uses.
 * paintFrameModule then draws a slotted module from its slot sprite with the chosen image, and any
 * other module, or a slotted one whose replacement is unavailable, through the base sprite.
 * buildIndex must run before states take effect; until then every module paints normally.
 */
package com.tencent.qqxlzhangqu;

class FrameSprite extends ASprite
{

    private Image images[][];
    private ASprite sprites[];
    private byte states[];
    private int stateCount;
    private byte slotModuleCounts[];
    private byte indexMap[];

    FrameSprite()
    {
        // -1 means buildIndex has not run, so hasStates is false and setState ignores every slot.
        stateCount = -1;
    }

    public void setTiles(ASprite slotSprites[], Image slotImages[][])
    {
        sprites = slotSprites;
        images = slotImages;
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
    void paintFrameModule(Graphics g, int frame, int i, int x0, int y0, int flags)
    {
        int fm = frameModuleStart[frame] + i;
        int fmFlags = frameModuleFlags[fm] & 0xff;
        // The low byte of the id is widened with flag bits 6 and 7 as bits 8 and 9, giving ids up
        // to 1023; e.g. id byte 5 with flags 0x40 gives 256 + 5 = 261.
        int id = frameModuleIds[fm] & 0xff | (fmFlags & 0xc0) << 2;
        int state = -1;
        int slotModule = -1;
        ASprite slotSprite = null;
        Image image = null;
        boolean useSlotSprite;
        if(hasStates())
        {
            int slot = getStateIndex(frame, i);
            if(slot != -1)
                state = states[slot];
            // Each states entry starts at 0 after buildIndex, so every slot uses image 0 until
            // setState changes it.
            if(state != -1)
            {
                slotModule = getMappedIndex(id);
                slotSprite = getSprite(slot);
                image = getImage(slot, state);
            }
            // Falls back to the base module if the slot has no sprite or image, or the mapped
            // index is past the slot sprite's module count.
            if(slotSprite != null && image != null && slotSprite.getModuleCount() > slotModule)
                useSlotSprite = true;
            else
                useSlotSprite = false;
        } else
        {
            useSlotSprite = false;
        }
        int module;
        // Flag 0x10 marks the entry as a nested frame, which skips module remapping and keeps
        // width and height at 0.
        if((fmFlags & 0x10) == 0 && currentMapping >= 0)
            module = moduleMappings[currentMapping][id];
        else
            module = id;
        int width = 0;
        int height = 0;
        if((fmFlags & 0x10) == 0)
            if(useSlotSprite)
            {
                width = slotSprite.getModuleWidth(slotModule);
                height = slotSprite.getModuleHeight(slotModule);
            } else
            {
                width = getModuleWidth(module);
                height = getModuleHeight(module);
            }
        // With a horizontal flip (flags bit 1), x0 100, ox 10 and width 20 put the module at 100 -
        // (20 + 10) = 70, spanning 70 to 90, the mirror of 110 to 130.
        int ox = getFrameModuleX(fm);
        int oy = getFrameModuleY(fm);
        // XOR combines the entry's own flip bits with the caller's, so a module flipped in the
        // frame and drawn flipped ends up unflipped.
        int drawFlags = fmFlags ^ flags;
        // mirrored axes place the module on the other side of the anchor
        int x = x0 + ((flags & 1) != 0 ? -(width + ox) : ox);
        int y = y0 + ((flags & 2) != 0 ? -(height + oy) : oy);
        if((drawFlags & 0x10) != 0)
            paintFrame(g, module, x, y, drawFlags & 0xf);
        else
        if(useSlotSprite)
            slotSprite.paintModuleImage(g, image, slotModule, x, y, drawFlags & 0xf);
        else
            paintModule(g, module, x, y, drawFlags & 0xf);
    }

    public void buildIndex()
    {
        // One entry per module: slotted modules get their 0-based position within their slot,
        // others -1.
        indexMap = new byte[getModuleCount()];
        stateCount = -1;
        for(int i = 0; i < moduleTypes.length; i++)
            stateCount = GLLib.max(stateCount, toStateIndex(moduleTypes[i]));

        // The largest slot plus one; e.g. types {5, 100, 102, 100} give max slot 2, so stateCount
        // 3 and indexMap {-1, 0, 0, 1}.
        stateCount = stateCount + 1;
        if(stateCount > 0)
        {
            states = new byte[stateCount];
            slotModuleCounts = new byte[stateCount];
            for(int j = 0; j < moduleTypes.length; j++)
            {
                int slot = toStateIndex(moduleTypes[j]);
                if(slot != -1)
                {
                    indexMap[j] = slotModuleCounts[slot];
                    slotModuleCounts[slot] = (byte)(slotModuleCounts[slot] + 1);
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

    public void setState(int slot, int state)
    {
        // Out-of-range slots, including every slot before buildIndex, are ignored; the state is
        // stored as a byte.
        if(slot >= 0 && slot < stateCount)
            states[slot] = (byte)state;
    }

    Image getImage(int slot, int state)
    {
        return images[slot][state];
    }

    int getStateIndex(int frame, int i)
    {
        return toStateIndex(getModuleType(getModuleOfFrame(frame, i)));
    }

    ASprite getSprite(int slot)
    {
        return sprites[slot];
    }

    int getMappedIndex(int module)
    {
        return indexMap[module];
    }

    int toStateIndex(int type)
    {
        // Types 100 and up map to slot type - 100 (103 gives 3); lower types give -1, meaning no
        // slot.
        return type >= 100 ? type - 100 : -1;
    }
}
