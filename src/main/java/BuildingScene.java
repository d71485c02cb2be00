/*
 * Scene drawing of another version of the game (buildings, squads with meters, sprite sets,
 * attachments): nothing in this version calls it and it needs that version's classes, so it stays
 * out of the build.
 */
final class BuildingScene {
    static final int getSlotCount() {
        return countSlots(2);
    }

    /**
     * data[0] is the sprite id, and a negative one draws nothing. When data[1] is non-negative,
     * drawing goes to attachment 0 of the menu item with that id.
     */
    static final void drawEntity(Actor actor) {
        int n;
        if ((n = actor.data[0]) >= 0) {
            Painter g = graphics;
            int x = actor.getDrawX();
            int y = actor.getDrawY();
            int linkedId;
            if ((linkedId = actor.data[1]) >= 0) {
                Attachment attachment = engine.getMenu().findById(linkedId).getAttachment(0);
                attachment.draw(actor);
                return;
            }
            if (n >= 0) {
                g.drawSprite(n, x, y, 0);
            }
        }
    }

    /**
     * Flag 9 wins: draws entry data[0] of the set when it is below count. With flag 8, data[2] of
     * 1 or 2 draws sprite data[0] as a base with sprite 11 or 9 on top; any other value draws
     * data[0] alone.
     */
    static final void drawMapObject(SpriteSet set, Actor actor) {
        if (actor.hasFlag(9)) {
            int index = actor.data[0];
            SpriteDef def;
            if ((def = index >= set.count ? null : set.entries[index]) != null) {
                drawSpriteDef(def, actor.getDrawX(), actor.getDrawY(), 0);
            }
            return;
        }
        if (actor.hasFlag(8)) {
            Painter g = graphics;
            int x = actor.getDrawX();
            int y = actor.getDrawY();
            int spriteId = actor.data[0];
            switch (actor.data[2]) {
                case 1:
                    g.drawSprite(spriteId, x, y, 0);
                    spriteId = 11;
                    break;
                case 2:
                    g.drawSprite(spriteId, x, y, 0);
                    spriteId = 9;
                    break;
                default:
                    break;
            }
            g.drawSprite(spriteId, x, y, 0);
        }
    }

    /**
     * data[0] is the unit id in the active squad; nothing is drawn unless that squad exists and is
     * ready.
     */
    static final void drawSlotItem(Actor actor) {
        int unitId = actor.data[0];
        Squad squad;
        if ((squad = engine.getTeams().getActive()) != null && squad.isReady()) {
            Unit unit;
            if ((unit = squad.getUnit(unitId)) != null) {
                int x = actor.getDrawX();
                int y = actor.getDrawY();
                drawSpriteDef(unit.sprite, x, y, 0);
            }
            return;
        }
    }

    /**
     * Sprite id is the owner's sprite base plus 17. A unit in state 0 or 1 whose ready tick has
     * come uses frame 2 and bobs up while the squad charge is below 5 + 2*(level-1); state 1 also
     * cycles frames 2 to 7 unless option 2 is set. States 2 and 5 use frame 1, and anything else
     * frame 0.
     */
    static final void drawUnit(Unit unit, int x, int y) {
        if (unit == null) {
            return;
        }
        Painter g = graphics;
        Squad squad = unit.getOwner();
        int spriteId;
        if ((spriteId = (unit.kind != -1 ? unit.getOwner().getSpriteBase() : -1) + 17) == -1) {
            return;
        }
        int frame = 0;
        int state;
        switch (state = unit.state) {
            case 0:
            case 1:
                if (unit.getReadyTick() <= currentTick) {
                    int charge = squad.getCharge();
                    if (charge < 5 + (squad.getLevel() - 1 << 1)) {
                        int excess = charge - (unit.chargeOffset << 1);
                        // (excess & -excess >> 31) is max(excess, 0)
                        y -= fixedSin(((excess & -excess >> 31) << 8) / 5, 12);
                    }
                    frame = 2;
                    if (state == 1 && !engine.hasOption(2)) {
                        frame = 2 + unit.getAnimFrame() % 6;
                    }
                }
                break;
            case 2:
            case 5:
                frame = 1;
                break;
            default:
                break;
        }
        g.drawSprite(spriteId, x, y, frame);
    }

    /**
     * An open building is drawn in slotOrder order, so units before the -1 entry sit behind the
     * base and later ones in front. Units with status 1 are skipped. Each unit offset comes from
     * row directionRow(direction) of SlotOffsets, three per row, packed x-high/y-low. The meter
     * then goes 36 px right, or left when direction bit 2 is set, and 25 px up.
     */
    static final void drawBuilding(Building building, Actor actor) {
        Painter g = graphics;
        boolean open = building.isOpen();
        int x = actor.getDrawX();
        int y = actor.getDrawY();
        if (open) {
            int direction = building.direction;
            Squad squad = building.getSquad();
            for (int i = 0; i < 4; i++) {
                int slot;
                if ((slot = slotOrder[i]) == -1) {
                    drawBuildingBase(g, building, actor);
                } else {
                    Unit unit;
                    if ((unit = squad.getUnit(slot)) != null && !unit.hasStatus(1)) {
                        long offset = SlotOffsets.offsets[bitToIndex(direction) * 3 + slot];
                        drawUnit(unit, x + (int) (offset >> 32), y + (int) offset);
                    }
                }
            }
            if (building.isOpen()) {
                boolean flipped = (building.direction & 2) != 0;
                int meterX = actor.getDrawX();
                int meterY = actor.getDrawY();
                int shiftedX = meterX + (flipped ? -36 : 36);
                meterY -= 25;
                drawMeter(shiftedX, meterY, building.getSquad());
            }
            return;
        }
        drawBuildingBase(g, building, actor);
    }

    /**
     * Places the squad meter 24 px left of menu item 0 and 37 px above it.
     */
    static final void drawPlayerMeter(Squad squad) {
        Actor actor;
        drawMeter((actor = engine.getMenu().getByIndex(0)).getDrawX() - 24, actor.getDrawY() - 40 + 3, squad);
    }

    /**
     * Draws five segments 8 px apart from the top, the top one standing for level 5. Segments
     * below level are full and those above are empty. The segment equal to level is drawn empty,
     * then full clipped to its bottom part: fraction 128 gives cut 5, so the lower 5 of its 10
     * rows fill. Level 0 or less draws nothing.
     */
    private static void drawMeter(int x, int y, Squad squad) {
        int level = squad.getMeterLevel();
        int fraction = squad.getMeterFraction();
        if (level <= 0) {
            return;
        }
        int timer = squad.getMeterTimer();
        int threshold = squad.getMeterThreshold();
        boolean negative = threshold < 0;
        // Within the first (threshold+1)*2 timer ticks and with a non-negative threshold, the
        // current segment is shown fully filled.
        if (timer < (negative ? -threshold * 5 : threshold + 1 << 1) && !negative) {
            fraction = 256;
        }
        Painter g = graphics;
        for (int i = 5; i > 0; i--) {
            if (level != i) {
                g.drawSprite(21, x, y, level >= i ? 0 : 1);
            } else {
                g.drawSprite(21, x, y, 1);
                // clip the filled sprite to the partial fraction of this segment
                int cut = (256 - fraction) * 10 >> 8;
                g.pushClip();
                g.setClip(x - 6, y + cut, 12, 10 - cut);
                g.drawSprite(21, x, y, 0);
                g.popClip();
            }
            y += 8;
        }
    }
}
