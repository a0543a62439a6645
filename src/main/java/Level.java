/**
 * An animated object of the match or of the menus: it plays one animation of a SpriteSheet at a
 * position. Every object is kept in the static table entities, which GameCanvas links to the
 * sheets, moves and draws. Unit, the footballer, extends it; the ball is one of these objects.
 *
 * World coordinates are fixed point, 256 units to one map pixel of projectToTile: x runs along
 * the pitch, y across it and z is the height. screenX/screenY are map pixels; the camera is
 * subtracted only when drawing. The goal lines lie at x = -135168 and 135168 (the back of the
 * nets at 140288), the touchlines at y = -86016 and 86016, the posts at y = -9216 and 9216 under
 * a crossbar 6144 high; the penalty areas lie beyond x = 94208 either way, within y = 45056.
 */
public class Level {
    public static Level[] entities = new Level[64];
    public static int entityCount;
    public static Level[] drawList = new Level[64];
    public static int drawCount;
    public static Level ball;
    public static Level marker;
    public static Level specialEffect;
    /** A Unit of neither team, made in loadLevels; drawEntities shows him in sub-phases 2 and 12. */
    public static Unit referee;
    public static Level celebrationLeft;
    public static Level celebrationRight;
    public static Level leftSprite;
    public static Level rightSprite;
    public static Level scenery;
    public static Level shadowLayer;
    public static Level goal;
    public static Level hud;
    public static Level titleSprite;
    public static Level rivalSprite;
    public static Level markerSprite;
    public static Level panelSprite;
    public static Level optionSprite;
    public static Level guide;
    public static Level menu;
    public static Level bannerSprite;
    public static Level primary;
    public static Level secondary;
    public static Level unitSprite;
    public static Level bigUnitSprite;
    public static Level dialogActor;
    public static Level cursorActor;
    public static int ballScreenX;
    public static int ballScreenY;
    public static int[] trailPositions = new int[12];
    public static int trailStride = 3;
    public static int trailLength;
    public static boolean trailAllowed;
    public static boolean drawingTrail;
    public static int shotType;
    public static int markerX;
    public static int markerY;
    public static boolean markerHidden;
    private static boolean ballInPlay;
    private static boolean ballInGoal;

    public SpriteSheet sprite;
    public int spriteIndex;
    public int startMode;
    public int animationId;
    public int animFrame;
    public int frameIndex;
    public boolean finished;
    private boolean looping;
    private int frameTime;
    public int worldX;
    public int worldY;
    public int worldZ;
    public int velocityX;
    public int velocityY;
    public int velocityZ;
    public int screenX;
    public int screenY;
    public boolean visible;
    public boolean flipX;
    public boolean flipY;
    public boolean hidden;
    public int style;
    public int kind;
    public int state;

    public Level() {
        this(0, 0);
    }

    /** loadSpriteSheets gives the objects their sheets; those made later (Unit) take theirs themselves. */
    public Level(int spriteIndex, int startMode) {
        this.spriteIndex = spriteIndex;
        this.startMode = startMode;
        this.animationId = startMode;
        entities[entityCount++] = this;
    }

    /**
     * kind: 0 footballer, 2 ball, 3 goal, 12 and 13 cut-scene objects, 1 anything else. state: 0
     * moves every tick and is drawn sorted, 2 is drawn at once under the sorted ones, 3 is neither
     * moved nor drawn by drawEntities (GameCanvas draws it itself).
     */
    private static Level create(int spriteIndex, int startMode, int kind, int state) {
        Level level = new Level(spriteIndex, startMode);
        level.kind = kind;
        level.state = state;
        return level;
    }

    /**
     * Sheet 11 is the stadium's and is loaded with the match, which then applies these objects'
     * animations.
     */
    public static void loadLevels() {
        ball = create(5, 0, 2, 0);
        placeBall(0, 0);
        for (int side = -1; side <= 1; side += 2) {
            Level net = create(11, side < 0 ? 0 : 1, 3, 0);
            net.worldX = side * 135168;
            GameCanvas.projectToTile(net.worldX, 0, 0);
            net.screenX = GameCanvas.anchorX;
            net.screenY = GameCanvas.anchorY;
        }
        goal = create(11, 0, 1, 0);
        leftSprite = create(11, 2, 1, 0);
        rightSprite = create(11, 0, 1, 0);
        scenery = create(11, 4, 1, 3);
        shadowLayer = create(11, 5, 1, 3);
        celebrationLeft = create(0, 0, 1, 0);
        celebrationRight = create(0, 0, 1, 0);
        marker = create(4, 20, 1, 3);
        hud = create(4, 13, 1, 3);
        markerSprite = create(4, 3, 1, 3);
        specialEffect = create(10, 1, 1, 3);
        rivalSprite = create(0, 82, 1, 3);
        primary = create(1, 0, 1, 3);
        secondary = create(1, 0, 1, 3);
        titleSprite = create(2, 11, 1, 3);
        dialogActor = create(6, 0, 1, 3);
        cursorActor = create(6, 2, 1, 3);
        menu = create(6, 15, 1, 3);
        guide = create(6, 17, 1, 3);
        optionSprite = create(6, 18, 1, 3);
        bannerSprite = create(6, 19, 1, 3);
        panelSprite = create(6, 20, 1, 3);
        unitSprite = create(7, 1, 1, 3);
        bigUnitSprite = create(8, 6, 1, 3);
        referee = new Unit();
        // colour table 4, which initColorTables builds and neither team uses
        referee.style = 4;
    }

    public static void placeBall(int x, int y) {
        ball.worldX = x;
        ball.worldY = y;
        ball.worldZ = 0;
        ball.velocityX = 0;
        ball.velocityY = 0;
        ball.velocityZ = 0;
        trailLength = 0;
        ballInPlay = true;
        ballInGoal = false;
    }

    /**
     * Asked only with the ball behind a goal line. It is in front of the goal, seen from the
     * camera's side (+y), once it is outside the near post.
     */
    public static boolean isBallInFrontOfGoal() {
        return ball.worldY > 9216;
    }

    /** Sheet frame of the animation's frame aframe (bytes 0 and 4 of its 5-byte record). */
    private int frameOf(int aframe) {
        int base = (this.sprite.animStarts[this.animationId] + aframe) * 5;
        return ((this.sprite.frameData[base + 4] & 0xC0) << 2) | (this.sprite.frameData[base] & 0xFF);
    }

    /**
     * Restarts only when the animation changes or has finished, so callers may set it every
     * frame. The frame is looked up again either way, which is how objects pick up a reloaded
     * sheet.
     */
    public void setAnimation(int animation, boolean loop) {
        if (animation != this.animationId || this.finished) {
            this.animationId = animation;
            this.animFrame = 0;
            this.frameTime = 0;
            this.finished = false;
        }
        this.looping = loop;
        this.frameIndex = this.frameOf(this.animFrame);
    }

    /**
     * One tick. Byte 1 of the frame's record is how many ticks it shows. At the end a looping
     * animation starts again and any other holds its last frame; both set finished. A frameIndex
     * written by the caller makes the animation continue from that frame.
     */
    public void advanceFrame() {
        int count = this.sprite.animLengths[this.animationId] & 0xFF;
        if (this.frameIndex != this.frameOf(this.animFrame)) {
            for (int i = 0; i < count; i++) {
                if (this.frameOf(i) == this.frameIndex) {
                    this.animFrame = i;
                    this.frameTime = 0;
                    this.finished = false;
                    break;
                }
            }
        }
        if (++this.frameTime >= (this.sprite.frameData[(this.sprite.animStarts[this.animationId] + this.animFrame) * 5 + 1] & 0xFF)) {
            this.frameTime = 0;
            if (this.animFrame < count - 1) {
                this.animFrame++;
            } else {
                this.finished = true;
                if (this.looping) {
                    this.animFrame = 0;
                }
            }
        }
        this.frameIndex = this.frameOf(this.animFrame);
    }

    /**
     * Footballers and the ball take their screen position from the world; other objects keep the
     * one their owner set. The ball is projected with its height, and its ground point goes to
     * ballScreenX/ballScreenY.
     */
    public void updateScreenPosition(int cameraX, int cameraY) {
        if (this.kind == 0 || this.kind == 2) {
            GameCanvas.projectToTile(this.worldX, this.worldY, this.worldZ);
            this.screenX = GameCanvas.anchorX;
            this.screenY = GameCanvas.anchorY;
            if (this == ball) {
                GameCanvas.projectToTile(this.worldX, this.worldY, 0);
                ballScreenX = GameCanvas.anchorX;
                ballScreenY = GameCanvas.anchorY;
            }
        }
        int x = this.screenX - cameraX;
        int y = this.screenY - cameraY;
        this.visible = x > -32 && x < 176 + 32 && y > -32 && y < 208 + 32;
    }

    public void draw(Painter p, int cameraX, int cameraY) {
        this.sprite.currentVariant = this.style;
        this.sprite.drawFrame(p, this.animationId, this.animFrame, this.screenX - cameraX, this.screenY - cameraY, (this.flipX ? 1 : 0) | (this.flipY ? 2 : 0), 0, 0);
    }

    /**
     * Called every tick for objects in state 0. Nothing overrides it: updateGame moves the ball
     * (updatePhysics) and the footballers (Unit.update) itself, and the others stand where they are put.
     */
    public void move() {
    }

    /**
     * The ball's tick: flight under gravity with bounces, then rolling to a stop. Leaving the
     * pitch is reported once to the rules, with the side taking the restart and its spot: 1 goal
     * (kick-off by the side that conceded), 3 goal kick, 4 corner, 5 throw-in.
     */
    public void updatePhysics() {
        trailAllowed = Math.abs(this.velocityX) + Math.abs(this.velocityY) + Math.abs(this.velocityZ) > 1024;
        if (!trailAllowed) {
            trailLength = 0;
        } else {
            // the last four positions, oldest first
            if (trailLength == 4) {
                System.arraycopy(trailPositions, trailStride, trailPositions, 0, 3 * trailStride);
            } else {
                trailLength++;
            }
            trailPositions[(trailLength - 1) * trailStride] = this.worldX;
            trailPositions[(trailLength - 1) * trailStride + 1] = this.worldY;
            trailPositions[(trailLength - 1) * trailStride + 2] = this.worldZ;
        }
        this.worldX += this.velocityX;
        this.worldY += this.velocityY;
        if (this.worldZ > 0 || this.velocityZ > 0) {
            this.velocityZ -= 48;
            this.worldZ += this.velocityZ;
            this.velocityX -= this.velocityX / 64;
            this.velocityY -= this.velocityY / 64;
            if (this.worldZ <= 0) {
                // Half the vertical speed comes back; a bounce lower than two ticks of gravity
                // ends in rolling.
                this.worldZ = 0;
                this.velocityZ = -this.velocityZ / 2;
                if (this.velocityZ < 96) {
                    this.velocityZ = 0;
                }
                this.velocityX = this.velocityX * 3 / 4;
                this.velocityY = this.velocityY * 3 / 4;
            }
        } else {
            this.velocityX -= this.velocityX / 16;
            this.velocityY -= this.velocityY / 16;
            if (Math.abs(this.velocityX) < 16 && Math.abs(this.velocityY) < 16) {
                this.velocityX = 0;
                this.velocityY = 0;
            }
        }
        // The net keeps a ball that went in.
        if (ballInGoal) {
            if (this.worldX > 140288 || this.worldX < -140288) {
                this.worldX = this.worldX > 0 ? 140288 : -140288;
                this.velocityX = 0;
            }
            if (this.worldY > 9216 || this.worldY < -9216) {
                this.worldY = this.worldY > 0 ? 9216 : -9216;
                this.velocityY = 0;
            }
        }
        if (!ballInPlay) {
            return;
        }
        if (this.worldX > 135168 || this.worldX < -135168) {
            ballInPlay = false;
            // The goal at +x is defended by the side that does not attack +x.
            int defender = GameState.teams[0].attacking == (this.worldX > 0) ? 1 : 0;
            int lineX = this.worldX > 0 ? 135168 : -135168;
            if (this.worldY < 9216 && this.worldY > -9216 && this.worldZ < 6144) {
                ballInGoal = true;
                GameState.triggerEvent(1, defender, 0, 0);
            } else if (GameState.lastTouchTeam == defender) {
                GameState.triggerEvent(4, 1 - defender, lineX, this.worldY > 0 ? 86016 : -86016);
            } else {
                GameState.triggerEvent(3, defender, this.worldX > 0 ? lineX - 14336 : lineX + 14336, 0);
            }
        } else if (this.worldY > 86016 || this.worldY < -86016) {
            ballInPlay = false;
            GameState.triggerEvent(5, 1 - GameState.lastTouchTeam, this.worldX, this.worldY > 0 ? 86016 : -86016);
        }
    }
}
