/**
 * A footballer: eleven a side, the keeper at index 0. The unit the player controls follows the keys; the
 * CPU moves everybody else (formation, chasing and tackling, dribbling, passing, shooting, keeping).
 */
public class Unit extends Level {
    /** facing for a screen direction, indexed (dy + 1) * 3 + dx + 1. */
    private static final int[] SCREEN_FACING = {0, 1, 2, 7, -1, 3, 6, 5, 4};
    /** World step per facing, 256 = one unit: 0 is -y, 2 is +x, 4 is +y, 6 is -x. */
    private static final int[] DX = {0, 181, 256, 181, 0, -181, -256, -181};
    /**
     * DX and DY are both indexed by facing 0..7; the diagonal entries are 181, about 256 divided
     * by the square root of two, so a diagonal step is as long as a straight one.
     */
    private static final int[] DY = {-256, -181, 0, 181, 256, 181, 0, -181};

    /**
     * The unit now holding the ball, or null while it is loose; gain and takeRestart set it, and
     * kick, releaseBall and a poked-loose tackle clear it.
     */
    public static Unit ballOwner;
    /**
     * The team-mate a pass is aimed at; passTo sets it, and gain, kick and releaseBall clear it. A
     * CPU receiver runs onto the ball in offBall.
     */
    public static Unit receiver;
    public static Unit focusTarget;
    /**
     * Set by shoot; together with shotLive it makes claimBall roll a save or a block instead of a
     * plain gain.
     */
    public static Unit shooter;
    /**
     * The unit the keys move; change it only through setControlled, which also resets idleFrames
     * and shows the name.
     */
    public static Unit controlled;
    public static Unit scorer;
    /**
     * Kept by touch; comparing it with the next toucher decides assist.
     */
    public static Unit lastToucher;
    public static Unit assister;
    public static Unit focused;
    public static Unit markedUnit;
    /**
     * Slot 0 holds the controlled unit, and slot 1 holds the receiver only when it is on the keys'
     * side; both are rebuilt every updateAll.
     */
    public static Unit[] markers = new Unit[2];
    public static boolean[] markerSet = new boolean[2];
    /**
     * Frames the current owner has kept the ball; gain and kick zero it, and the CPU compares it
     * with its shoot, pass and clear thresholds.
     */
    public static int holdTime;
    public static int selectedId = -1;
    /**
     * 2 while fire is held and power charges, 5 after release until meterHideTime, and 0
     * otherwise.
     */
    public static int shotPhase;
    /**
     * Power 0..12, which grows with the time fire is held; shotMarker keeps its value at release.
     */
    public static int shotPower;
    public static int shotMarker;
    public static long meterHideTime;
    /**
     * True when the ball is above height 768; refreshed at the start of every updateAll.
     */
    public static boolean ballRaised;
    public static int pathStartY;
    public static int pathEndY;
    /**
     * startX and endX are ±36864 while a human owner is within shooting range, which is the same
     * test as isReady, and 0 otherwise.
     */
    public static int startX;
    public static int endX;
    public static int step;
    /** A path drawn over the aim bar; none is kept, so it stays null. */
    public static Unit map;
    public static long lastTouchTime;
    public static int touchCount;

    /**
     * The team-mate who touched the ball before lastToucher; touch clears it when the other team
     * touches.
     */
    static Unit assist;
    /**
     * Last unit to kick; gain uses it to credit completed passes, and claimBall uses it to tell
     * when an opponent's fast pass can be deflected.
     */
    static Unit lastKicker;
    /**
     * passTo sets this after its kick, which clears it. A team-mate's gain while it is set counts
     * a completed pass.
     */
    private static boolean passPending;
    /**
     * Live from shoot until a gain, a block, a parry or the next kick; while it is set, claimBall
     * rolls saves and blocks and keeperPlay dives.
     */
    private static boolean shotLive;
    /**
     * Limits a keeper to one save roll per shot; shoot resets it.
     */
    private static boolean saveTried;
    /**
     * charging and chargeStart track a fire hold; power is the ticks since chargeStart.
     */
    private static boolean charging;
    private static long chargeStart;
    /**
     * Set by takeRestart after a penalty shot. It takes 15 off the save chance and lets the keeper
     * dive by the keys or a guess; gain clears it.
     */
    private static boolean penaltyShot;
    /**
     * Consecutive frames with no direction key; after 20, control passes to the team-mate nearest
     * the ball.
     */
    private static int idleFrames;
    /**
     * Shared dive target y; at most one keeper dives at a time, because only the defending keeper
     * sees a live shot coming toward its goal.
     */
    private static int diveY;
    /**
     * Indexed by team index; findChasers recomputes it in each open-play frame, and offBall reads
     * it.
     */
    private static final Unit[] chaser = new Unit[2];

    public GameState team;
    /**
     * Index 0..7 into DX and DY; faceToward, the keys and kickAlong set it.
     */
    public int facing;
    /**
     * Action codes used here: 2 on gaining the ball, 3 for a shot, 5 for a pass or kick, 6 for a
     * tackle, 8 for a keeper dive, and 0 for none; any 13 is kept only by the restart taker.
     */
    public int action;
    public int actionTimer;
    public int powerFlags;
    public int particleSlot = -1;
    public int status;
    /**
     * Frames during which the unit may not claim the ball; updateAll counts it down to 0. Failed
     * saves, tackles and kicks set it.
     */
    public int cooldown;
    public int role;
    public int formationX;
    /**
     * A formationY beyond ±5 makes the CPU owner keep to the wing.
     */
    public int formationY;
    public int nameIndex;
    public int goals;
    public int assists;
    public int matchRating;
    public int shots;
    public int passesCompleted;
    public int tacklesWon;
    public int saves;
    /**
     * 0..99, one more each game minute; speed shrinks by tiredness/400.
     */
    public int tiredness;
    public int card;
    /**
     * The sum of four record bytes for this squad member; speed adds 4 per point.
     */
    public int power;
    public int rank;
    public int group;
    public int slotIndex;
    public boolean enabled = true;
    public boolean highlighted;
    public long idleTicks;
    /** Points of map's path (see map). */
    public Unit layer;
    public int count;

    /**
     * Place in the team, 0..10; slot 0 is the keeper, who is never moved by the keys.
     */
    int slot;
    /**
     * Position the CPU walks to when it has nothing else to do and during states 1 and 11; stop
     * resets it to where the unit stands.
     */
    int targetX;
    int targetY;
    /**
     * Set when the unit stepped this frame, and cleared at the start of each update; pickAnimation
     * uses it to choose running over standing.
     */
    private boolean moving;
    /**
     * Frames since action was last set; updateAll increments it, and animations and dive retries
     * compare against it.
     */
    private int actionTime;
    /**
     * Last animation set; -1 makes the next pickAnimation call setAnimation even for the same id.
     */
    private int animId = -1;
    private int lastMinute = -1;

    Unit(GameState team, int slot) {
        super();
        this.sprite = SpriteSheet.sheets[0];
        this.team = team;
        this.slot = slot;
        this.nameIndex = slot;
        this.kind = 0;
        this.visible = true;
        // Team 0 starts facing 2 (+x) and team 1 facing 6 (-x).
        this.facing = team.index == 0 ? 2 : 6;
    }

    /** The referee (Level.referee): no team, and GameState places him. */
    Unit() {
        this.kind = 0;
    }

    /** True when the player moves this unit. */
    boolean isHuman() {
        // team.mode 0 marks the side driven by the keys, and the keeper (slot 0) is always left to
        // the CPU.
        return this == controlled && this.team.mode == 0 && this.slot != 0;
    }

    static void resetMatch() {
        // Clears ownership, the shot and the pass state first, so no stat credit runs from the
        // previous match.
        releaseBall();
        lastToucher = null;
        scorer = null;
        assister = null;
        assist = null;
        lastKicker = null;
        passPending = false;
        holdTime = 0;
        shotPower = 0;
        shotMarker = 0;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit unit = GameState.teams[t].players[i];
                unit.cooldown = 0;
                unit.action = 0;
                unit.tiredness = 0;
                unit.lastMinute = -1;
                unit.goals = 0;
                unit.assists = 0;
                unit.shots = 0;
                unit.passesCompleted = 0;
                unit.tacklesWon = 0;
                unit.saves = 0;
            }
        }
        // Cleared first so that setControlled cannot return early when slot 10 was already
        // controlled; the name text is shown again.
        controlled = null;
        setControlled(GameState.teams[GameState.controlledSide].players[10]);
    }

    static void releaseBall() {
        ballOwner = null;
        receiver = null;
        shooter = null;
        shotLive = false;
        penaltyShot = false;
        charging = false;
        shotPhase = 0;
        focusTarget = null;
        Level.markerHidden = true;
    }

    static void setControlled(Unit unit) {
        // Returning on the same unit keeps idleFrames and the name text from being reset each
        // frame.
        if (unit == controlled) {
            return;
        }
        controlled = unit;
        focused = unit;
        idleFrames = 0;
        GameCanvas.setPendingText(GameCanvas.names[unit.team.index][unit.squadIndex()]);
    }

    int squadIndex() {
        // lineup keeps 16 entries per team, and the low four bits give the squad index; for
        // example team 1, slot 3 reads lineup[19] & 0xf.
        return GameCanvas.lineup[this.team.index * 16 + this.slot] & 0xf;
    }

    /** Per frame, before the freeze check: the wipe, possession, the player's keys. */
    public static void updateAll() {
        GameState.updateTransition();
        Level ball = Level.ball;
        // Height 768 is the threshold for ballRaised.
        ballRaised = ball.worldZ > 768;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit unit = GameState.teams[t].players[i];
                if (unit.cooldown > 0) {
                    unit.cooldown--;
                }
                unit.actionTime++;
            }
        }
        if (!GameState.transitioning) {
            // During state 8 at subPhase 6 a loose ball can still be claimed, so a keeper can save
            // a penalty.
            if (GameState.state == 8 && GameState.subPhase == 6 && ballOwner == null) {
                claimBall(ball);
            } else if (GameState.state == 0) {
                if (ballOwner != null) {
                    holdTime++;
                    // Every fourth held frame adds stat 8 for the owner's team and stat 10 for
                    // both teams.
                    if ((holdTime & 3) == 0) {
                        GameCanvas.incrementMatchStat(ballOwner.team.index, 8);
                        GameCanvas.incrementMatchStat(0, 10);
                        GameCanvas.incrementMatchStat(1, 10);
                    }
                } else {
                    claimBall(ball);
                }
                // Chasers are chosen before the keys act, and update later reads them in offBall.
                findChasers(ball);
                playerInput(ball);
            } else if (GameState.state >= 2 && GameState.state <= 8) {
                restartInput();
            }
        }
        // Hides the power meter 15 ticks after a release.
        if (shotPhase == 5 && GameCanvas.tickCount >= meterHideTime) {
            shotPhase = 0;
        }
        markers[0] = controlled;
        markerSet[0] = controlled != null;
        markers[1] = receiver != null && receiver.team.mode == 0 ? receiver : null;
        markerSet[1] = markers[1] != null;
        markedUnit = ballOwner != null && ballOwner.team.mode != 0 ? ballOwner : null;
        // Uses 67584 along the attacking direction, the same test as isReady.
        if (ballOwner != null && ballOwner.isHuman() && ballOwner.team.dir() * ballOwner.worldX > 67584) {
            startX = -36864;
            endX = 36864;
        } else {
            startX = 0;
            endX = 0;
        }
    }

    /** A loose ball goes to the nearest unit in reach; fast balls may be blocked, shots saved. */
    private static void claimBall(Level ball) {
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int t = 0; t < 2; t++) {
            for (int i = 0; i < 11; i++) {
                Unit unit = GameState.teams[t].players[i];
                // Units whose state is not 0, or who are still on cooldown, cannot take the ball.
                if (unit.state != 0 || unit.cooldown > 0) {
                    continue;
                }
                // A keeper inside his own area reaches higher (8192 against 3584) and farther
                // (4608 against 2560) than anyone else.
                boolean keeper = i == 0 && unit.inOwnArea(ball.worldX, ball.worldY);
                if (ball.worldZ > (keeper ? 8192 : 3584)) {
                    continue;
                }
                int d = GameCanvas.approxLength(unit.worldX - ball.worldX, unit.worldY - ball.worldY);
                // A strict comparison, so on equal distance the first unit found wins, with team 0
                // scanned before team 1.
                if (d < (keeper ? 4608 : 2560) && d < bestDist) {
                    best = unit;
                    bestDist = d;
                }
            }
        }
        if (best == null) {
            return;
        }
        int speed = GameCanvas.approxLength(ball.velocityX, ball.velocityY);
        // Only a live shot met by a defender of the other team triggers the save or block rolls.
        if (shotLive && shooter != null && best.team != shooter.team) {
            if (best.slot == 0) {
                // one save roll per shot
                if (saveTried) {
                    return;
                }
                saveTried = true;
                // Base save chance by difficulty: 75/62/50 for the keys' keeper and 45/58/70 for a
                // CPU keeper.
                int chance = best.team.mode == 0 ? GameCanvas.pickByDifficulty(75, 62, 50) : GameCanvas.pickByDifficulty(45, 58, 70);
                // Every 60 of speed above 2800 costs one point; for example speed 4000 and a
                // penalty give 75 - 20 - 15 = 40. A slower ball raises the chance.
                chance -= (speed - 2800) / 60 + (penaltyShot ? 15 : 0);
                // A failed roll gives the keeper a cooldown of 20, so he cannot grab the same shot
                // again.
                if (GameCanvas.randomInRange(1, 100) > chance) {
                    best.cooldown = 20;
                    return;
                }
                best.saves++;
                GameCanvas.incrementMatchStat(shooter.team.index, 1);
                // A save faster than 3300 is parried half the time; otherwise the code falls
                // through to gain and the keeper holds it.
                if (speed > 3300 && GameCanvas.randomInRange(0, 1) == 0) {
                    // parried wide
                    ball.velocityX = ball.velocityX / 4;
                    // Pushes the ball out in y away from the keeper, at 1536..3072, and cuts its x
                    // speed to a quarter.
                    ball.velocityY = (ball.worldY >= best.worldY ? 1 : -1) * GameCanvas.randomInRange(1536, 3072);
                    ball.velocityZ = 384;
                    shotLive = false;
                    touch(best);
                    best.cooldown = 10;
                    return;
                }
            } else if (GameCanvas.randomInRange(0, 1) == 0) {
                // blocked
                ball.velocityX = -ball.velocityX / 3;
                ball.velocityY = ball.velocityY / 3 + GameCanvas.randomInRange(-2048, 2048);
                shotLive = false;
                touch(best);
                best.cooldown = 8;
                return;
            }
        } else if (speed > 2816 && best.slot != 0 && lastKicker != null && best.team != lastKicker.team
                && GameCanvas.randomInRange(0, 2) == 0) {
            // a fast pass is only deflected
            ball.velocityX = ball.velocityX / 2 + GameCanvas.randomInRange(-512, 512);
            ball.velocityY = -ball.velocityY / 2;
            touch(best);
            best.cooldown = 8;
            return;
        }
        best.gain();
    }

    void gain() {
        // A completed pass counts only if a different team-mate of the last kicker receives it
        // while passPending is set.
        if (passPending && lastKicker != null && lastKicker.team == this.team && lastKicker != this) {
            GameCanvas.incrementMatchStat(this.team.index, 9);
            lastKicker.passesCompleted++;
            if (this.team.index == 0) {
                // gauge rises only for team 0 and is capped at 110.
                this.team.gauge = GameCanvas.clamp(this.team.gauge + 2, 0, 110);
            }
        }
        passPending = false;
        shotLive = false;
        penaltyShot = false;
        shooter = null;
        receiver = null;
        focusTarget = null;
        ballOwner = this;
        holdTime = 0;
        touch(this);
        Level.shotType = 7;
        Level.markerHidden = true;
        this.action = 2;
        this.actionTime = 0;
        // Control follows the ball to the keys' team-mate who won it, but not to the keeper.
        if (this.team.mode == 0 && this.slot != 0) {
            setControlled(this);
        }
        Level ball = Level.ball;
        // The ball is stopped here, and carryBall then places it in front of the owner each frame.
        ball.velocityX = 0;
        ball.velocityY = 0;
        ball.velocityZ = 0;
    }

    static void touch(Unit unit) {
        // A different team-mate's touch makes the previous toucher the assist. The same unit
        // touching again keeps assist as it was, and the other team's touch clears it.
        if (lastToucher != null && lastToucher.team == unit.team && lastToucher != unit) {
            assist = lastToucher;
        } else if (lastToucher == null || lastToucher.team != unit.team) {
            assist = null;
        }
        lastToucher = unit;
        GameState.lastTouchTeam = unit.team.index;
        lastTouchTime = GameCanvas.tickCount;
        // touchCount grows on every touch, including deflections and blocks.
        touchCount++;
    }

    /** The outfield unit of each team that goes for the ball. */
    private static void findChasers(Level ball) {
        // Aims at where the ball would be after six frames at its current velocity.
        int px = ball.worldX + ball.velocityX * 6;
        int py = ball.worldY + ball.velocityY * 6;
        for (int t = 0; t < 2; t++) {
            GameState team = GameState.teams[t];
            chaser[t] = null;
            // The team in possession has no chaser.
            if (ballOwner != null && ballOwner.team == team) {
                continue;
            }
            int bestDist = Integer.MAX_VALUE;
            for (int i = 1; i < 11; i++) {
                Unit unit = team.players[i];
                // The keeper (slot 0) and the human-driven unit are never picked.
                if (unit.state != 0 || unit.isHuman()) {
                    continue;
                }
                int d = GameCanvas.approxLength(unit.worldX - px, unit.worldY - py);
                if (d < bestDist) {
                    bestDist = d;
                    chaser[t] = unit;
                }
            }
            // the player's team-mates only help when close
            if (team.mode == 0 && bestDist > 14336) {
                chaser[t] = null;
            }
        }
    }

    /** Keys of the player's side in open play: fire passes or shoots with the hold, tackles, or switches. */
    private static void playerInput(Level ball) {
        Unit unit = controlled;
        if (unit == null || unit.team.mode != 0) {
            return;
        }
        // Fire (key mask 256) charges a kick when on the ball, tackles an opponent owner within
        // 3584, and otherwise switches player.
        if (GameCanvas.isKeyPressed(256)) {
            if (unit == ballOwner) {
                // not keyHoldTime: keyPressed stamps a press only when no other key is held, so
                // fire pressed while running would read an old stamp
                charging = true;
                chargeStart = GameCanvas.tickCount;
                shotPhase = 2;
                shotPower = 0;
            } else if (ballOwner != null && ballOwner.team != unit.team
                    && GameCanvas.approxLength(ballOwner.worldX - unit.worldX, ballOwner.worldY - unit.worldY) < 3584) {
                // A 15% foul chance, then a 55% win chance, on a single roll in tackle.
                unit.tackle(55, 15);
            } else {
                switchPlayer(ball, unit);
            }
        }
        if (charging) {
            // Losing the ball mid-charge cancels the kick and the meter.
            if (unit != ballOwner) {
                charging = false;
                shotPhase = 0;
            } else if (GameCanvas.isKeyReleased(256) || !GameCanvas.isKeyDown(256)) {
                charging = false;
                shotMarker = shotPower;
                shotPhase = 5;
                meterHideTime = GameCanvas.tickCount + 15L;
                unit.playerKick(shotPower);
            } else {
                // Power is 12 * ticks / 15, capped at 12; for example 10 ticks give 8, and 15
                // ticks or more give full power.
                shotPower = GameCanvas.clamp((int) (GameCanvas.tickCount - chargeStart) * 12 / 15, 0, 12);
            }
        }
        // an idle player hands over to the team-mate nearest the ball
        if (keyDirection() < 0) {
            idleFrames++;
        } else {
            idleFrames = 0;
        }
        // The auto-switch applies only when the player's side is not on the ball and no pass is
        // travelling.
        if (ballOwner == null || ballOwner.team != unit.team) {
            Unit near = GameState.nearest(unit.team, ball.worldX, ball.worldY, true);
            if (near != unit && idleFrames > 20 && receiver == null) {
                setControlled(near);
            }
        }
    }

    private static void switchPlayer(Level ball, Unit unit) {
        // A pass in flight to a team-mate takes priority, so fire hands control to its receiver.
        if (receiver != null && receiver.team == unit.team && receiver != unit) {
            setControlled(receiver);
            return;
        }
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        // The keeper is skipped; the nearest other active outfielder to the ball is chosen.
        for (int i = 1; i < 11; i++) {
            Unit mate = unit.team.players[i];
            if (mate == unit || mate.state != 0) {
                continue;
            }
            int d = GameCanvas.approxLength(mate.worldX - ball.worldX, mate.worldY - ball.worldY);
            if (d < bestDist) {
                bestDist = d;
                best = mate;
            }
        }
        if (best != null) {
            setControlled(best);
        }
    }

    /**
     * Facing of the direction keys held, or -1. 16515 is up, 32782 right, 65592 down and 131296
     * left: the digits 2/3/1, 6/3/9, 8/9/7 and 4/7/1, and the arrows.
     */
    private static int keyDirection() {
        int dx = 0;
        int dy = 0;
        if (GameCanvas.isKeyDown(131296)) {
            dx--;
        }
        if (GameCanvas.isKeyDown(32782)) {
            dx++;
        }
        if (GameCanvas.isKeyDown(16515)) {
            dy--;
        }
        if (GameCanvas.isKeyDown(65592)) {
            dy++;
        }
        // Opposite keys cancel out. For example, up alone gives index 1 and facing 1, a world step
        // of (181, -181); no keys gives index 4 and returns -1.
        return SCREEN_FACING[(dy + 1) * 3 + dx + 1];
    }

    /** Keys while a restart waits: aim the taker, fire to play it; the keeper picks a side at a penalty. */
    private static void restartInput() {
        Unit taker = GameState.restartTaker;
        int s = GameState.state;
        // Keys act only in the waiting sub-phases of each restart state.
        boolean ready = s == 2 && GameState.subPhase == 6 || s >= 3 && s <= 6 && GameState.subPhase != 0
                || s == 8 && GameState.subPhase == 5;
        if (!ready) {
            return;
        }
        // At a penalty the keys' keeper, when he is not the taker, picks the dive side with two
        // key groups; GameState.direction keeps the last one.
        if (s == 8 && controlled != null && controlled.team.mode == 0 && controlled.slot == 0 && controlled != taker) {
            if (GameCanvas.isKeyDown(147683)) {
                GameState.direction = -1;
            } else if (GameCanvas.isKeyDown(98366)) {
                GameState.direction = 1;
            }
            return;
        }
        if (taker == null || !taker.isHuman()) {
            return;
        }
        int f = keyDirection();
        // At a penalty the keys aim the shot in takeRestart instead of turning the taker.
        if (f >= 0 && s != 8) {
            taker.facing = f;
        }
        if (GameCanvas.isKeyPressed(256)) {
            charging = true;
            chargeStart = GameCanvas.tickCount;
            shotPhase = 2;
            shotPower = 0;
        } else if (charging) {
            if (GameCanvas.isKeyReleased(256) || !GameCanvas.isKeyDown(256)) {
                charging = false;
                shotMarker = shotPower;
                shotPhase = 5;
                meterHideTime = GameCanvas.tickCount + 15L;
                // takeRestart ends the restart with GameState.restartTaken.
                taker.takeRestart(shotPower);
            } else {
                shotPower = GameCanvas.clamp((int) (GameCanvas.tickCount - chargeStart) * 12 / 15, 0, 12);
            }
        }
    }

    /** Per frame after the rules: moves the unit by the keys or by the CPU. */
    public void update() {
        // Units whose state is not 0 stand still and keep their animation.
        if (this.state != 0) {
            return;
        }
        this.moving = false;
        int s = GameState.state;
        if (s == 0) {
            if (this == ballOwner) {
                if (isHuman()) {
                    playerMove(true);
                } else if (this.slot == 0) {
                    keeperHold();
                } else {
                    ownerPlay();
                }
                // The owner may have passed or shot during this frame, so the ball is carried only
                // if it is still his.
                if (this == ballOwner) {
                    carryBall();
                }
            } else if (isHuman()) {
                playerMove(false);
            } else if (this.slot == 0) {
                keeperPlay();
            } else {
                offBall();
            }
        } else if (s == 1 || s == 11) {
            // In states 1 and 11 units walk to targetX and targetY, at 512 in state 11 and 640 in
            // state 1.
            moveTo(this.targetX, this.targetY, s == 11 ? 512 : 640);
        } else if (s == 8 && this.slot == 0) {
            keeperPlay();
        }
        // Action 13 is kept only by the current restart taker and drops back to 0 for everyone
        // else.
        if (this.action == 13 && this != GameState.restartTaker) {
            this.action = 0;
        }
        pickAnimation();
    }

    private void pickAnimation() {
        int anim;
        // Animation groups: 24 + facing for the first 12 frames of a dive, 16 + facing for the
        // first 5 frames of a shot, kick or tackle, 8 + facing when running, and facing when
        // standing.
        if (this.action == 8 && this.actionTime < 12) {
            anim = 24 + this.facing;
        } else if ((this.action == 3 || this.action == 5 || this.action == 6) && this.actionTime < 5) {
            anim = 16 + this.facing;
        } else if (this.moving) {
            anim = 8 + this.facing;
        } else {
            anim = this.facing;
        }
        // setAnimation runs only when the id changes, so a looping animation is not restarted
        // every frame.
        if (anim != this.animId) {
            this.animId = anim;
            setAnimation(anim, true);
        }
    }

    /** Tiredness (at most 99) grows by one each game minute. */
    public void notifyTime(int minute) {
        // Called repeatedly with the same minute, this adds tiredness only once.
        if (minute != this.lastMinute) {
            this.lastMinute = minute;
            if (this.tiredness < 99) {
                this.tiredness++;
            }
        }
    }

    public void setAnim(int action) {
        this.action = action;
        this.actionTime = 0;
        // Resetting animId forces the new action's animation to be applied at once.
        this.animId = -1;
        pickAnimation();
    }

    public void stop() {
        this.action = 0;
        this.moving = false;
        this.targetX = this.worldX;
        this.targetY = this.worldY;
    }

    /** Takes worldX/worldY/facing as they were set: the unit stands there. */
    public void applyPosition(boolean snap) {
        stop();
        if (snap) {
            // snap forces the standing animation to be set again even if its id is unchanged.
            this.animId = -1;
        }
        pickAnimation();
    }

    /** True while this unit holds the ball within shooting range of the player's goal. */
    public boolean isReady() {
        return this == ballOwner && this.team.mode == 0 && this.team.dir() * this.worldX > 67584;
    }

    public void updateLayout(int n) {
        recalc();
    }

    /** A fresh player in this place. */
    public void set(int n) {
        this.tiredness = 0;
        this.card = 0;
        this.state = 0;
        recalc();
    }

    /** Name and rating from the squad member now in this place. */
    public void recalc() {
        int squad = squadIndex();
        // Team 0 names by slot (classNames is kept per slot), and the other team by squad member.
        this.nameIndex = this.team.index == 0 ? this.slot : squad;
        if (this.team.index == 0) {
            GameCanvas.classNames[this.slot] = GameCanvas.names[0][squad];
        }
        // 192 record bytes per team are 16 members of 12 bytes; for example team 1, squad 2 starts
        // at 216. power is the sum of the first four.
        int base = this.team.index * 192 + squad * 12;
        this.power = GameCanvas.recordData[base] + GameCanvas.recordData[base + 1] + GameCanvas.recordData[base + 2]
                + GameCanvas.recordData[base + 3];
    }

    /** Sign of the x of the goal this unit defends (the penalty goal for keepers in a penalty). */
    int ownGoal() {
        // Outside a penalty the defended goal is opposite the attacking direction dir().
        return GameState.state == 8 && this.slot == 0 ? GameState.penaltyGoal : -this.team.dir();
    }

    boolean inOwnArea(int x, int y) {
        // For example, with own goal -1, x = -100000 gives 100000 > 94208, so the point is in the
        // area if |y| < 45056.
        return ownGoal() * x > 94208 && y > -45056 && y < 45056;
    }

    private int speed() {
        int v;
        if (isHuman()) {
            v = 1024;
        } else if (this.team.mode != 0) {
            v = GameCanvas.pickByDifficulty(880, 960, 1040);
        } else {
            v = 960;
        }
        // Tiredness scales the base speed down and power adds to it; for example a human with
        // tiredness 40 and power 10 gets 1024 * 360 / 400 + 40 = 961, and 840 on the ball.
        v = v * (400 - this.tiredness) / 400 + this.power * 4;
        return this == ballOwner ? v * 7 / 8 : v;
    }

    void faceToward(int x, int y) {
        int dx = x - this.worldX;
        int dy = y - this.worldY;
        if (dx == 0 && dy == 0) {
            return;
        }
        int ax = dx < 0 ? -dx : dx;
        int ay = dy < 0 ? -dy : dy;
        int octant;
        // A ratio of 5/12 splits the octants at about 22.6 degrees; for example dx = 1200 and dy =
        // 400 give 4800 < 6000, so the octant is 0.
        if (ay * 12 < ax * 5) {
            octant = dx > 0 ? 0 : 4;
        } else if (ax * 12 < ay * 5) {
            octant = dy > 0 ? 2 : 6;
        } else if (dx > 0) {
            octant = dy > 0 ? 1 : 7;
        } else {
            octant = dy > 0 ? 3 : 5;
        }
        // Rotates the octant into the facing numbering of DX and DY: octant 0 (+x) becomes facing
        // 2, and octant 6 (-y) becomes facing 0.
        this.facing = octant + 2 & 7;
    }

    void moveTo(int x, int y, int v) {
        int dx = x - this.worldX;
        int dy = y - this.worldY;
        int d = GameCanvas.approxLength(dx, dy);
        // Within 256 the unit stays put and keeps its facing.
        if (d < 256) {
            return;
        }
        faceToward(x, y);
        this.moving = true;
        // A target within one step is reached exactly instead of overshot.
        if (d <= v) {
            this.worldX = x;
            this.worldY = y;
        } else {
            this.worldX += dx * v / d;
            this.worldY += dy * v / d;
        }
    }

    private void carryBall() {
        Level ball = Level.ball;
        // Four facing steps put the ball 1024 ahead of the unit, on the ground and still.
        ball.worldX = this.worldX + DX[this.facing] * 4;
        ball.worldY = this.worldY + DY[this.facing] * 4;
        ball.worldZ = 0;
        ball.velocityX = 0;
        ball.velocityY = 0;
        ball.velocityZ = 0;
    }

    private void playerMove(boolean withBall) {
        int f = keyDirection();
        if (f >= 0) {
            this.facing = f;
            int v = speed();
            // Keeps the unit within 4096 of the pitch edges at ±135168 and ±86016.
            this.worldX = GameCanvas.clamp(this.worldX + DX[f] * v / 256, -135168 - 4096, 135168 + 4096);
            this.worldY = GameCanvas.clamp(this.worldY + DY[f] * v / 256, -86016 - 4096, 86016 + 4096);
            this.moving = true;
        }
    }

    /** The CPU on the ball: shoot in range, pass under pressure or after a while, otherwise dribble on. */
    private void ownerPlay() {
        int d = this.team.dir();
        int goalX = 135168 * d;
        int toGoal = GameCanvas.approxLength(goalX - this.worldX, this.worldY);
        Unit presser = nearestOpponent();
        int pressure = presser == null ? Integer.MAX_VALUE
                : GameCanvas.approxLength(presser.worldX - this.worldX, presser.worldY - this.worldY);
        int range = this.team.mode != 0 ? GameCanvas.pickByDifficulty(38912, 45056, 51200) : 45056;
        // Shoots after more than 4 held frames when within range, always inside 24576, and
        // otherwise on a 1 in 6 roll.
        if (holdTime > 4 && toGoal < range && (toGoal < 24576 || GameCanvas.randomInRange(0, 5) == 0)) {
            int error = this.team.mode != 0 ? GameCanvas.pickByDifficulty(6144, 4608, 3072) : 4608;
            // Power 4..11, aimed at y within ±7168 of centre plus a difficulty-based error.
            shoot(GameCanvas.randomInRange(4, 11), GameCanvas.randomInRange(-7168, 7168) + GameCanvas.randomInRange(-error, error), d);
            return;
        }
        if (pressure < 4096 && this.worldX * d < -67584 && GameCanvas.randomInRange(0, 5) == 0) {
            // cleared upfield
            kickAlong(d > 0 ? GameCanvas.randomInRange(1, 3) : GameCanvas.randomInRange(5, 7), GameCanvas.randomInRange(2048, 3072), 640);
            return;
        }
        int maxHold = this.team.mode != 0 ? GameCanvas.pickByDifficulty(75, 55, 40) : 55;
        // Passes after 6 frames with a 1 in 4 chance when an opponent is within 7168, or always
        // once maxHold is passed, if bestPassTarget finds someone.
        if (holdTime > 6 && (pressure < 7168 && GameCanvas.randomInRange(0, 3) == 0 || holdTime > maxHold)) {
            Unit mate = bestPassTarget(-1);
            if (mate != null) {
                passTo(mate);
                return;
            }
        }
        if (this.worldX * d > 102400 && (this.worldY > 36864 || this.worldY < -36864)) {
            // a cross from the byline to the forward nearest the goal
            Unit mate = null;
            int bestDist = Integer.MAX_VALUE;
            // Only slots 8..10 are considered, and the owner himself is skipped, so at least two
            // candidates remain and mate is never null.
            for (int i = 8; i < 11; i++) {
                Unit m = this.team.players[i];
                int dist = GameCanvas.approxLength(m.worldX - goalX, m.worldY);
                if (m != this && dist < bestDist) {
                    bestDist = dist;
                    mate = m;
                }
            }
            passTo(mate);
            return;
        }
        // Far from goal it runs straight; within 61440 it drifts a quarter of the way toward the
        // centre line.
        int ty = toGoal > 61440 ? this.worldY : this.worldY * 3 / 4;
        if ((this.formationY > 5 || this.formationY < -5) && this.worldX * d < 102400) {
            // wide players keep to the wing
            ty = this.worldY > 0 ? 65536 : -65536;
        }
        // An opponent close ahead makes it sidestep 12288 away from his side.
        if (presser != null && pressure < 10240 && (presser.worldX - this.worldX) * d > 0) {
            ty = this.worldY + (presser.worldY > this.worldY ? -12288 : 12288);
        }
        // The target y is clamped to 8192 inside the touchlines.
        moveTo(goalX, GameCanvas.clamp(ty, -86016 + 8192, 86016 - 8192), speed());
    }

    private void keeperHold() {
        faceToward(135168 * this.team.dir(), 0);
        // The keeper holds for 25 frames, then passes, or kicks along his facing if no pass scores
        // well enough.
        if (holdTime > 25) {
            Unit mate = bestPassTarget(-1);
            if (mate != null) {
                passTo(mate);
            } else {
                kickAlong(this.facing, 2560, 640);
            }
        }
    }

    /** Keeper: on the line across from the ball, diving at shots, coming for loose balls in the area. */
    private void keeperPlay() {
        Level ball = Level.ball;
        int own = ownGoal();
        // The keeper's line is 2048 inside his goal line.
        int lineX = own * (135168 - 2048);
        // Only a live opposing shot moving toward this keeper's goal triggers a dive.
        if (shotLive && shooter != null && shooter.team != this.team && ball.velocityX * own > 0) {
            // A new dive target is set only when not already diving, or after 30 frames of the
            // last dive.
            if (this.action != 8 || this.actionTime > 30) {
                // Frames until the ball reaches the line, in integer steps; for example line
                // -133120, ball at -100000 with vx -3000 gives t = 11, and with y 0 and vy 500 the
                // dive goes to 5500, inside the ±11264 clamp.
                int t = ball.velocityX != 0 ? (lineX - ball.worldX) / ball.velocityX : 0;
                diveY = GameCanvas.clamp(ball.worldY + ball.velocityY * t, -9216 - 2048, 9216 + 2048);
                if (penaltyShot) {
                    // a penalty: the player's keeper dives where the keys said, the CPU guesses
                    int right = shooter.team.mode == 0 ? GameCanvas.pickByDifficulty(25, 35, 45) : 35;
                    if (this.team.mode == 0 && this == controlled) {
                        diveY = GameState.direction * 6144;
                    } else if (GameCanvas.randomInRange(1, 100) > right) {
                        diveY = GameCanvas.randomInRange(-1, 1) * 6144;
                    }
                }
                this.action = 8;
                this.actionTime = 0;
            }
            // A dive moves at 1536 a frame, faster than any run speed.
            moveTo(lineX, diveY, 1536);
            return;
        }
        if (this.action == 8) {
            this.action = 0;
        }
        if (GameState.state != 0) {
            return;
        }
        // A loose ball inside the area draws the keeper out unless he is on cooldown.
        if (ballOwner == null && inOwnArea(ball.worldX, ball.worldY) && this.cooldown == 0) {
            moveTo(ball.worldX, ball.worldY, speed());
            return;
        }
        moveTo(this.targetX, this.targetY, speed() * 3 / 4);
    }

    /** CPU without the ball: receive, chase, press and tackle, or hold the formation place. */
    private void offBall() {
        Level ball = Level.ball;
        if (this == receiver) {
            // The receiver runs to where the ball will be four frames on.
            moveTo(ball.worldX + ball.velocityX * 4, ball.worldY + ball.velocityY * 4, speed());
            return;
        }
        if (this == chaser[this.team.index]) {
            if (ballOwner == null) {
                moveTo(ball.worldX + ball.velocityX * 6, ball.worldY + ball.velocityY * 6, speed());
                return;
            }
            int dx = ballOwner.worldX - this.worldX;
            int dy = ballOwner.worldY - this.worldY;
            moveTo(ballOwner.worldX, ballOwner.worldY, speed());
            // Tackles only within 2304 and off cooldown; the chance against the keys' owner is
            // 18/28/40 by difficulty, with a fixed 5% foul.
            if (this.cooldown == 0 && GameCanvas.approxLength(dx, dy) < 2304) {
                int chance = ballOwner.team.mode == 0 ? GameCanvas.pickByDifficulty(18, 28, 40) : 30;
                tackle(chance, 5);
            }
            return;
        }
        moveTo(this.targetX, this.targetY, speed() * 3 / 4);
    }

    /** A tackle on the ball owner: won, missed, or a foul. */
    void tackle(int chance, int foulChance) {
        Unit owner = ballOwner;
        this.action = 6;
        this.actionTime = 0;
        if (owner == null) {
            return;
        }
        // One roll of 1..100: the first foulChance values foul, the next chance values win, and
        // the rest miss; for example 15 and 55 give a foul on 1-15, a win on 16-70, and a miss on
        // 71-100.
        int roll = GameCanvas.randomInRange(1, 100);
        if (roll <= foulChance) {
            this.cooldown = 15;
            GameState.foul(this.team.index, owner.worldX, owner.worldY);
            return;
        }
        if (roll <= foulChance + chance) {
            // The loser's cooldown stops him reclaiming at once.
            owner.cooldown = 15;
            this.tacklesWon++;
            if (this.team.index == 0) {
                this.team.gauge = GameCanvas.clamp(this.team.gauge + 3, 0, 110);
            }
            // One won tackle in three knocks the ball loose in a random direction at 640..1280
            // instead of taking it.
            if (GameCanvas.randomInRange(0, 2) == 0) {
                // poked loose
                int f = GameCanvas.randomInRange(0, 7);
                int v = GameCanvas.randomInRange(640, 1280);
                Level ball = Level.ball;
                ballOwner = null;
                ball.velocityX = DX[f] * v / 256;
                ball.velocityY = DY[f] * v / 256;
                touch(this);
                this.cooldown = 4;
                return;
            }
            gain();
            return;
        }
        this.cooldown = 12;
    }

    private Unit nearestOpponent() {
        GameState other = GameState.teams[1 - this.team.index];
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        // The keeper is included.
        for (int i = 0; i < 11; i++) {
            Unit unit = other.players[i];
            int d = GameCanvas.approxLength(unit.worldX - this.worldX, unit.worldY - this.worldY);
            if (d < bestDist) {
                bestDist = d;
                best = unit;
            }
        }
        return best;
    }

    /** The best team-mate to pass to, forward and free; within 60 degrees of facing f unless f is -1. */
    Unit bestPassTarget(int f) {
        int d = this.team.dir();
        GameState other = GameState.teams[1 - this.team.index];
        Unit best = null;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 1; i < 11; i++) {
            Unit mate = this.team.players[i];
            if (mate == this || mate.state != 0) {
                continue;
            }
            int dx = mate.worldX - this.worldX;
            int dy = mate.worldY - this.worldY;
            int dist = GameCanvas.approxLength(dx, dy);
            // Team-mates closer than 6144 or farther than 71680 are skipped.
            if (dist < 6144 || dist > 71680) {
                continue;
            }
            // The projection onto the facing must be at least half the distance, which keeps mates
            // within 60 degrees; DX and DY are scaled by 256, so the dot product is divided by
            // 256.
            if (f >= 0 && (dx * DX[f] + dy * DY[f]) / 256 < dist / 2) {
                continue;
            }
            int free = Integer.MAX_VALUE;
            for (int j = 0; j < 11; j++) {
                Unit opp = other.players[j];
                int od = GameCanvas.approxLength(opp.worldX - mate.worldX, opp.worldY - mate.worldY);
                if (od < free) {
                    free = od;
                }
                // an opponent close to the line of the pass
                int sx = dx >> 6;
                int sy = dy >> 6;
                int ox = opp.worldX - this.worldX >> 6;
                int oy = opp.worldY - this.worldY >> 6;
                int dot = ox * sx + oy * sy;
                // The opponent projects between passer and mate; a cross product under 48 times
                // the pass length puts him within about 48 shifted units, or 3072 world units, of
                // the line, and each such opponent costs 8192 of freedom.
                if (dot > 0 && dot < sx * sx + sy * sy) {
                    int cross = ox * sy - oy * sx;
                    if (cross < 0) {
                        cross = -cross;
                    }
                    if (cross < 48 * GameCanvas.approxLength(sx, sy)) {
                        free -= 8192;
                    }
                }
            }
            // Forward progress counts half, distance costs a quarter, and freedom counts double up
            // to 10240; for example dx 20000 forward, distance 20000 and freedom 12000 score 10000
            // - 5000 + 20480 = 25480.
            int score = dx * d / 2 - dist / 4 + (free > 10240 ? 10240 : free) * 2;
            if (f >= 0) {
                score -= dist / 2;
            }
            if (score > bestScore) {
                bestScore = score;
                best = mate;
            }
        }
        // With no facing given, a best score below -4096 means no pass is worth making.
        if (f < 0 && best != null && bestScore < -4096) {
            return null;
        }
        return best;
    }

    void passTo(Unit mate) {
        Level ball = Level.ball;
        // Leads the mate by eight facing steps, 2048 world units.
        int lx = mate.worldX + DX[mate.facing] * 8;
        int ly = mate.worldY + DY[mate.facing] * 8;
        if (!isHuman()) {
            // The CPU misses by up to the distance divided by 7/9/12 by difficulty; the keys pass
            // exactly.
            int error = GameCanvas.approxLength(lx - ball.worldX, ly - ball.worldY) / (this.team.mode != 0 ? GameCanvas.pickByDifficulty(7, 9, 12) : 9);
            lx += GameCanvas.randomInRange(-error, error);
            ly += GameCanvas.randomInRange(-error, error);
        }
        int dx = lx - ball.worldX;
        int dy = ly - ball.worldY;
        int dist = GameCanvas.approxLength(dx, dy);
        // A zero distance is made 1 so the divisions below cannot fail.
        if (dist == 0) {
            dist = 1;
        }
        // rolling loses v/16 a tick, so a ground pass runs about 16 v; a lofted one lands after about 21 ticks
        boolean lofted = dist > 40960;
        // For example a ground pass over 20480 gets 20480/15 + 256 = 1621, inside the 768..3328
        // clamp.
        int v = lofted ? dist / 24 : GameCanvas.clamp(dist / 15 + 256, 768, 3328);
        faceToward(lx, ly);
        // kick clears receiver, passPending and focusTarget, so they are set again after it.
        kick(dx * v / dist, dy * v / dist, lofted ? 512 : 0);
        Level.shotType = 2;
        Level.markerHidden = true;
        this.action = 5;
        receiver = mate;
        focusTarget = mate;
        passPending = true;
        GameCanvas.incrementMatchStat(this.team.index, 11);
    }

    /** Shot at the goal this team attacks; power 0..12, aim is the y aimed at. */
    void shoot(int power, int aim, int goal) {
        Level ball = Level.ball;
        // The shot aims 2048 beyond the goal line.
        int gx = (135168 + 2048) * goal;
        int dx = gx - ball.worldX;
        int dy = aim - ball.worldY;
        int dist = GameCanvas.approxLength(dx, dy);
        if (dist == 0) {
            dist = 1;
        }
        // Speed runs from 2688 at power 0 to 4320 at power 12.
        int v = 2688 + power * 136;
        faceToward(gx, aim);
        // Lift is 96..384, plus 192 for shots from beyond 51200.
        kick(dx * v / dist, dy * v / dist, GameCanvas.randomInRange(96, 384) + (dist > 51200 ? 192 : 0));
        this.action = 3;
        shooter = this;
        shotLive = true;
        saveTried = false;
        Level.shotType = 1;
        Level.markerX = gx;
        Level.markerY = aim;
        // The target marker is shown only for the keys' shots.
        Level.markerHidden = !isHuman();
        this.shots++;
        GameCanvas.incrementMatchStat(this.team.index, 0);
        if (this.team.index == 0) {
            this.team.gauge = GameCanvas.clamp(this.team.gauge + 5, 0, 110);
        }
    }

    private void kickAlong(int f, int v, int vz) {
        this.facing = f;
        // Sets facing first so the kick follows DX and DY of the given facing.
        kick(DX[f] * v / 256, DY[f] * v / 256, vz);
        this.action = 5;
    }

    private void kick(int vx, int vy, int vz) {
        Level ball = Level.ball;
        ball.velocityX = vx;
        ball.velocityY = vy;
        ball.velocityZ = vz;
        // Every kick ends possession and any pass or shot state; callers then set their own.
        ballOwner = null;
        holdTime = 0;
        receiver = null;
        shooter = null;
        shotLive = false;
        passPending = false;
        focusTarget = null;
        lastKicker = this;
        // A cooldown of 6 stops the kicker claiming his own kick straight back.
        this.cooldown = 6;
        this.actionTime = 0;
        touch(this);
    }

    /** The player's kick with the hold power: a pass on a tap, a shot toward goal, or a long ball. */
    private void playerKick(int power) {
        int d = this.team.dir();
        // Power up to 3 is a short pass in the facing, or rolls the ball on at 1536 when no one is
        // there.
        if (power <= 3) {
            Unit mate = bestPassTarget(this.facing);
            if (mate != null) {
                passTo(mate);
            } else {
                kickAlong(this.facing, 1536, 0);
            }
            return;
        }
        // Beyond 30720 into the attacking half and not facing backward, the kick is a shot.
        if (this.worldX * d > 30720 && DX[this.facing] * d >= 0) {
            // Aim is ±6144 by the sign of the facing's y step, and 0 when straight.
            int aim = DY[this.facing] < 0 ? -6144 : DY[this.facing] > 0 ? 6144 : 0;
            // Error grows with power; for example power 12 misses by up to 1024 + 1920 = 2944.
            int error = 1024 + power * 160;
            shoot(power, aim + GameCanvas.randomInRange(-error, error), d);
            return;
        }
        Unit mate = bestPassTarget(this.facing);
        // Harder kicks pass only to mates farther than 20480, and otherwise hoof the ball along
        // the facing.
        if (mate != null && GameCanvas.approxLength(mate.worldX - this.worldX, mate.worldY - this.worldY) > 20480) {
            passTo(mate);
        } else {
            kickAlong(this.facing, 1792 + power * 120, 512);
        }
    }

    /** Plays the waiting restart: a kick-off, goal kick, corner, throw-in, free kick or penalty. */
    void takeRestart(int power) {
        int s = GameState.state;
        Level ball = Level.ball;
        // The taker is made owner first; the shot or pass below clears it through kick.
        ballOwner = this;
        this.action = 0;
        if (s == 8) {
            int aim;
            if (isHuman()) {
                // The two key groups aim ±6656, with an error that grows by 96 per power.
                aim = GameCanvas.isKeyDown(147683) ? -6656 : GameCanvas.isKeyDown(98366) ? 6656 : 0;
                aim += GameCanvas.randomInRange(-1024 - power * 96, 1024 + power * 96);
            } else {
                aim = GameCanvas.randomInRange(-1, 1) * 6656 + GameCanvas.randomInRange(-2560, 2560);
            }
            // A tap with no power is shot at power 8.
            shoot(power > 0 ? power : 8, aim, GameState.penaltyGoal);
            // Set after shoot, so the save roll and the keeper dive treat this shot as a penalty.
            penaltyShot = true;
        } else if (isHuman()) {
            if (s == 5 || s == 2) {
                Unit mate = bestPassTarget(this.facing);
                if (mate == null) {
                    // With no scored target, the pass goes to the team-mate nearest a point 48
                    // steps (12288) ahead.
                    mate = GameState.nearest(this.team, ball.worldX + DX[this.facing] * 48, ball.worldY + DY[this.facing] * 48, true);
                }
                passTo(mate);
            } else {
                playerKick(power);
            }
        } else if (s == 2) {
            // In state 2 the CPU always passes to slot 9.
            passTo(this.team.players[9]);
        } else if (s == 4) {
            // a cross into the area
            Unit mate = null;
            int bestDist = Integer.MAX_VALUE;
            int gx = 135168 * this.team.dir();
            // Slots 6..10 are considered for the cross.
            for (int i = 6; i < 11; i++) {
                Unit m = this.team.players[i];
                int dist = GameCanvas.approxLength(m.worldX - gx, m.worldY);
                if (dist < bestDist) {
                    bestDist = dist;
                    mate = m;
                }
            }
            passTo(mate);
        } else if (s == 6 && GameCanvas.approxLength(135168 * this.team.dir() - ball.worldX, ball.worldY) < 40960) {
            shoot(GameCanvas.randomInRange(6, 12), GameCanvas.randomInRange(-8192, 8192), this.team.dir());
        } else {
            Unit mate = bestPassTarget(-1);
            if (mate == null) {
                mate = GameState.nearest(this.team, ball.worldX, ball.worldY, true);
                if (mate == this) {
                    // If the nearest is the taker himself, the pass goes to slot 9, or to slot 10
                    // when the taker is slot 9 or below.
                    mate = this.team.players[this.slot == 10 ? 9 : 10];
                }
            }
            passTo(mate);
        }
        // Called after the kick, so the restart ends with the ball already moving.
        GameState.restartTaken();
    }
}
