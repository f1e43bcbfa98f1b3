/*
 * Plays one frame animation of an ASprite at a position. play picks an animation and a loop count,
 * advance is meant to be called once per tick and steps frames by each frame's duration, and draw
 * paints the current frame with the flags. finished and loopCount decide whether advance moves on,
 * wraps or holds the last frame. The remaining getters pass the current animation and frame to the
 * sprite for rectangles, offsets and heights.
 */
package com.tencent.qqxlzhangqu;

class AnimPlayer {
    ASprite sprite;
    int animId;
    int frameIndex;
    int posX;
    int posY;
    int flags;
    int tickCounter;
    int loopCount;
    /**
     * true when nothing is playing; reset and the first two constructors leave it true, so advance
     * does nothing until play is called.
     */
    boolean finished;

    AnimPlayer() {
        this.finished = true;
        this.reset();
    }

    AnimPlayer(ASprite sprite, int x, int y) {
        this.finished = true;
        this.reset();
        this.posX = x;
        this.posY = y;
        this.sprite = sprite;
    }

    AnimPlayer(AnimPlayer other) {
        this.finished = true;
        this.reset();
        this.posX = other.posX;
        this.posY = other.posY;
        this.flags = other.flags;
        this.loopCount = other.loopCount;
        this.sprite = other.sprite;
        this.animId = other.animId;
        this.frameIndex = other.frameIndex;
        this.tickCounter = other.tickCounter;
        // The copy always starts running, even when other had finished.
        this.finished = false;
    }

    void reset() {
        this.posX = 0;
        this.posY = 0;
        this.animId = -1;
        this.frameIndex = 0;
        this.sprite = null;
        this.flags = 0;
        this.tickCounter = 0;
        this.loopCount = 0;
        this.finished = true;
    }

    final void setFlags(int flags) {
        this.flags = flags;
    }

    void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Does nothing without a sprite. The same animId without forceReset keeps the current frame
     * and tick. loopCount is stored minus one: 1 stores 0 and plays once, 3 stores 2 and plays
     * three times, and 0 or -1 store a negative value that advance never counts down, so the
     * animation loops forever.
     */
    void play(int animId, int loopCount, boolean forceReset) {
        if(this.sprite != null) {
            if(animId != this.animId || forceReset) {
                this.animId = animId;
                this.frameIndex = 0;
                this.tickCounter = 0;
            }

            this.loopCount = loopCount - 1;
            this.finished = false;
        }

    }

    void playFrom(int animId, int loopCount) {
        this.play(animId, loopCount, false);
    }

    void playAnim(int animId) {
        this.play(animId, -1, false);
    }

    final void setSprite(ASprite sprite) {
        this.sprite = sprite;
    }

    final ASprite getSprite() {
        return this.sprite;
    }

    final boolean hasFlag(int flag) {
        return (this.flags & flag) != 0;
    }

    /**
     * Each call adds one tick, and once tickCounter reaches the frame's duration the next frame
     * starts; for example, a duration of 3 shows a frame for three calls. Past the last frame,
     * loopCount 0 holds the last frame and sets finished, while any other value wraps to frame 0
     * and counts a positive loopCount down. Nothing moves while CGame.paused or flag bit
     * 0x20000000 or 0x80000000 is set.
     */
    void advance() {
        if(this.sprite != null && this.animId != -1 && !CGame.paused) {
            if(this.hasFlag(0x20000000)) {
                return;
            }

            if(this.hasFlag(0x80000000)) {
                return;
            }

            if(!this.finished) {
                int duration = this.sprite.getAFrameTime(this.animId, this.frameIndex);
                ++this.tickCounter;
                if(duration <= this.tickCounter) {
                    this.tickCounter = 0;
                    ++this.frameIndex;
                    if(this.frameIndex >= this.sprite.getAFrameCount(this.animId)) {
                        if(this.loopCount == 0) {
                            this.frameIndex = this.sprite.getAFrameCount(this.animId) - 1;
                            this.finished = true;
                        } else {
                            this.frameIndex = 0;
                            this.tickCounter = 0;
                            if(this.loopCount > 0) {
                                --this.loopCount;
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Returns true with no sprite or no animation, false whenever loopCount is negative, and
     * otherwise finished.
     */
    boolean isPlaying() {
        if(this.sprite != null && this.animId >= 0) {
            if(this.loopCount < 0) {
                return false;
            }

            return this.finished;
        } else {
            return true;
        }
    }

    /**
     * Flag bit 64 or 0x80000000 hides the animation; a finished one still paints its held frame
     * while frameIndex is not negative.
     */
    void draw(Graphics g) {
        if(this.sprite != null && this.animId != -1) {
            if(this.hasFlag(64)) {
                return;
            }

            if(this.hasFlag(0x80000000)) {
                return;
            }

            if(!this.finished) {
                this.sprite.paintAFrame(g, this.animId, this.frameIndex, this.posX, this.posY, this.flags);
            } else if(this.frameIndex >= 0) {
                this.sprite.paintAFrame(g, this.animId, this.frameIndex, this.posX, this.posY, this.flags);
            }

        }
    }

    void getLayerRect(int[] rect, int layer) {
        this.getLayerRectAt(rect, layer, this.posX, this.posY);
    }

    /**
     * Fills rect with the rectangle of the given module layer of the current frame, then shifts it
     * by the offsets plus the frame's own offset. With no sprite only the shift is applied.
     */
    void getLayerRectAt(int[] rect, int layer, int offsetX, int offsetY) {
        if(this.sprite != null) {
            this.sprite.getAFrameModuleRect(this.animId, this.frameIndex, layer, rect, this.flags);
        }

        rect[0] += offsetX + this.getFrameOffsetX();
        rect[1] += offsetY + this.getFrameOffsetY();
    }

    void getFrameRect(int[] rect, int x, int y) {
        if(this.sprite != null) {
            this.sprite.getAFrameRect(rect, this.animId, this.frameIndex, x, y, this.flags);
        }

    }

    int getAnimId() {
        return this.animId;
    }

    /**
     * State 0 is the animation set to play; state n is the n-th animation after it (1: focused).
     */
    int getAnimForState(int state) {
        return this.animId + state;
    }

    /**
     * true loops forever; false plays to the last frame and stays there.
     */
    void setLoop(boolean loop) {
        this.loopCount = loop ? -1 : 0;
    }

    int getFrame() {
        return this.frameIndex;
    }

    int getSpriteFrame() {
        // Maps the current animation frame to the sprite's frame index, or gives 0 without a
        // sprite.
        return this.sprite == null?0:this.sprite.getAnimFrame(this.animId, this.frameIndex);
    }

    int getSpriteFrameHeight() {
        return this.sprite == null?0:this.sprite.getFrameHeight(this.getSpriteFrame());
    }

    int getFrameOffsetX() {
        return this.sprite == null?0:this.sprite.getAFrameOffsetX(this.animId, this.frameIndex);
    }

    int getFrameOffsetY() {
        return this.sprite == null?0:this.sprite.getAFrameOffsetY(this.animId, this.frameIndex);
    }
}
