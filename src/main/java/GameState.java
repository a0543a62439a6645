/**
 * A team (the two instances, home and away) and, in its statics, the match: the state, sub-phase and
 * timer, the restarts, and the rules that raise them.
 *
 * World units: x runs along the pitch (goal lines at +-135168), y across it (touchlines at +-86016).
 */
public final class GameState {
    /** Formation grid per player: x -16 (own goal line) .. 16, y -10 .. 10 across, role 0 keeper .. 3 forward. */
    private static final byte[][] FORM_X = {
        {-16, -10, -11, -11, -10, -3, -4, -4, -3, 5, 5},
        {-16, -10, -11, -11, -10, -4, -5, -4, 4, 6, 4},
        {-16, -11, -12, -11, -3, -5, -6, -5, -3, 5, 5},
        {-16, -9, -11, -12, -11, -9, -4, -5, -4, 5, 5},
        {-16, -10, -11, -11, -10, -2, -4, -5, -4, -2, 5},
    };
    private static final byte[][] FORM_Y = {
        {0, -7, -2, 2, 7, -7, -2, 2, 7, -3, 3},
        {0, -7, -2, 2, 7, -4, 0, 4, -7, 0, 7},
        {0, -5, 0, 5, -8, -3, 0, 3, 8, -3, 3},
        {0, -8, -4, 0, 4, 8, -5, 0, 5, -3, 3},
        {0, -7, -2, 2, 7, -8, -4, 0, 4, 8, 0},
    };
    private static final byte[][] FORM_ROLE = {
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 3, 3, 3},
        {0, 1, 1, 1, 2, 2, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 1, 2, 2, 2, 3, 3},
        {0, 1, 1, 1, 1, 2, 2, 2, 2, 2, 3},
    };

    public static GameState homeTeam;
    public static GameState awayTeam;
    public static GameState[] teams;

    public static int state = -1;
    public static int previousPlayState = -1;
    public static int subPhase;
    public static int timer;
    public static boolean timerOn;
    public static int activeTeam;
    public static int playerSide;
    public static int cpuSide = 1;
    public static int controlledSide;
    public static int otherSide = 1;
    public static int scoringTeam;
    public static int lastTouchTeam;
    public static int eventType;
    public static int eventCode;
    public static int messageId;
    public static boolean transitioning;
    public static int transitionTimer;
    public static int kickCount;
    public static boolean[] penaltyResults = new boolean[10];
    public static int direction;
    public static Unit restartTaker;
    public static Unit lastEvent;
    public static Unit penaltyTaker;
    public static boolean halted;
    public static boolean replaying;
    public static boolean eventDone;
    public static boolean showAttackers;
    public static boolean showResult;
    public static boolean dialogOpen;
    public static boolean kickoffDone;
    public static boolean halfTimeDone;
    public static boolean firstHalf = true;
    public static boolean extraTime;
    public static boolean penalties;
    public static int eventCount;
    public static int eventTimer;
    public static int selectedIndex = -1;
    public static int scriptStep;
    public static int idleMode;
    public static int pendingFlag;
    public static int stage;
    public static int practiceMode;
    public static int practicePlayers;
    public static long dialogMinTime;
    public static long dialogClosedAt;

    private static int pendingType = -1;
    private static int pendingSide;
    private static int pendingX;
    private static int pendingY;
    private static long lastTransitionTick = -1L;
    private static int kickResult;
    static int penaltyGoal = 1;

    public int index;
    public int mode;
    public Unit[] players = new Unit[11];
    public Unit keeper;
    public int score;
    public boolean attacking;
    public int kit;
    public int tally;
    public int streak;
    public int power;
    public int gauge;
    public int attackShift;
    public int defenceShift;
    private int formation;

    static {
        homeTeam = new GameState(0);
        awayTeam = new GameState(1);
        teams = new GameState[] {homeTeam, awayTeam};
        Unit.controlled = homeTeam.players[10];
        Unit.focused = Unit.controlled;
    }

    private GameState(int index) {
        this.index = index;
        this.mode = index;
        this.kit = index;
        this.attacking = index == 0;
        for (int i = 0; i < 11; i++) {
            this.players[i] = new Unit(this, i);
        }
        this.keeper = this.players[0];
        setFormation(0);
        for (int i = 0; i < 11; i++) {
            Unit unit = this.players[i];
            unit.worldX = this.kickoffX(i);
            unit.worldY = this.kickoffY(i);
            unit.style = this.kit;
            unit.stop();
        }
    }

    /**
     * A new team for this side; power is the team's byte from its record. Formation and tactics stay as the menus
     * set them, and the score as it is (resetGame keeps the last leg's score before zeroing it).
     */
    public void init(int power) {
        this.power = power;
        this.gauge = 0;
        for (int i = 0; i < 11; i++) {
            this.players[i].recalc();
        }
    }

    public void applyKit(int kit) {
        this.kit = kit;
        for (int i = 0; i < 11; i++) {
            this.players[i].style = kit;
        }
    }

    public void setFormation(int f) {
        this.formation = f % FORM_X.length;
        int[] roles = new int[4];
        for (int i = 0; i < 11; i++) {
            Unit unit = this.players[i];
            unit.formationX = FORM_X[this.formation][i];
            unit.formationY = FORM_Y[this.formation][i];
            unit.role = FORM_ROLE[this.formation][i];
            roles[unit.role]++;
        }
        // the formation's name: defenders-midfielders-forwards
        GameCanvas.descriptions[this.index] = roles[1] + "-" + roles[2] + "-" + roles[3];
    }

    /** +1 when attacking +x. */
    int dir() {
        return this.attacking ? 1 : -1;
    }

    int kickoffX(int i) {
        int x = this.players[i].formationX * 6144;
        if (x > -4096) {
            x = -4096 - i * 256;
        }
        return x * dir();
    }

    int kickoffY(int i) {
        return this.players[i].formationY * 7680;
    }

    /** Sets each player's target from the formation, the ball and the tactics shifts. */
    public void updateTactics() {
        Level ball = Level.ball;
        int d = dir();
        int bx = ball.worldX * d;
        int by = ball.worldY;
        boolean inPossession = Unit.ballOwner != null && Unit.ballOwner.team == this
                || Unit.ballOwner == null && Unit.lastToucher != null && Unit.lastToucher.team == this;
        if (state == 1 || state == 11) {
            for (int i = 0; i < 11; i++) {
                this.players[i].targetX = kickoffX(i);
                this.players[i].targetY = kickoffY(i);
            }
            return;
        }
        for (int i = 0; i < 11; i++) {
            Unit unit = this.players[i];
            int nx;
            int ny;
            if (i == 0) {
                nx = -135168 + 4096 + (bx < -135168 + 40960 ? 2048 : 0);
                ny = GameCanvas.clamp(by / 6, -7168, 7168);
            } else {
                nx = unit.formationX * 6144 + bx * 2 / 5;
                if (inPossession) {
                    nx += 16384 + this.attackShift * 1536;
                } else {
                    nx += this.defenceShift * 1536 - 4096;
                }
                ny = unit.formationY * 8704 + by / 4;
                nx = GameCanvas.clamp(nx, -135168 + 12288, 135168 - 12288);
                ny = GameCanvas.clamp(ny, -86016 + 6144, 86016 - 6144);
            }
            unit.targetX = nx * d;
            unit.targetY = ny;
        }
    }

    /** Puts both teams at their kick-off places and clears the ball's owner. */
    public static void resetPositions() {
        transitioning = false;
        pendingType = -1;
        restartTaker = null;
        homeTeam.mode = controlledSide == 0 ? 0 : 1;
        awayTeam.mode = controlledSide == 1 ? 0 : 1;
        Unit.resetMatch();
        for (int t = 0; t < 2; t++) {
            GameState team = teams[t];
            for (int i = 0; i < 11; i++) {
                Unit unit = team.players[i];
                unit.worldX = team.kickoffX(i);
                unit.worldY = team.kickoffY(i);
                unit.facing = team.attacking ? 2 : 6;
                unit.targetX = unit.worldX;
                unit.targetY = unit.worldY;
                unit.applyPosition(true);
                unit.recalc();
            }
        }
    }

    /** True while the wipe runs; then only the units' per-frame input and the ball move. */
    public static boolean isFrozen() {
        return transitioning;
    }

    /** Advances the wipe one step per tick; the restart is laid out while the screen is covered. */
    public static void updateTransition() {
        if (!transitioning || lastTransitionTick == GameCanvas.tickCount) {
            return;
        }
        lastTransitionTick = GameCanvas.tickCount;
        transitionTimer++;
        if (transitionTimer == 8 && pendingType != -1) {
            layOut(pendingType, pendingSide, pendingX, pendingY);
            pendingType = -1;
        }
        if (transitionTimer >= 16) {
            transitioning = false;
            transitionTimer = 0;
        }
    }

    private static void setState(int s, int sub) {
        previousPlayState = state;
        state = s;
        setSubPhase(sub);
    }

    private static void setSubPhase(int sub) {
        subPhase = sub;
        timer = 0;
        // the boxes, bands and lines that GameCanvas.paint draws for each state and sub-phase run from step 0
        GameCanvas.resetScroll();
    }

    /**
     * Raises a match event: 1 goal, 2 kick-off, 3 goal kick, 4 corner, 5 throw-in, 6 free kick, 8 penalty,
     * 9 end of period, 11 the teams walk out. side takes the restart; (x, y) is where. The state is
     * the event's number, 0 in open play and -1 before the match.
     */
    public static void triggerEvent(int event, int side, int x, int y) {
        // the ball reports a goal (side: the side that conceded) and leaving the pitch in any state
        if (event == 1 || event >= 3 && event <= 5) {
            if (state == 8 && subPhase == 6) {
                if (event == 1) {
                    kickResult = 1;
                    scoreGoal(activeTeam);
                } else {
                    kickResult = -1;
                    setSubPhase(7);
                }
                return;
            }
            if (state != 0 || transitioning) {
                return;
            }
            if (event == 1) {
                scoreGoal(1 - side);
                return;
            }
            if (event == 4) {
                GameCanvas.incrementMatchStat(side, 3);
            }
        }
        activeTeam = side;
        Unit.releaseBall();
        if (event == 11) {
            setState(11, 0);
            Unit.resetMatch();
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 11; i++) {
                    Unit unit = teams[t].players[i];
                    unit.targetX = teams[t].kickoffX(i);
                    unit.targetY = teams[t].kickoffY(i);
                }
            }
            return;
        }
        if (event == 9) {
            setState(9, 0);
            // the comment in the box drawn once the period's banner has gone
            GameCanvas.commentText = GameCanvas.getString(246);
            return;
        }
        setState(event, 0);
        if (event == 8) {
            direction = 0;
            kickResult = 0;
        }
        pendingType = event;
        pendingSide = side;
        pendingX = x;
        pendingY = y;
        transitioning = true;
        transitionTimer = 0;
        lastTransitionTick = GameCanvas.tickCount;
    }

    /** Places the taker, the ball and everybody else for a restart. */
    private static void layOut(int event, int side, int x, int y) {
        GameState team = teams[side];
        GameState other = teams[1 - side];
        Unit taker;
        if (event == 2) {
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 11; i++) {
                    Unit unit = teams[t].players[i];
                    unit.worldX = teams[t].kickoffX(i);
                    unit.worldY = teams[t].kickoffY(i);
                    unit.facing = teams[t].attacking ? 2 : 6;
                    unit.targetX = unit.worldX;
                    unit.targetY = unit.worldY;
                    unit.applyPosition(true);
                }
            }
            Level.placeBall(0, 0);
            taker = team.players[10];
            taker.worldX = -1024 * team.dir();
            taker.worldY = 0;
            Unit mate = team.players[9];
            mate.worldX = -1536 * team.dir();
            mate.worldY = 6144;
        } else if (event == 8) {
            Level.placeBall(x, y);
            int goal = x > 0 ? 1 : -1;
            penaltyGoal = goal;
            if (GameCanvas.matchPeriod == 99) {
                taker = team.players[10 - (kickCount / 2) % 10];
            } else {
                taker = nearest(team, x, y, true);
            }
            for (int t = 0; t < 2; t++) {
                for (int i = 1; i < 11; i++) {
                    Unit unit = teams[t].players[i];
                    if (GameCanvas.matchPeriod == 99) {
                        unit.worldX = (t == 0 ? -1 : 1) * (2048 + i * 1024);
                        unit.worldY = i * 1536 - 8192;
                    } else {
                        unit.worldX = goal * (94208 - 6144 - (i & 3) * 2048);
                        unit.worldY = (i - 5) * 7168 + t * 3072;
                    }
                    unit.targetX = unit.worldX;
                    unit.targetY = unit.worldY;
                }
            }
            Unit keeper = other.keeper;
            keeper.worldX = goal * (135168 - 1024);
            keeper.worldY = 0;
            keeper.facing = goal > 0 ? 6 : 2;
            keeper.targetX = keeper.worldX;
            keeper.targetY = 0;
            if (GameCanvas.matchPeriod == 99) {
                team.keeper.worldX = -goal * 8192;
                team.keeper.worldY = 12288;
                team.keeper.targetX = team.keeper.worldX;
                team.keeper.targetY = team.keeper.worldY;
            }
            taker.worldX = x - goal * 3072;
            taker.worldY = y;
            taker.facing = goal > 0 ? 2 : 6;
            penaltyTaker = taker;
        } else {
            Level.placeBall(x, y);
            team.updateTactics();
            other.updateTactics();
            if (event == 3) {
                taker = team.keeper;
            } else {
                taker = nearest(team, x, y, true);
            }
            for (int t = 0; t < 2; t++) {
                for (int i = 0; i < 11; i++) {
                    Unit unit = teams[t].players[i];
                    if (unit != taker) {
                        unit.worldX = unit.targetX;
                        unit.worldY = unit.targetY;
                        int dx = unit.worldX - x;
                        int dy = unit.worldY - y;
                        // opponents stand back from the ball
                        if (t != side && GameCanvas.approxLength(dx, dy) < 18432) {
                            unit.worldX = x + (x > 0 ? -18432 : 18432);
                        }
                    }
                }
            }
            int d = team.dir();
            int gx = d * 135168;
            // behind the ball; at a corner beyond the lines, at a throw-in beyond the touchline
            int ox = x - d * 2048;
            int oy = y;
            if (event == 4) {
                ox = x + d * 1024;
                oy = y + (y > 0 ? 1024 : -1024);
                // attackers and defenders go into the area
                for (int i = 6; i < 11; i++) {
                    team.players[i].worldX = gx - d * GameCanvas.randomInRange(12288, 26624);
                    team.players[i].worldY = GameCanvas.randomInRange(-16384, 16384);
                }
                for (int i = 1; i < 6; i++) {
                    other.players[i].worldX = gx - d * GameCanvas.randomInRange(6144, 20480);
                    other.players[i].worldY = GameCanvas.randomInRange(-14336, 14336);
                }
            } else if (event == 5) {
                oy = y + (y > 0 ? 1536 : -1536);
                ox = x;
            }
            taker.worldX = ox;
            taker.worldY = oy;
            taker.faceToward(gx, y / 2);
            if (event == 6) {
                // the referee stands beside the spot of the foul, on the pitch side
                Unit referee = Level.referee;
                referee.worldX = x;
                referee.worldY = y + (y > 0 ? -8192 : 8192);
                referee.faceToward(x, y);
                referee.applyPosition(true);
            }
        }
        taker.stop();
        taker.action = 13;
        taker.targetX = taker.worldX;
        taker.targetY = taker.worldY;
        restartTaker = taker;
        Unit.focusTarget = taker;
        if (team.mode == 0 && event != 3) {
            Unit.setControlled(taker);
        } else if (other.mode == 0) {
            Unit.setControlled(event == 8 ? other.keeper : nearest(other, x, y, true));
        }
    }

    static Unit nearest(GameState team, int x, int y, boolean outfield) {
        Unit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = outfield ? 1 : 0; i < 11; i++) {
            Unit unit = team.players[i];
            if (unit.state != 0) {
                continue;
            }
            int d = GameCanvas.approxLength(unit.worldX - x, unit.worldY - y);
            if (d < bestDist) {
                bestDist = d;
                best = unit;
            }
        }
        return best;
    }

    /** Called once the restart taker has played the ball: play goes on. */
    static void restartTaken() {
        restartTaker = null;
        if (state == 8 && GameCanvas.matchPeriod == 99) {
            setSubPhase(6);
            return;
        }
        setState(0, 0);
        kickoffDone = true;
    }

    /** Runs the current state: open-play rules, the restart and cut-scene sequences. */
    public static void updateRules() {
        timer++;
        Level ball = Level.ball;
        switch (state) {
        case 1:
            if (subPhase == 0 && (timer >= (GameCanvas.matchPeriod == 99 ? 90 : 200) || timer > 90 && GameCanvas.isKeyPressed(8448))) {
                setSubPhase(4);
            } else if (subPhase == 4 && timer > 10) {
                if (GameCanvas.matchPeriod == 99) {
                    nextPenalty();
                } else {
                    // after a goal the side that conceded kicks off (scoreGoal), after the cut-scenes before the
                    // match the side resetGame picked; the camera follows play again
                    GameCanvas.resetCamera(true);
                    triggerEvent(2, activeTeam, 0, 0);
                }
            }
            break;
        case 2:
            if (subPhase == 0 && timer > 8) {
                setSubPhase(5);
            } else if (subPhase == 5 && timer >= 55) {
                setSubPhase(6);
            } else if (subPhase == 6 && restartTaker != null && !restartTaker.isHuman() && timer > 15) {
                restartTaker.takeRestart(0);
            }
            break;
        case 3:
        case 4:
        case 5:
        case 6:
            if (subPhase == 0 && timer > 30) {
                // a free kick is given by the referee, who shows in sub-phase 12 (drawEntities)
                setSubPhase(state == 6 ? 12 : 5);
            } else if (subPhase != 0 && restartTaker != null && !restartTaker.isHuman()
                    && timer > GameCanvas.pickByDifficulty(30, 22, 14)) {
                restartTaker.takeRestart(0);
            }
            break;
        case 8:
            updatePenalty(ball);
            break;
        case 9:
            if (timer > 60 && GameCanvas.isKeyPressed(8448)) {
                setSubPhase(1);
                GameCanvas.endPeriod();
            }
            break;
        case 11:
        case 12:
        case 13:
            // the walk-out (its comment box has closed by 200), both line-ups, the teams' flags, then 14's card
            // show, which GameCanvas.paint ends by handing on to the kick-off (state 1, sub-phase 4)
            if (timer >= (state == 11 ? 200 : state == 12 ? 560 : GameCanvas.cutsceneType == 0 ? 140 : 220)
                    || timer > 30 && GameCanvas.isKeyPressed(8448)) {
                // the press skips this cut-scene alone
                GameCanvas.keysPressed &= ~8448;
                setState(state + 1, 0);
                // 13's two flags lie along the far touchline (GameCanvas.paint draws them from 685/350 and 861/291);
                // 14's card show is in the walk-out's stand again
                if (state > 12) {
                    GameCanvas.panCamera(true, state == 13 ? 914 : 567, state == 13 ? 318 : 112, 0, -1);
                }
            }
            break;
        default:
            break;
        }
    }

    /** A foul by side against the other: a free kick, or a penalty inside the fouling side's area. */
    static void foul(int side, int x, int y) {
        GameCanvas.incrementMatchStat(side, 2);
        int goal = teams[side].attacking ? -1 : 1;
        if (x * goal > 94208 && y > -45056 && y < 45056) {
            triggerEvent(8, 1 - side, goal * 101632, 256);
        } else {
            triggerEvent(6, 1 - side, x, y);
        }
    }

    private static void scoreGoal(int side) {
        GameState team = teams[side];
        team.score++;
        scoringTeam = side;
        Unit last = Unit.lastToucher;
        if (last != null && last.team == team) {
            Unit.scorer = last;
            Unit.assister = Unit.assist != null && Unit.assist.team == team && Unit.assist != last ? Unit.assist : null;
        } else {
            Unit.scorer = null;
            Unit.assister = null;
        }
        if (GameCanvas.matchPeriod != 99) {
            // a goal walked in counts as a shot as well
            if (Unit.shooter == null) {
                GameCanvas.incrementMatchStat(side, 0);
            }
            GameCanvas.incrementMatchStat(side, 1);
        }
        if (side == 0) {
            homeTeam.gauge = GameCanvas.clamp(homeTeam.gauge + 20, 0, 110);
        }
        GameCanvas.recordGoal(side);
        GameCanvas.updateStatusText();
        GameCanvas.drawScoreBoard();
        Unit.releaseBall();
        activeTeam = 1 - side;
        setState(1, 0);
    }

    /**
     * The penalty: sub 0 title, 5 waiting for the kick. Outside a shoot-out play goes on once it is taken;
     * in a shoot-out sub 6 follows the ball and sub 7 waits before the next kick.
     */
    private static void updatePenalty(Level ball) {
        if (subPhase == 0 && timer > 35) {
            setSubPhase(5);
        } else if (subPhase == 5) {
            if (restartTaker != null && !restartTaker.isHuman() && timer > 30) {
                restartTaker.takeRestart(0);
            }
        } else if (subPhase == 6) {
            // a goal or the ball going out arrives through triggerEvent
            if (Unit.ballOwner != null || timer > 60) {
                kickResult = -1;
                setSubPhase(7);
            }
        } else if (subPhase == 7 && timer > 35) {
            nextPenalty();
        }
    }

    /** Records the shoot-out kick just taken and raises the next one, or ends the shoot-out. */
    private static void nextPenalty() {
        penaltyResults[kickCount % 10] = kickResult == 1;
        kickCount++;
        int home = homeTeam.score;
        int away = awayTeam.score;
        if (GameCanvas.secondLeg) {
            // a second leg's shoot-out settles the aggregate, as GameCanvas.isPlayerAhead judges it
            home += GameCanvas.previousHomeScore;
            away += GameCanvas.previousAwayScore;
        }
        int homeKicks = (kickCount + 1) / 2;
        int awayKicks = kickCount / 2;
        boolean decided;
        if (kickCount <= 10) {
            decided = home + 5 - homeKicks < away || away + 5 - awayKicks < home;
        } else {
            decided = kickCount % 2 == 0 && home != away;
        }
        if (decided) {
            triggerEvent(9, activeTeam, 0, 0);
        } else {
            kickResult = 0;
            triggerEvent(8, kickCount % 2, 101632, 256);
        }
    }

    /** Tutorial dialog: shows text id until a key closes it. */
    public static void showDialog(int id, int a, int b, int c) {
        messageId = id;
        dialogOpen = true;
        dialogMinTime = GameCanvas.tickCount + 10L;
    }

    /**
     * The tutorial script, run by the match screen while no dialog is open. Basics (practiceMode 0) starts
     * at step 0, skills at 33. Each exercise shows its instruction, is polled until it is done, and ends
     * with 278; 289 closes the tutorial.
     */
    public static void update() {
        if (scriptStep < 0) {
            scriptStep = practiceMode == 0 ? 0 : 33;
            showAttackers = false;
        }
        Unit owner = Unit.ballOwner;
        boolean human = owner != null && owner.team.mode == 0;
        if (scriptStep >= 33) {
            // only the player's own man moves, until the whole side plays at 40
            for (int i = 0; i < 11; i++) {
                homeTeam.players[i].enabled = homeTeam.players[i] == Unit.controlled;
            }
        }
        switch (scriptStep) {
        case 0:
            showDialog(279, 0, -1, -1);
            scriptStep = 1;
            break;
        case 1:
            // run into the other half with the ball
            if (human && owner.worldX * owner.team.dir() > 24576) {
                showDialog(278, 0, -1, -1);
                scriptStep = 2;
            }
            break;
        case 2:
            showDialog(280, 0, -1, -1);
            scriptStep = 3;
            break;
        case 3:
            if (Unit.receiver != null && Unit.receiver.team.mode == 0) {
                scriptStep = 4;
            }
            break;
        case 4:
            // the pass is on its way until somebody takes the ball: a team-mate, or try again
            if (human && owner != Unit.lastKicker) {
                showDialog(278, 0, -1, -1);
                scriptStep = 5;
            } else if (owner != null) {
                scriptStep = 3;
            }
            break;
        case 5:
            showDialog(281, 0, -1, -1);
            scriptStep = 6;
            break;
        case 6:
            if (Unit.shooter != null && Unit.shooter.team.mode == 0) {
                showDialog(278, 0, -1, -1);
                scriptStep = 7;
            }
            break;
        case 7:
            showDialog(282, 0, -1, -1);
            scriptStep = 8;
            break;
        case 8:
        case 40:
            if (state == 1 && teams[scoringTeam].mode == 0) {
                showDialog(278, 0, -1, -1);
                scriptStep++;
            }
            break;
        case 9:
        case 41:
            showDialog(289, 0, -1, -1);
            scriptStep++;
            break;
        case 10:
        case 42:
            GameCanvas.endTutorial();
            break;
        case 33:
            showDialog(283, 0, -1, -1);
            scriptStep = 34;
            break;
        case 34:
            if (human && isPast(owner, 9, 9)) {
                showDialog(278, 0, -1, -1);
                scriptStep = 35;
            }
            break;
        case 35:
            showAttackers = true;
            showDialog(284, 0, -1, -1);
            scriptStep = 36;
            break;
        case 36:
            if (human && isPast(owner, 8, 10)) {
                showDialog(278, 0, -1, -1);
                scriptStep = 39;
            }
            break;
        case 39:
            // polled at 40, where the whole side plays
            showDialog(285, 0, -1, -1);
            scriptStep = 40;
            break;
        default:
            break;
        }
    }

    /** True when the unit is nearer the goal it attacks than the other side's players first..last. */
    private static boolean isPast(Unit unit, int first, int last) {
        int d = unit.team.dir();
        for (int i = first; i <= last; i++) {
            if (unit.worldX * d < teams[1 - unit.team.index].players[i].worldX * d + 4096) {
                return false;
            }
        }
        return true;
    }
}
