import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.media.Manager;

/**
 * Full-screen canvas that drives itself from its own thread. run() paints about every 65 ms.
 * Nearly all state is static, so it is shared by every instance and outlives any one of them.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Output of projectToTile and unprojectFromTile. Each call overwrites both fields, so read
     * them before the next call.
     */
    public static int anchorX;
    public static int anchorY;
    /**
     * Cleared only by stopGame in this class. The run loop checks it once per pass, including
     * while hidden, and then exits and destroys the app.
     */
    private static boolean active = true;
    public static long tickCount = 0L;
    /**
     * run() adds one to this after every painted frame, so it counts frames rather than holding a
     * time.
     */
    public static long startTime = 0L;
    public static int mode = 1;
    public static int frameCounter = 0;
    public static boolean running = true;
    private static Painter painter = new Painter();
    private static Painter bufferB2 = new Painter();
    public static boolean dirty;
    public static boolean dirty2 = false;
    private static boolean flagA;
    public static short[] stringOffsets;
    public static byte[] stringBytes;
    private static byte[] workBytes;
    private static boolean flagC;
    public static byte[][] cupData;
    public static int[][] cupPixels;
    public static int[] cupColumns;
    public static int[] colorBuffer;
    public static Image[] bannerImages;
    public static short[] pixelScratch;
    public static short[][] levelLayouts;
    private static int bufferWidth;
    private static int bufferHeight;
    public static String[] labels;
    public static short[] cachedStringIds;
    public static int recentCursor;
    public static byte[][] teamGrid;
    private static int cursorRow;
    private static int cursorCol;
    private static int listStart;
    private static int listLength;
    private static int[] highlightCoords;
    private static byte[] pauseMenuScreens;
    private static byte[] alternateMenuOptions;
    public static int screenId;
    public static int nextScreen;
    private static boolean showExtraPage;
    private static boolean extraPageShown;
    private static int leaguePhase;
    private static boolean fieldReady;
    private static int selectedPlayer;
    private static int competitionGroup;
    public static int menuSize;
    public static int menuTop;
    private static Image logoImage;
    private static Image splashImage;
    private static short[] titleFrames;
    private static int titleWidth;
    private static int titleHeight;
    private static short[] menuFrames;
    private static int menuFrameWidth;
    private static int menuFrameHeight;
    private static short[] arrowFrames;
    private static int arrowWidth;
    private static int arrowHeight;
    private static short[] cursorFrames;
    private static Image panelImage;
    private static short[] panelFrames;
    private static Image tilesImage;
    private static Image iconsImage;
    private static Image digitsImage;
    private static short[] tileFrames;
    private static int tileWidth;
    private static int tileHeight;
    private static short[] iconFrames;
    private static int iconWidth;
    private static int iconHeight;
    private static short[] digitFrames;
    private static int digitWidth;
    private static int digitHeight;
    private static short[] buttonFrames;
    private static int buttonWidth;
    private static int buttonHeight;
    private static short[] badgeFrames;
    private static int badgeWidth;
    private static int badgeHeight;
    private static Image effectsImage;
    private static short[] effectFrames;
    private static int effectWidth;
    private static int effectHeight;
    private static Image fontImage;
    private static Image smallFontImage;
    private static short[] fontFrames;
    private static int fontFrameWidth;
    private static int fontFrameHeight;
    private static short[] smallFontFrames;
    private static int smallFontWidth;
    private static int smallFontHeight;
    private static Image menuBackground;
    private static int[] frameXs;
    private static int[] frameYs;
    public static Graphics screenGraphics;
    public static Graphics backGraphics;
    public static Graphics frontGraphics;
    public static Graphics overlayGraphics;
    private static int animTick;
    private static int eventTick;
    private static int selectedItem;
    private static int lastMove;
    private static int currentRow;
    private static int pageSize;
    private static int pageStart;
    private static int[] cursorPos;
    public static boolean frameReady;
    private static StringBuffer logBuffer;
    public static int lastMoveSlot;
    public static byte[] lineup;
    public static byte[] markerSlots;
    public static byte[] substitutionsLeft;
    public static byte[] substitutionLimit;
    public static byte[] dataBuf;
    public static byte[] squadSlots;
    private static int rowCount;
    private static int redirectScene;
    private static int rowY;
    public static String lastMessage;
    public static int hintIndex;
    private static int textX;
    private static int textWidth;
    private static String timerText;
    private static boolean hasStarted;
    public static int clipX;
    public static int textY;
    public static int clipWidth;
    public static String appVersion;
    private static boolean firstLoad;
    private static boolean firstRun;
    public static byte[][][] frameData;
    private static int[] tierOffsets;
    public static int introStep;
    public static int introBob;
    public static int introX;
    public static int activeFrame;
    public static int cursor;
    public static int[][] polyX;
    public static int[][] polyY;
    public static boolean darkOverlay;
    public static byte byteMark;
    private static int sineScale;
    private static int cosineScale;
    public static int projectedX;
    public static int projectedY;
    public static int moveSpeed;
    public static int animationStep;
    private static boolean afterMove;
    public static boolean confirmed;
    private static int drawRule;
    public static int kitChoice;
    private static int tacticPreset;
    public static int tacticDefence;
    public static int tacticAttack;
    public static String[] descriptions;
    public static boolean guestMode;
    public static boolean cameraLocked;
    private static int pageOffset;
    public static int leftIndex;
    public static int rightIndex;
    private static boolean firstFrame;
    private static int[] menuItemIds;
    public static int matchPeriod;
    public static long lastTick;
    private static long lastTimeMillis;
    public static int clockMinutes;
    public static int clockSeconds;
    public static int lastSecondsLeft;
    public static int totalMinutes;
    public static int displayMinutes;
    public static int displaySeconds;
    private static int slideOffset;
    private static boolean timeUp;
    private static boolean announced;
    private static boolean alertShown;
    private static int mapMaxX;
    private static int mapMaxY;
    public static int cameraX;
    public static int cameraY;
    private static int velocityX;
    private static int velocityY;
    private static int cameraFollowMode;
    private static boolean followAfterPan;
    private static boolean cameraReset;
    private static Level cameraTarget;
    private static boolean pauseFlag;
    private static int desiredX;
    private static int desiredY;
    private static int deltaX;
    private static int deltaY;
    private static int easeStep;
    private static int startCamX;
    private static int startCamY;
    public static boolean cameraAtTarget;
    public static int holdTicks;
    public static boolean cameraMoved;
    public static byte[] paletteData;
    public static Image backdropImage;
    public static Graphics offscreenGraphics;
    private static DirectGraphics directGraphics;
    private static Image scratchTile;
    private static Graphics bufferGraphics;
    private static DirectGraphics bufferDirectGraphics;
    public static Image sceneBuffer;
    public static short[][] layerTiles;
    public static int[] layerX;
    public static int[] layerY;
    private static int dirtyMinX;
    private static int dirtyMinY;
    private static int dirtyMaxX;
    private static int dirtyMaxY;
    public static boolean cameraDirty;
    public static byte[][] pictureMaps;
    public static int currentPicture;
    public static int firstPicture;
    public static int pictureCount;
    public static long shuffleDeadline;
    public static int mapWidth;
    public static int mapHeight;
    public static short[][] cardTiles;
    public static byte[] cellCodes;
    public static short[] shuffleOrder;
    public static int cursorStep;
    public static short[][] cellFrames;
    public static int[] cellIndices;
    public static int[] cellWeights;
    public static int weather;
    public static int stadiumIndex;
    public static int timeOfDay;
    public static int skyIndex;
    public static final short[] particleX;
    public static final short[] particleY;
    public static final byte[] particleSize;
    public static final byte[] particleSpeed;
    public static int particleDrift;
    public static int driftTimer;
    public static final int[] particleColors;
    public static int[] specialParticles;
    public static int[] specialTimers;
    public static boolean particlesActive;
    public static int barMax;
    public static int barValue;
    public static int particleCount;
    private static int animCounter;
    public static boolean chasing;
    public static int[] particleSlots;
    public static int barTarget;
    public static boolean panelVisible;
    private static boolean debugOn;
    public static String message;
    public static int meterX;
    public static int meterY;
    private static StringBuffer textBuilder;
    private static int slideX;
    private static int gaugeFillWidth;
    public static long deadline;
    public static boolean flashing;
    public static boolean showNames;
    private static boolean radarEnabled;
    public static boolean swordDrawn;
    private static boolean vibrationOn;
    public static String pendingText;
    public static int scoreValue;
    public static int bestScore;
    public static int movesMade;
    public static int movesLeft;
    public static int pairsFound;
    public static int pairsTotal;
    public static int comboCount;
    public static int comboBest;
    public static int bonusPoints;
    public static int timeBonus;
    public static int levelScore;
    public static int animTimer;
    public static boolean indicatorDir;
    public static int animSlot;
    public static int hudX;
    public static int hudY;
    public static int hudW;
    public static int cellSize;
    public static boolean pressing;
    public static byte[] glyphHeights;
    public static byte[] glyphOffsets;
    public static int glyphHeight;
    private static short[] glyphWidths;
    public static int glyphSpacing;
    public static int lineSpacing;
    public static int spaceWidth;
    public static boolean upperCaseOnly;
    private static short[] glyphTable;
    private static int glyphCount;
    public static boolean textVisible;
    public static boolean textChanged;
    private static int timerIndex;
    private static long[] keyPressTime;
    public static int keysDown;
    public static int keysPressed;
    private static int keysReleased;
    public static int tapTicks;
    public static int armedTapKeys;
    public static int doubleTapKeys;
    public static int keyMask;
    private static int[] keyQueue;
    private static long[] keyQueueStamps;
    private static byte keyQueueTail;
    private static byte keyQueueHead;
    public static int volumeLevel;
    public static int musicTrack;
    public static int keyStates;
    public static int keyPressed;
    public static int keyReleased;
    public static int keyRepeat;
    private static boolean keyHeld;
    private static Random random;
    public static int randomSeed;
    public static byte[] levelBytes;
    public static short[][] matchStats;
    private static int goalCount;
    private static byte[] goalLog;
    public static byte[] teamData;
    public static byte[] teamChartAttributes;
    public static byte[] playerChartSkills;
    private static String[] itemNames;
    private static String[] labelsB;
    private static String[] longNames;
    public static String[] titles;
    public static String[][] names;
    public static String[] classNames;
    public static byte[][] roundScores;
    public static byte[] recordData;
    private static byte[] sortKeys;
    private static boolean audioReady;
    private static Player musicPlayer;
    private static Sound[] sounds;
    private static byte[][] musicData;
    private static int currentSound;
    public static int difficultyLevel;
    private static byte[] matchMinutes;
    private static int timeLeftMs;
    private static boolean extraTimeEnabled;
    private static boolean penaltiesEnabled;
    public static final byte[] tileBytes;
    private static byte[][] standings;
    private static byte[] cupBracket;
    private static byte[] bracketRoundStarts;
    public static short[] pathLengths;
    private static byte[] indexMap;
    private static byte[] teamForm;
    private static short[][][] sortedEntries;
    private static short[] squadAssists;
    private static short[] squadGoals;
    private static short[] squadRatings;
    private static byte playerGoals;
    private static byte opponentGoals;
    private static int round;
    public static int infoPage;
    private static int playerTeam;
    private static int opponentTeam;
    private static byte[] roundFixtures;
    private static int historyLength;
    private static byte matchResult;
    private static boolean eliminated;
    private static int competitionSize;
    private static int selectedGroup;
    private static int competitionMode;
    private static boolean moveDone;
    private static boolean selectLocked;
    private static boolean statsView;
    private static int statsPage;
    private static int detailValue;
    private static int emptyCount;
    private static int groupFormat;
    private static int competitionType;
    public static boolean secondLeg;
    public static int previousHomeScore;
    public static int previousAwayScore;
    private static int lockedTeams;
    public static boolean flipped;
    public static RecordStore saveStore;
    private static byte[] saveBuf;
    private static boolean canContinue;
    private static byte[][] pairTable;
    private static byte[] standingsOrder;
    private static int playoffPosition;
    public static int playedMatches;
    private static byte[] saveBuffer;
    private static byte[] resultCounts;
    private static int lastSavedCup;
    private static byte[] cupWinners;
    private static int secretStep;
    public static boolean cheatUnlocked;
    private static boolean debugMenuOpen;
    private static int[] cheatSequence;
    private static int cheatStep;
    private static boolean secretUnlocked;
    private static boolean hidden;
    private static boolean forcedRedraw;
    public int lastMenu;
    public static byte[] inputBytes;
    public static int inputLength;
    public static long rangeValue;
    public static long codeValue;
    public static byte[] outputBuffer;
    public static int inputPos;
    private static short[] probTable;
    public static final String[] cachedNames;
    public static byte[][] cachedData;
    public static byte[] loadBuffer;
    public static String[] pageUrls;
    public static String[] wapUrls;
    public static String[] bsUrls;
    private static boolean altMenuIcon;
    private static Image[] menuImages;
    private static int pageIndex;
    private static int hasLink;
    private static int itemCount;
    private static int linkBlinkStep;
    private static int selectedLinkRow;
    private static int[] wapIndexes;
    private static int[] bsIndexes;
    private static int[] wapTextIds;
    private static int[] bsTextIds;
    private static int[] pageTextIds;
    private static int[] skipFlags;
    private static boolean animating2;
    private static int frameTick;
    public static boolean allUrlsDisabled;
    public static SpriteSheet moreGamesSheet;

    static {
        Font.getDefaultFont().getHeight();
        flagA = false;
        flagC = true;
        bannerImages = new Image[10];
        cachedStringIds = new short[20];
        recentCursor = 0;
        highlightCoords = new int[4];
        nextScreen = 101;
        menuSize = 9;
        menuTop = 0;
        frameXs = new int[20];
        frameYs = new int[20];
        mainMenuChoice = 0;
        pageSize = 1;
        pageStart = 0;
        cursorPos = new int[2];
        swapSource = -1;
        logBuffer = new StringBuffer();
        lastMoveSlot = -1;
        substitutionsLeft = new byte[]{3, 3};
        substitutionLimit = new byte[]{3, 3};
        // Screen 107 steps through the formations GameState defines (FORM_X).
        formationCount = 5;
        dataBuf = new byte[6];
        rowCount = 0;
        redirectScene = 0;
        rowY = 0;
        hintIndex = -1;
        textX = 0;
        textWidth = 0;
        hasStarted = false;
        clipWidth = 0;
        appVersion = null;
        firstLoad = true;
        firstRun = false;
        // Exactly three slots, matching the three distinct values setMode(6) fills. setMode's loop
        // bound depends on this length.
        tierOffsets = new int[3];
        introStep = 0;
        introBob = 0;
        introX = 0;
        activeFrame = 0;
        cursor = 0;
        polyX = new int[3][6];
        polyY = new int[3][6];
        darkOverlay = false;
        byteMark = 0;
        sineScale = 128;
        cosineScale = 222;
        projectedX = 0;
        projectedY = 0;
        moveSpeed = 5;
        afterMove = false;
        confirmed = false;
        drawRule = 0;
        tacticPreset = 2;
        tacticDefence = 5;
        tacticAttack = 5;
        descriptions = new String[2];
        guestMode = false;
        cameraLocked = false;
        pageOffset = 0;
        leftIndex = 0;
        rightIndex = 0;
        firstFrame = false;
        hudOffset = 56;
        customAttack = -4;
        customDefence = 8;
        scratchTile = createScaledImage(16, 16);
        bufferGraphics = scratchTile.getGraphics();
        bufferDirectGraphics = DirectUtils.getDirectGraphics(bufferGraphics);
        // layerTiles, layerX and layerY are indexed together per layer and must keep the same
        // length.
        layerTiles = new short[2][];
        layerX = new int[2];
        layerY = new int[2];
        // pictureCount below is set to the same 8. Keep the two equal if the number of picture maps
        // changes.
        pictureMaps = new byte[8][];
        currentPicture = 0;
        firstPicture = 0;
        pictureCount = 8;
        shuffleDeadline = 0L;
        cardTiles = new short[8][];
        // cellCodes and shuffleOrder are both sized 1000 and are meant to be indexed in step.
        cellCodes = new byte[1000];
        shuffleOrder = new short[1000];
        weather = 3;
        stadiumIndex = 2;
        timeOfDay = 2;
        skyIndex = 4;
        // particleX, particleY, particleSize, particleSpeed and particleColors are parallel arrays
        // of 60 slots, one entry per particle. Changing one length without the others breaks
        // indexing by particle slot.
        particleX = new short[60];
        particleY = new short[60];
        particleSize = new byte[60];
        particleSpeed = new byte[60];
        particleColors = new int[60];
        specialTimers = new int[3];
        particleSlots = new int[40];
        panelVisible = false;
        debugOn = true;
        message = null;
        meterX = 10;
        meterY = 180;
        textBuilder = new StringBuffer();
        slideX = 0;
        deadline = 0L;
        flashing = false;
        showNames = true;
        radarEnabled = true;
        swordDrawn = true;
        vibrationOn = true;
        pendingText = null;
        animTimer = 0;
        indicatorDir = true;
        animSlot = 10;
        hudX = 172;
        hudY = 62;
        hudW = 5;
        pressing = false;
        glyphHeights = new byte[3];
        glyphOffsets = new byte[3];
        "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00c2\u00a9@&"
                .length();
        glyphTable = new short[228];
        textVisible = true;
        timerIndex = 0;
        keyPressTime = new long[18];
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        // keyQueue and keyQueueStamps are a parallel queue of 6 entries: a key state and a stamp
        // paired with it.
        keyQueue = new int[6];
        keyQueueStamps = new long[6];
        volumeLevel = 4;
        keyStates = 0;
        keyPressed = 0;
        keyReleased = 0;
        keyRepeat = 0;
        random = new Random();
        randomSeed = 0;
        matchStats = new short[2][12];
        goalLog = new byte[600];
        labelsB = new String[2];
        titles = new String[2];
        names = new String[2][16];
        classNames = new String[11];
        roundScores = new byte[2][8];
        recordData = new byte[384];
        sortKeys = new byte[2];
        currentSound = -1;
        timeLeftMs = 300000;
        tileBytes = new byte[693];
        standings = new byte[32][8];
        cupBracket = new byte[32];
        indexMap = new byte[32];
        teamForm = new byte[10];
        squadAssists = new short[16];
        squadGoals = new short[16];
        squadRatings = new short[11];
        round = 0;
        infoPage = 0;
        playerTeam = 0;
        opponentTeam = 0;
        roundFixtures = new byte[64];
        historyLength = 0;
        matchResult = 0;
        competitionSize = 0;
        selectedGroup = 0;
        competitionMode = 0;
        moveDone = false;
        selectLocked = false;
        statsView = false;
        statsPage = 0;
        detailValue = 6;
        emptyCount = 0;
        groupFormat = 0;
        lockedTeams = 511;
        flipped = true;
        saveStore = null;
        playoffPosition = 0;
        playedMatches = 0;
        saveBuffer = new byte[307];
        resultCounts = new byte[307];
        lastSavedCup = 0;
        cupWinners = new byte[12];
        cheatSequence = new int[]{1, 64, 64, 4, 1};
        cachedNames = new String[]{"/o", "/p2", "/p3", "/f2", "/f3", "/c5", "/c4", "/c2", "/c1", "/c3", "/i"};
        // One cache slot per resource name, in the same order as cachedNames. Adding a name grows
        // this automatically, but inserting one in the middle shifts every later index.
        cachedData = new byte[cachedNames.length][];
        menuImages = null;
        pageIndex = 0;
        hasLink = 0;
        itemCount = 0;
        linkBlinkStep = 0;
        selectedLinkRow = 1;
        wapIndexes = null;
        bsIndexes = null;
        wapTextIds = new int[]{357, 364, 365, 366, 373};
        bsTextIds = new int[]{358, 367, 368, 369, 374};
        pageTextIds = new int[]{300, 301, 302};
        skipFlags = new int[]{0, 0, 0, 0, 0, 0, 0};
        animating2 = true;
        frameTick = 0;
        allUrlsDisabled = true;
    }

    public GameCanvas() {
        initialize();
    }

    /** Projects world coordinates to screen coordinates, stored in anchorX/anchorY. */
    public static void projectToTile(int x, int y, int z) {
        // Fixed-point projection. '+' binds tighter than '>>', so both terms are summed and then
        // shifted by 8. Example: (0,0,0) gives (1175,408). x=65536 with y=z=0 gives 65536*326>>8 =
        // 83456, and 83456>>8 = 326, so anchorX = 1501.
        anchorX = 1175 + ((y * 311 >> 8) + (x * 326 >> 8) >> 8);
        // z is subtracted before the final shift, so 256 units of z raise the point by one pixel.
        // The shifts are arithmetic and round toward negative infinity. Example: x=256 gives
        // -109>>8 = -1, so anchorY = 407, not 408.
        anchorY = 408 + ((y * 104 >> 8) + (x * -109 >> 8) - z >> 8);
    }

    /** Inverse of projectToTile: maps screen coordinates back to world coordinates. */
    public static void unprojectFromTile(int screenX, int screenY) {
        // 67803 is the determinant of the projection, 326*104 + 311*109. z is taken as 0. Only '<<
        // 8' is applied, against '>> 16' in total on the forward path, so results come out in
        // units of 256 projectToTile units. Example: (1501,299) gives (-109*311 - 326*104) << 8 /
        // -67803 = 256, which is 65536/256.
        anchorX = ((screenY - 408) * 311 - (screenX - 1175) * 104 << 8) / -67803;
        // For the same example, 326*-109 - (-109)*326 = 0, so anchorY = 0. Because projectToTile
        // truncates, a round trip is not always exact.
        anchorY = ((screenX - 1175) * -109 - (screenY - 408) * 326 << 8) / -67803;
    }

    public final void run() {
        long lastFrameTime = 0L;
        while (active) {
            // While hidden, nothing is painted and startTime does not advance. lastFrameTime keeps
            // its old value, so the first frame after showing again usually paints without waiting.
            if (hidden) {
                Thread.yield();
                continue;
            }

            Thread.yield();
            // Wait until at least 65 ms have passed since the previous frame.
            while (System.currentTimeMillis() >= lastFrameTime && System.currentTimeMillis() < 65L + lastFrameTime) {
                Thread.yield();
            }
            // lastFrameTime is taken after the wait but before painting, so paint time counts
            // toward the 65 ms. A paint longer than that leaves no wait at all.
            lastFrameTime = System.currentTimeMillis();
            repaint();
            // serviceRepaints blocks until the pending paint has finished, so at most one frame is
            // in flight and frames never pile up behind the timer.
            serviceRepaints();
            startTime += 1L;
        }

        // destroyApp is called through instance, so it has to run before instance is cleared.
        GloftRF07.instance.destroyApp(true);
        GloftRF07.instance = null;
    }

    private static void stopGame() {
        try {
            // Failures while stopping sound are ignored so that active is always cleared and the
            // run loop still ends.
            stopSound();
        } catch (Exception e) {
        }
        active = false;
    }

    public static void setMode(int value) {
        mode = value;
        // Every mode change restarts frameCounter at 0, including a change to the same mode.
        frameCounter = 0;
        if (value == 6) {
            // Pick three distinct random values, never 13.
            int i = 0;
            while (i < 3) {
                int candidate;
                // Draws again until the value is not 13. The range rule of randomInRange decides
                // which other values can occur.
                while ((candidate = randomInRange(0, 23)) == 13) {
                }
                int j;
                for (j = 0; j < i; j++)
                    if (tierOffsets[j] == candidate)
                        break;

                // j reaches i only if no earlier slot holds the same value. A duplicate is
                // discarded without advancing i, so the loop runs until three distinct values are
                // stored.
                if (j == i)
                    tierOffsets[i++] = candidate;
            }
        }
    }

    /** Fills the whole 176x208 screen with the given color. */
    private static final void fillScreen(int color) {
        Painter.setClip(0, 0, 176, 208);
        Painter.clipRect(0, 0, 176, 208);
        Painter.setColor(color);
        Painter.fillRect(0, 0, 176, 208);
    }
    public static int pendingMenu;
    private static Painter renderer = new Painter();
    public static boolean drawingMatch;
    public static boolean painting;
    private static boolean soundEnabled;
    public static short[] palette;
    private static byte[] tableData;
    private static boolean reloadPending;
    public static short[][] paletteSlots;
    public static byte[][] mapLayers;
    private static int[] cachedValues;
    private static boolean vibrationEnabled;
    private static boolean lightEnabled;
    public static int offsetX;
    public static int offsetY;
    private static Image titleImage;
    private static short[] backPixels;
    private static int backWidth;
    private static int backHeight;
    private static short[] hudImage;
    private static int hudImageWidth;
    private static int hudImageHeight;
    private static short[] flagStrip;
    private static short[] overlaySprite;
    private static Image radarImage;
    private static Image scoreImage;
    private static Image tickerImage;
    private static short[] hudTiles;
    private static int hudWidth;
    private static int hudHeight;
    private static short[] titleBarSprite;
    private static int titleBarWidth;
    private static int titleBarHeight;
    private static short[] frameDataA;
    private static int frameAWidth;
    private static int frameAHeight;
    private static short[] frameDataB;
    private static int frameBWidth;
    private static int frameBHeight;
    private static short[] netSprite;
    private static int netWidth;
    private static int netHeight;
    private static Image standImage;
    private static short[] regionSprites;
    private static int regionWidth;
    private static int regionHeight;
    private static Image crestImage;
    private static short[] standSprite;
    private static int standWidth;
    private static int standHeight;
    private static short[] iconSheet;
    private static int[] colorValues;
    public static Graphics radarGraphics;
    public static Graphics scoreGraphics;
    public static Graphics tickerGraphics;
    public static int mainMenuChoice;
    private static boolean displayReady;
    private static String statusText;
    private static boolean matchOver;
    public static byte[][][] replayFrames;
    public static int replayLength;
    private static boolean keysLocked;
    public static boolean matchStarted;
    public static int homeKit;
    public static int awayKit;
    private static boolean pauseRequested;
    public static int phase;
    public static int subPhase;
    public static int eventCode;
    private static boolean showScore;
    private static boolean showMessages;
    public static byte[] eventData;
    public static Image backBuffer;
    public static short[][] crowdSprites;
    public static int[] crowdWidths;
    public static int[] crowdHeights;
    public static long lastTickTime;
    public static short[][] animationData;
    public static int windDirection;
    public static int windOffset;
    public static int windStrength;
    public static int homeScore;
    public static int awayScore;
    public static int halfIndex;
    public static boolean showOverlay;
    public static int fieldLeft;
    public static int cursorFrame;
    private static short[] replayBuffer;
    public static int heldKeys;
    public static int matchType;
    public static boolean popupVisible;
    private static boolean popupBlocking;

    /**
     * One call does one step of the current screen. Loading screens key their work on frameCounter,
     * which rises once at the end of every paint.
     */
    public final void paint(Graphics graphics) {
        // skip a paint that arrives while the previous one is still running
        if (painting) {
            return;
        }
        painting = true;
        renderer.attach(graphics);
        updateKeyEdges();
        switch (mode) {
            case 1:
                fillScreen(0);
                // Tick 0 only loads and shows the logo; later ticks redraw it and run one loading
                // step each. y = (208 - h) / 2 + 20 with anchor 17 (HCENTER | TOP), so a 100-pixel
                // logo lands at y 74.
                if (frameCounter == 0) {
                    try {
                        logoImage = Image.createImage("/l3");
                        Painter.drawImage(logoImage, 88, (208 - logoImage.getHeight()) / 2 + 20, Graphics.TOP | Graphics.HCENTER);
                        System.gc();
                        break;
                    } catch (Exception e) {
                        break;
                    }
                }
                Painter.drawImage(logoImage, 88, (208 - logoImage.getHeight()) / 2 + 20, Graphics.TOP | Graphics.HCENTER);
                drawProgressBar(58, 150, 60, frameCounter, 31);
                loadResourcesStep();
                break;
            case 2:
                renderScreen();
                break;
            case 3:
                resetGame();
                setMode(4);
                break;
            case 4:
                tickCount += 1L;
                if (popupVisible) {
                    drawOverlaySprite();
                    if (popupBlocking) {
                        break;
                    }
                }
                if (matchType == 6) {
                    if (isKeyPressed(4096)) {
                        endTutorial();
                    }
                } else if (isKeyPressed(8192) && GameState.state != 11 && GameState.state != 12 && GameState.state != 13
                        && GameState.state != 14 && GameState.state != 9
                        && (GameState.state != 1 || GameState.subPhase != 0) && GameState.subPhase != 1 && GameState.subPhase != 2) {
                    setMode(2);
                    setScreen(3);
                    guestMode = true;
                    matchStarted = false;
                }
                if (matchType == 6 && !GameState.dialogOpen && isKeyPressed(8192) && GameState.state == 0) {
                    GameState.dialogOpen = true;
                    // Clearing bit 0x2000 consumes the press that opened the dialog, so the
                    // dialog-closing check below does not see the same press in this frame.
                    keysPressed &= ~0x2000;
                }
                // In matchType 6, GameState.update runs here only while no dialog is open and the phase
                // is 0, 1, or 2 with subphase 5.
                if (!GameState.dialogOpen && matchType == 6
                        && (GameState.state == 0 || GameState.state == 2 && GameState.subPhase == 5 || GameState.state == 1)) {
                    GameState.update();
                }
                // While a dialog is open the match is drawn but not advanced, because input,
                // camera and match updates are skipped. Any key closes it once frameCount passes
                // dialogMinTime, except dialogs 289 and 278. Those close only on key 8192, and
                // only when matchType is 6.
                if (GameState.dialogOpen && mode != 5) {
                    if (tickCount > GameState.dialogMinTime && anyKeyPressed() && GameState.messageId != 289 && GameState.messageId != 278
                            || isKeyPressed(8192) && matchType == 6 && (GameState.messageId == 289 || GameState.messageId == 278)) {
                        GameState.dialogOpen = false;
                        GameState.dialogClosedAt = tickCount;
                        resetScroll();
                    }
                    updateDirtyRegion(cameraX, cameraY);
                    drawEntities();
                    drawParticles();
                    if (weather == 1) {
                        updateBackground();
                    } else if (weather == 2) {
                        updateScrollSprites();
                    }
                    drawMessageBox();
                    break;
                }
                updateInput();
                moveCamera(false);
                updateMatch(false);
                updateDirtyRegion(cameraX, cameraY);
                // drawingMatch is true only around the live player and ball draws, not around
                // those behind a dialog.
                drawingMatch = true;
                drawEntities();
                drawParticles();
                drawingMatch = false;
                if (radarEnabled && matchPeriod != 99
                        && (GameState.state == 0 && matchType != 5 || GameState.state <= 7 && GameState.state > 0
                                || GameState.state == 8 && GameState.subPhase == 9)
                        && matchType != 2 && matchType != 6) {
                    paintHud();
                }
                // The pitch layer is drawn after the players, so in these phases it covers them.
                if (GameState.state == 0 || GameState.state == 1 || GameState.state == 2 || GameState.subPhase > 5 || GameState.eventCode >= 10010) {
                    Level.scenery.draw(renderer, cameraX, cameraY);
                    if (showOverlay && GameState.state != 8) {
                        Level.shadowLayer.draw(renderer, cameraX, cameraY);
                    }
                }
                drawFrame();
                break;
            case 5:
                unloadMatchStep();
                drawLoadingScreen();
                break;
            case 6:
                loadMatchStep();
                drawMatchLoadingScreen();
                break;
            case 8:
                Painter.drawImage(titleImage, 0, 0, 0);
                SpriteSheet.drawPixels(renderer, titleBarSprite, 0, titleBarWidth, 0, 111, titleBarWidth, titleBarHeight, true);
                // Blinks the prompt: shown for 5 frames, hidden for 5.
                if (frameCounter % 10 < 5) {
                    drawLocalizedText(renderer, 223, 88, 190, 1, 1, 0);
                }
                if (anyKeyPressed()) {
                    setMode(2);
                    setScreen(nextScreen);
                    titleImage = null;
                    System.gc();
                }
                break;
            case 9:
                {
                    if (guestMode) {
                        fillScreen(16777215);
                    } else {
                        fillScreen(5133);
                    }
                    drawButton(23, 72, 130, 67, 17, 14150576, 1);
                    Painter.setColor(16777215);
                    drawTextLines(275, 88, 88, 10, 1, 1, 0, -1);
                    Painter.setColor(0);
                    // Rows are 14 px apart from y 116. The black bar is one pixel larger than the
                    // orange one on each side, leaving a border.
                    Painter.fillRect(24, 116 + selectedItem * 14 - 3, 129, 12);
                    Painter.setColor(16753664);
                    Painter.fillRect(25, 116 + selectedItem * 14 - 2, 128, 11);
                    for (int option = 0; option < 2; option++) {
                        drawLocalizedText(renderer, 136 + option, 88, 116 + option * 14, 1, 1, option == selectedItem ? 1 : 0);
                    }
                    drawLocalizedText(renderer, 12, 5, 200, 2, 0, 0);
                    // Mask 17 toggles between the two options. Mask 8448 confirms, and choosing
                    // option 0 sets audioReady.
                    if (isKeyPressed(17)) {
                        selectedItem = 1 - selectedItem;
                    }
                    if (isKeyPressed(8448)) {
                        audioReady = selectedItem == 0;
                        setMode(8);
                        playSound(9);
                        running = false;
                    }
                    break;
                }
            default:
                break;
        }
        // frameCounter and the idle counters advance on every paint, loading frames included. The
        // loop assumes 11 players per team.
        frameCounter++;
        if (guestMode) {
            for (int index = 0; index < 11; index++) {
                GameState.homeTeam.players[index].idleTicks += 1L;
                GameState.awayTeam.players[index].idleTicks += 1L;
            }
        }
        painting = false;
    }

    private static void loadResourcesStep() {
        try {
            // Each step runs only on the paint whose frameCounter matches. Every other tick collects
            // garbage and sleeps 200 ms on the paint thread. A step that throws is printed and
            // skipped; frameCounter still advances, so it is not retried.
            switch (frameCounter) {
                case 1:
                    initDisplay();
                    // createScaledImage doubles both sizes: pitch 160x384, radar 66x44, score
                    // 96x22, ticker 128x10. The clears in step 37 of loadMatchStep use the same
                    // doubled sizes.
                    sceneBuffer = createScaledImage(80, 192);
                    radarImage = createScaledImage(33, 22);
                    radarGraphics = radarImage.getGraphics();
                    scoreImage = createScaledImage(48, 11);
                    scoreGraphics = scoreImage.getGraphics();
                    tickerImage = createScaledImage(64, 5);
                    tickerGraphics = tickerImage.getGraphics();
                    loadBuffer = new byte[61000];
                    initBuffers();
                    break;
                case 3:
                    loadFont();
                    break;
                case 5:
                    {
                        // tableData is kept after startup because step 27 of unloadMatchStep
                        // parses tables 0 and 1 from it again.
                        tableData = new byte[900];
                        readResource("/a", tableData);
                        loadTables(tableData, 2);
                        loadTables(tableData, 3);
                        loadTables(tableData, 4);
                        loadTables(tableData, 5);
                        loadTables(tableData, 6);
                        loadTables(tableData, 7);
                        loadTables(tableData, 8);
                        loadTables(tableData, 0);
                        loadTables(tableData, 1);
                        // Both colour maps have 32 entries, each half mapping 0..15 to itself.
                        // Step 39 of loadMatchStep restores lineup the same way with index &
                        // 0xf. All twelve marker slots start at -1, the value step 39 writes back.
                        lineup = new byte[32];
                        squadSlots = new byte[32];
                        markerSlots = new byte[12];
                        for (byte index = 0; index < 16; index++) {
                            lineup[index + 16] = index;
                            squadSlots[index + 16] = index;
                            squadSlots[index] = index;
                            lineup[index] = index;
                        }
                        for (byte index = 0; index < 6; index++) {
                            markerSlots[index + 6] = -1;
                            markerSlots[index] = -1;
                        }
                        SpriteSheet.initColorTables();
                        break;
                    }
                case 7:
                    saveGame(false);
                    loadUrls();
                    storeLockState(false);
                    break;
                case 9:
                    // Values above 2 are replaced by a random style before the style is used for
                    // loading.
                    if (weather > 2) {
                        weather = randomInRange(0, 2);
                    }
                    pixelScratch = new short[148000];
                    paletteSlots = new short[4][64];
                    paletteSlots = new short[4][64];
                    cupData = new byte[7][];
                    cupPixels = new int[7][];
                    colorBuffer = new int[7];
                    cupColumns = new int[7];
                    titleImage = loadImage(getString(355), 0);
                    // decodeSprite leaves the decoded size in bufferWidth and bufferHeight. Each
                    // caller copies them right after the call, before the next load overwrites
                    // them.
                    titleBarSprite = decodeSprite(getString(356), 0, -1);
                    titleBarWidth = bufferWidth;
                    titleBarHeight = bufferHeight;
                    menuBackground = loadImage(getString(355), 1);
                    flagStrip = decodeSprite(getString(337), 0, -1);
                    crestImage = loadDoubledImage(getString(344));
                    initCrowd();
                    hudImage = decodeSprite(getString(338), 0, -1);
                    hudImageWidth = bufferWidth;
                    hudImageHeight = bufferHeight;
                    frameDataA = decodeSprite(getString(342), 0, -1);
                    frameAWidth = bufferWidth;
                    frameAHeight = bufferHeight;
                    frameDataB = decodeSprite(getString(341), 0, -1);
                    frameBWidth = bufferWidth;
                    frameBHeight = bufferHeight;
                    hudTiles = decodeSprite(getString(339), 0, -1);
                    hudWidth = bufferWidth;
                    hudHeight = bufferHeight;
                    backPixels = decodeSprite(getString(340), 0, -1);
                    backWidth = bufferWidth;
                    backHeight = bufferHeight;
                    regionSprites = decodeSprite(getString(343), 0, -1);
                    regionWidth = bufferWidth;
                    regionHeight = bufferHeight;
                    iconSheet = decodeSprite(getString(327), 0, -1);
                    iconWidth = bufferWidth;
                    iconHeight = bufferHeight;
                    netSprite = decodeSprite(getString(336), 0, -1);
                    netWidth = bufferWidth;
                    netHeight = bufferHeight;
                    standSprite = decodeSprite(getString(334), 0, -1);
                    standWidth = bufferWidth;
                    standHeight = bufferHeight;
                    // Gives half the sprite's width and its height after doubling, with odd sizes
                    // rounded down to even. For example, a 160x60 sprite gives an 80x60 image.
                    standImage = createScaledImage((standWidth >> 1) / 2, standHeight / 2);
                    crowdSprites[0] = decodeSprite(getString(328), 0, -1);
                    crowdWidths[0] = bufferWidth;
                    crowdHeights[0] = bufferHeight;
                    crowdSprites[1] = decodeSprite(getString(329), 0, -1);
                    crowdWidths[1] = bufferWidth;
                    crowdHeights[1] = bufferHeight;
                    break;
                case 13:
                    loadResources();
                    menuImages = new Image[13];
                    menuImages[0] = loadDoubledImage("/0");
                    menuImages[1] = loadDoubledImage("/1");
                    menuImages[2] = loadDoubledImage("/2");
                    menuImages[3] = Image.createImage("/l3");
                    menuImages[4] = Image.createImage("/l2");
                    menuImages[5] = loadDoubledImage("/i2");
                    menuImages[6] = Image.createImage("/i3");
                    menuImages[7] = loadDoubledImage("/i4");
                    menuImages[8] = Image.createImage("/i1");
                    menuImages[9] = loadDoubledImage("/i5");
                    menuImages[10] = loadDoubledImage("/i6");
                    menuImages[11] = loadDoubledImage(altMenuIcon ? "/i8" : "/i7");
                    menuImages[12] = Image.createImage("/i1");
                    loadTileSet("/t");
                    setMode(5);
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Unload steps: 1 frees match data, 3 shrinks loadBuffer to 500 bytes, 5 renews the palette
     * slots, 27 re-parses tables 0 and 1. Step 29 resets the Game flags, and 31 leaves for screen
     * 9 or the menu.
     */
    private static void unloadMatchStep() {
        try {
            switch (frameCounter) {
                case 1:
                    releaseMatchData();
                    break;
                case 3:
                    loadBuffer = new byte[500];
                    break;
                case 5:
                    paletteSlots = new short[4][64];
                    break;
                case 7:
                case 9:
                case 11:
                case 13:
                case 15:
                case 17:
                case 19:
                case 21:
                case 23:
                case 25:
                    break;
                case 27:
                    loadTables(tableData, 0);
                    loadTables(tableData, 1);
                    break;
                case 29:
                    matchType = 0;
                    GameState.stage = 11;
                    GameState.kickoffDone = false;
                    GameState.halfTimeDone = false;
                    GameState.firstHalf = true;
                    GameState.extraTime = false;
                    GameState.penalties = false;
                    break;
                case 31:
                    guestMode = false;
                    if (firstLoad) {
                        setMode(9);
                        firstLoad = false;
                        logoImage = null;
                        System.gc();
                    } else {
                        // The check lets this step run when no teams have been set up. Startup
                        // also hands over to screen 5, so this sequence runs once after the
                        // initial load.
                        if (GameState.homeTeam != null && GameState.homeTeam.players[0] != null) {
                            for (int index = 0; index < 11; index++) {
                                Unit player = GameState.homeTeam.players[index];
                                GameState.awayTeam.players[index].animFrame = 0;
                                player.animFrame = 0;
                            }
                        }
                        setMode(2);
                        setScreen(nextScreen);
                    }
                    loadBuffer = null;
                    break;
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void releaseMatchData() {
        try {
            // The null check lets this run while slot 11 is still empty.
            if (SpriteSheet.sheets[11] != null) {
                SpriteSheet.sheets[11].release();
            }
            animationData = null;
            mapLayers = null;
            pixelScratch = null;
            eventData = null;
            replayBuffer = null;
            System.gc();
            Thread.sleep(200L);
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private static void loadMatchStep() {
        try {
            switch (frameCounter) {
                case 1:
                    // Sky 4 and stadium values above 1 are replaced at random. The stadium is
                    // settled at step 5, before step 9 loads the pitch by stadium.
                    if (skyIndex == 4) {
                        skyIndex = randomInRange(0, 3);
                    }
                    loadBuffer = new byte[7700];
                    chooseTeams();
                    if (competitionMode == 0) {
                        labelsB[0] = itemNames[cursorPos[0]];
                        labelsB[1] = itemNames[cursorPos[1]];
                    } else {
                        labelsB[0] = itemNames[indexMap[cursorPos[0]]];
                        labelsB[1] = itemNames[indexMap[cursorPos[1]]];
                    }
                    releaseMatchData();
                    resetMatchState();
                    break;
                case 3:
                    // Team sprites here and palettes at step 5 load only for matchType 0, 3 and 6.
                    if (matchType != 0 && matchType != 3 && matchType != 6) {
                        break;
                    }
                    createTeamIcons();
                    initTiles();
                    break;
                case 5:
                    if (stadiumIndex > 1) {
                        stadiumIndex = randomInRange(0, 1);
                    }
                    if (matchType != 0 && matchType != 3 && matchType != 6) {
                        break;
                    }
                    buildCellFrames(cardTiles);
                    selectPictures(0, 2);
                    break;
                case 7:
                    // windOffset is 2 for direction -1 and equals the strength (40 to 60) for
                    // direction 1.
                    windDirection = randomInRange(0, 9) < 5 ? -1 : 1;
                    windStrength = randomInRange(40, 60);
                    windOffset = windDirection == -1 ? 2 : windStrength;
                    break;
                case 9:
                    {
                        // pixelScratch holds a 61440-entry array only across the pitch decode. It
                        // is dropped once the pixels are drawn into sceneBuffer.
                        pixelScratch = new short[61440];
                        short[] pixels = decodeSprite(getString(331 + stadiumIndex), weather, -1);
                        int width = bufferWidth;
                        int height = bufferHeight;
                        Graphics graphics = sceneBuffer.getGraphics();
                        SpriteSheet.drawPixels(graphics, pixels, 0, width, 0, 0, width, height, true);
                        pixelScratch = null;
                        break;
                    }
                case 11:
                    loadStadiumMap(stadiumIndex);
                    break;
                case 13:
                    if (stadiumIndex == 0) {
                        SpriteSheet.sheets[11].load(getString(321));
                        Level.goal.screenX = 691;
                        Level.goal.screenY = 270;
                    } else {
                        SpriteSheet.sheets[11].load(getString(330));
                        Level.goal.screenX = 0;
                        Level.goal.screenY = 526;
                    }
                    Level.goal.animationId = 0;
                    // After slot 11 gets new pixels, every sprite of type 11 re-applies its
                    // current frame.
                    for (int index = 0; index < Level.entityCount; index++) {
                        if (Level.entities[index].spriteIndex == 11) {
                            Level.entities[index].setAnimation(Level.entities[index].animationId, true);
                        }
                    }
                    break;
                case 15:
                case 19:
                case 21:
                case 23:
                case 25:
                case 27:
                case 31:
                case 35:
                    break;
                case 17:
                    replayBuffer = new short[1290];
                    break;
                case 29:
                    {
                        Graphics graphics = standImage.getGraphics();
                        // Stadium 0 draws the stand 40 px to the left, stadium 1 at x 0, so each
                        // keeps a different window of the wider sprite.
                        SpriteSheet.drawPixels(graphics, standSprite, 0, standWidth, (1 - stadiumIndex) * -40, 0, standWidth, standHeight, true);
                        pixelScratch = null;
                        break;
                    }
                case 37:
                    // Resets the clip and clears the radar and score images to black at their
                    // doubled sizes.
                    radarGraphics.setClip(0, 0, 66, 44);
                    radarGraphics.clipRect(0, 0, 66, 44);
                    radarGraphics.setColor(0);
                    radarGraphics.fillRect(0, 0, 66, 44);
                    scoreGraphics.setClip(0, 0, 96, 22);
                    scoreGraphics.clipRect(0, 0, 96, 22);
                    scoreGraphics.setColor(0);
                    scoreGraphics.fillRect(0, 0, 96, 22);
                    tickerGraphics.setColor(0);
                    tickerGraphics.fillRect(0, 0, 128, 10);
                    break;
                case 39:
                    {
                        replayFrames = null;
                        homeKit = GameState.homeTeam.kit;
                        awayKit = GameState.awayTeam.kit;
                        GameState.homeTeam.applyKit(homeKit);
                        GameState.awayTeam.applyKit(awayKit);
                        // Resets lineup to the startup identity and empties every marker
                        // slot, after re-applying both kits from each team's kit.
                        for (int index = 0; index < 32; index++) {
                            lineup[index] = (byte) (index & 0xf);
                        }
                        for (int index = 0; index < markerSlots.length; index++) {
                            markerSlots[index] = -1;
                        }
                        substitutionsLeft[0] = 3;
                        substitutionLimit[0] = 3;
                        substitutionsLeft[1] = 3;
                        substitutionLimit[1] = 3;
                        // Fewer than two matches played (playedMatches) with mainMenuChoice below 2
                        // forces matchType 6 and GameState.stage 2.
                        if (playedMatches <= 1 && mainMenuChoice < 2) {
                            GameState.stage = 2;
                            matchType = 6;
                            GameState.practiceMode = playedMatches;
                        }
                        loadBuffer = null;
                        if (reloadPending) {
                            reloadPending = false;
                        }
                        // Last step. Screen 3 then builds the match and switches to screen 4 in
                        // the same paint.
                        setMode(3);
                        break;
                    }
                default:
                    System.gc();
                    Thread.sleep(200L);
                    break;
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static Image createScaledImage(int width, int height) {
        try {
            // Returns an image twice the requested size in both directions, or null if creation
            // fails.
            return Image.createImage(width * 2, height * 2);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static Image loadDoubledImage(String path) {
        System.out.print("strImg " + path);
        try {
            Image image = Image.createImage(path);
            int width = image.getWidth();
            int height = image.getHeight();
            int scaledWidth = width * 2;
            int scaledHeight = height * 2;
            int[] pixels = new int[scaledWidth * scaledHeight];
            // the source pixels sit at the end of the buffer and are spread out to 2x2 blocks in place
            image.getRGB(pixels, pixels.length - width * height, width, 0, 0, width, height);
            int sourceStart = pixels.length - width * height;
            // Expanding in place works because the writes for a pixel end before the next unread
            // source pixel. The source block fills the last quarter of the buffer and moves one
            // entry per pixel while the writes move two. For a 10x4 image the buffer holds 160
            // entries and the source starts at 120; the last pixel reads 159 and writes 138, 139,
            // 158 and 159.
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int source = sourceStart + row * width + col;
                    int target = row * 2 * scaledWidth + col * 2;
                    pixels[target] = pixels[source];
                    pixels[target + 1] = pixels[source];
                    pixels[target + scaledWidth] = pixels[source];
                    pixels[target + scaledWidth + 1] = pixels[source];
                }
            }
            return Image.createRGBImage(pixels, scaledWidth, scaledHeight, true);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static void drawBanner(int stage, int variant) {
        // Stages 0 and 1 share group 0; later stages map to stage - 1. With index = 2 * group +
        // variant, stage 3 variant 1 uses index 5 and text 350. Images load on first use and stay
        // cached.
        int group = stage < 2 ? 0 : stage - 1;
        int index = 2 * group + variant;
        int shift = 0;
        if (bannerImages[index] == null) {
            try {
                bannerImages[index] = Image.createImage(getString(345 + index));
            } catch (Exception e) {}
        }
        // Per-group horizontal nudge; groups above 4 get none. The final x is 95 + shift.
        if (group == 0) {
            shift = -16;
        } else if (group == 1) {
            shift = -19;
        } else if (group == 2) {
            shift = -19;
        } else if (group == 3) {
            shift = -15;
        } else if (group == 4) {
            shift = -26;
        }
        Painter.drawImage(bannerImages[index], 88 + shift + 7, 84, 0);
    }
    public static int menuIcons;
    private static int[] pageWidths;
    private static int[] pageHeights;
    public static byte[] mapData;

    /**
     * Parses a sprite file: a header, then numLayers palettes of numCols colours each into
     * levelLayouts, then run-length pixels scaled 2x into the shared pixelScratch. Returns
     * null for cup files, which keep their packed data instead.
     */
    private static short[] decodeSprite(String resource, int index, int mirror) throws Exception {
        DataInputStream dis = new DataInputStream(GameCanvas.openCompressedResource(resource));
        dis.skipBytes(8);
        int width = GameCanvas.readLittleUnsignedShort(dis);
        int height = GameCanvas.readLittleUnsignedShort(dis);
        dis.skipBytes(10);
        int numLayers = dis.readUnsignedByte();
        int numCols = dis.readUnsignedByte();
        int n = numCols - 1;
        int layerShift = 0;
        int layerMask = 1;
        // layerShift is the number of bits needed to index numCols colours. For example numCols=16
        // gives n=15, four shifts, so layerShift=4 and layerMask=15. numCols=1 gives 0 and 0.
        while (n != 0) {
            n >>= 1;
            layerMask <<= 1;
            ++layerShift;
        }
        layerMask += -1;
        // In mode 5 the palettes are overwritten in place, so levelLayouts must already hold
        // arrays at least numLayers by numCols from an earlier call.
        if (GameCanvas.mode != 5) {
            levelLayouts = new short[numLayers][];
        }
        // A cup file name has 13 characters with "cup" at positions 1 to 3. Its fifth character
        // '1' maps to slot 0, '2' to slot 1, and so on.
        if (resource.length() == 13 && resource.substring(1, 4).equals("cup")) {
            int cupIdx = resource.charAt(4) - 49;
            cupPixels[cupIdx] = new int[numLayers * numCols];
            cupColumns[cupIdx] = numCols;
        }
        for (int layer = 0; layer < numLayers; ++layer) {
            if (GameCanvas.mode != 5) {
                levelLayouts[layer] = new short[numCols];
            }
            for (int colorIndex = 0; colorIndex < numCols; ++colorIndex) {
                short pal = GameCanvas.readLittleShort(dis);
                // Colours whose top four bits are all zero are stored as 0.
                if ((pal & 61440) == 0) {
                    pal = 0;
                }
                levelLayouts[layer][colorIndex] = pal;
                if (resource.length() != 13 || !resource.substring(1, 4).equals("cup")) continue;
                cupPixels[resource.charAt(4) - 49][layer * numCols + colorIndex] = pal;
            }
        }
        int format = GameCanvas.readLittleUnsignedShort(dis);
        int dataLen = GameCanvas.readLittleUnsignedShort(dis);
        // Cup files stop here: the remaining bytes are kept still packed, together with the shift
        // needed to unpack them later.
        if (resource.length() == 13 && resource.substring(1, 4).equals("cup")) {
            int cupIdx = resource.charAt(4) - 49;
            GameCanvas.colorBuffer[cupIdx] = layerShift;
            cupData[cupIdx] = new byte[dataLen];
            dis.readFully(cupData[cupIdx]);
            dis.close();
            return null;
        }
        int pixelOffset = 0;
        // Each source pixel becomes a 2x2 block, so the output holds width*height*4 values. ofs is
        // one output row.
        int pixelEnd = width * height * 2 * 2;
        int curx = 0;
        int ofs = width * 2;
        // Each byte packs a palette index in its low layerShift bits and a run length minus one
        // above them. With layerShift=4, the byte 0x35 means colour 5 repeated 4 times.
        if (format == 25840) {
            while (pixelOffset < pixelEnd) {
                int count = dis.readUnsignedByte() & 255;
                short pix = levelLayouts[index][count & layerMask];
                count >>= layerShift;
                // a run of count + 1 pixels, each drawn as a 2x2 block
                while (count-- >= 0) {
                    GameCanvas.pixelScratch[pixelOffset] = pix;
                    GameCanvas.pixelScratch[pixelOffset + ofs] = pix;
                    ++pixelOffset;
                    GameCanvas.pixelScratch[pixelOffset] = pix;
                    GameCanvas.pixelScratch[pixelOffset + ofs] = pix;
                    ++pixelOffset;
                    if (++curx != width) continue;
                    curx = 0;
                    // The second output row was already filled through +ofs, so it is skipped.
                    // With width=10, the offset moves from 20 to 40.
                    pixelOffset += ofs;
                }
            }
        } else if (format == 10225) {
            while (pixelOffset < pixelEnd) {
                int count = dis.readUnsignedByte() & 255;
                if (count > 127) {
                    int palIdx = dis.readUnsignedByte() & 255;
                    short pix = levelLayouts[index][palIdx];
                    int run = count - 128;
                    while (run-- > 0) {
                        GameCanvas.pixelScratch[pixelOffset] = pix;
                        GameCanvas.pixelScratch[pixelOffset + ofs] = pix;
                        ++pixelOffset;
                        GameCanvas.pixelScratch[pixelOffset] = pix;
                        GameCanvas.pixelScratch[pixelOffset + ofs] = pix;
                        ++pixelOffset;
                        if (++curx == width) {
                            curx = 0;
                            pixelOffset += ofs;
                        }
                    }
                    continue;
                } else {
                    GameCanvas.pixelScratch[pixelOffset] = levelLayouts[index][count];
                }
                GameCanvas.pixelScratch[pixelOffset + ofs] = levelLayouts[index][count];
                ++pixelOffset;
                GameCanvas.pixelScratch[pixelOffset] = levelLayouts[index][count];
                GameCanvas.pixelScratch[pixelOffset + ofs] = levelLayouts[index][count];
                ++pixelOffset;
                if (++curx != width) continue;
                curx = 0;
                pixelOffset += ofs;
            }
        }
        // Modes 5 and 6 keep the palettes for the next call. Mode 5 depends on this because it
        // does not reallocate them.
        if (GameCanvas.mode != 5 && GameCanvas.mode != 6) {
            levelLayouts = null;
        }
        dis.close();
        bufferWidth = width * 2;
        bufferHeight = height * 2;
        // pageWidths and pageHeights keep the unscaled size, while bufferWidth and bufferHeight
        // hold the doubled size.
        pixelEnd = bufferWidth * bufferHeight;
        if (mirror != -1) {
            GameCanvas.pageWidths[mirror] = width;
            GameCanvas.pageHeights[mirror] = height;
        }
        // The pixels are copied out because the next decode reuses pixelScratch.
        short[] pix = new short[pixelEnd];
        System.arraycopy(pixelScratch, 0, pix, 0, pixelEnd);
        return pix;
    }

    private static Image loadImage(String file, int depth) throws Exception {
        short[] pix = GameCanvas.decodeSprite(file, depth, -1);
        return SpriteSheet.toImage(pix, bufferWidth, bufferHeight, true);
    }

    /**
     * Strings must load before loadSpriteSheets, which reads them by index. The levels must load
     * before loadSpriteSheets links them to sprites.
     */
    private static void initData() {
        try {
            GameCanvas.loadStringTable();
            Level.loadLevels();
            GameCanvas.loadSpriteSheets();
        }
        catch (Exception err) {
            err.printStackTrace();
        }
    }

    /**
     * Builds the offset table stringOffsets, where entry i is the start of string i in stringBytes.
     * The final entry is set to the table's total length, so that entry i+1 minus entry i always
     * gives string i's length. Offsets are shorts, so the text must stay below 32768 bytes.
     */
    private static void loadStringTable() throws Exception {
        DataInputStream dis = new DataInputStream(GameCanvas.openCompressedResource("/o"));
        int count = dis.readUnsignedShort();
        dis.skipBytes(count * 4);
        count = dis.readUnsignedShort();
        dis.skipBytes((count - 1) * 4);
        int len = dis.readInt();
        labels = new String[count];
        stringBytes = new byte[len - count * 2];
        stringOffsets = new short[count + 1];
        stringOffsets[0] = 0;
        for (int i = 0; i < count; ++i) {
            short stringLength = dis.readShort();
            if (i == count - 1) {
                stringOffsets[i + 1] = (short)(len - count * 2);
            } else {
                stringOffsets[i + 1] = (short)(stringOffsets[i] + stringLength);
            }
            dis.read(stringBytes, stringOffsets[i], stringLength);
        }
        dis.close();
    }

    /**
     * Decoded strings are cached in a ring of 20 slots. Storing a new one clears the label held by
     * the slot it replaces, where -1 marks an empty slot. The cursor runs 1, 2, ... 19, 0.
     */
    public static String getString(int index) {
        try {
            if (GameCanvas.labels[index] == null) {
                recentCursor = ++recentCursor % 20;
                if (cachedStringIds[recentCursor] != -1) {
                    GameCanvas.labels[cachedStringIds[recentCursor]] = null;
                }
                cachedStringIds[recentCursor] = (short)index;
                int length = stringOffsets[index + 1] - stringOffsets[index];
                GameCanvas.labels[index] = new String(stringBytes, stringOffsets[index], length, "UTF-8");
            }
            return GameCanvas.labels[index];
        }
        catch (Exception err) {
            err.printStackTrace();
            return null;
        }
    }

    private static void loadStadiumMap(int stadium) throws Exception {
        int n;
        DataInputStream dis = new DataInputStream(GameCanvas.openCompressedResource("/o"));
        int page = dis.readUnsignedShort();
        byte[] offsets = new byte[page * 4];
        dis.readFully(offsets);
        n = GameCanvas.readInt(offsets, 0);
        dis.skipBytes(n);
        page = dis.readUnsignedShort();
        dis.readFully(offsets);
        if (stadium > 0) {
            n = GameCanvas.readInt(offsets, 0);
            dis.skipBytes(n);
        } else {
            n = 0;
        }
        dis.skip(12);
        // The table holds cumulative end positions. Subtracting the 12 skipped bytes and the start
        // n leaves this entry's length.
        int length = GameCanvas.readInt(offsets, stadium * 4);
        length -= 12;
        length -= n;
        mapData = new byte[length];
        dis.readFully(mapData);
        mapMaxX = 2127;
        mapMaxY = 607;
        dis.close();
    }

    /**
     * SpriteSheet names come from strings 310 to 327. Index 321 gets no name, and levels using sprite
     * 11 keep their current mode.
     */
    private static void loadSpriteSheets() {
        SpriteSheet.sheets = new SpriteSheet[18];
        for (int i = 0; i < 18; ++i) {
            SpriteSheet.sheets[i] = new SpriteSheet();
            SpriteSheet.sheets[i].frameType = i;
            if (310 + i != 321) {
                SpriteSheet.sheets[i].load(GameCanvas.getString(310 + i));
            }
        }
        for (int i = 0; i < Level.entityCount; ++i) {
            Level.entities[i].sprite = SpriteSheet.sheets[Level.entities[i].spriteIndex];
            if (Level.entities[i].spriteIndex == 11) continue;
            Level.entities[i].setAnimation(Level.entities[i].startMode, true);
        }
    }

    private static void loadTables(byte[] b, int ofs) {
        // The header is a count of shorts followed by that many section offsets. Section 0 starts
        // right after the header, and section k starts at offset entry k-1.
        int pos = 2 + GameCanvas.readShort(b, 0) * 2;
        if (ofs != 0) {
            pos += GameCanvas.readShort(b, 2 + (ofs - 1) * 2);
        }
        if (ofs == 0) {
            byte i;
            // Counts are read as signed bytes, so each one must stay within 0 to 127.
            byte count = b[pos++];
            frameData = new byte[count][][];
            for (i = 0; i < count; i = (byte)(i + 1)) {
                int frameCount = b[pos++];
                frameData[i] = new byte[frameCount][];
                for (int j = 0; j < frameCount; ++j) {
                    frameData[i][j] = new byte[8];
                    System.arraycopy(b, pos, frameData[i][j], 0, 8);
                    pos += 8;
                }
            }
        } else if (ofs == 1) {
            byte i;
            byte count = b[pos++];
            teamGrid = new byte[count][];
            for (i = 0; i < count; i = (byte)(i + 1)) {
                int frameCount = b[pos++];
                teamGrid[i] = new byte[frameCount];
                System.arraycopy(b, pos, teamGrid[i], 0, frameCount);
                pos += frameCount;
            }
        } else if (ofs >= 2 && ofs <= 7) {
            byte count = b[pos++];
            byte[] ba = new byte[count];
            System.arraycopy(b, pos, ba, 0, count);
            if (ofs == 2) {
                teamChartAttributes = ba;
            } else if (ofs == 3) {
                playerChartSkills = ba;
            } else if (ofs == 4) {
                matchMinutes = ba;
            } else if (ofs == 5) {
                bracketRoundStarts = ba;
            } else if (ofs == 6) {
                pauseMenuScreens = ba;
            } else if (ofs == 7) {
                alternateMenuOptions = ba;
            }
        } else if (ofs == 8) {
            byte i;
            byte count = b[pos++];
            GameCanvas.pathLengths = new short[count];
            for (i = 0; i < count; i = (byte)(i + 1)) {
                GameCanvas.pathLengths[i] = GameCanvas.readShort(b, pos);
                pos += 2;
            }
        }
    }

    /**
     * Little-endian and signed: the bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF gives -1.
     */
    private static short readLittleShort(DataInputStream dis) throws Exception {
        short s = 0;
        int b = dis.readByte() & 255;
        s = (short)(b + ((dis.readByte() & 255) << 8));
        return s;
    }

    /**
     * Little-endian and unsigned: the bytes 0xFF 0xFF give 65535.
     */
    private static int readLittleUnsignedShort(DataInputStream dis) throws Exception {
        int s = 0;
        int b = dis.readByte() & 255;
        s = b | (dis.readByte() & 255) << 8;
        return s;
    }
    public static long lastTime = 0L;
    public static int frameStep = 1;
    private static boolean resourcesFreed;
    public static short[] cachedTable;
    public static String[] texts;
    public static short[] valueTable;
    private static Image backgroundImage;
    private static short[] introData;
    private static short[] extraTable;
    public static boolean lineupHintVisible;
    private static int returnScreen;
    private static int matchLengthIndex;
    private static int activeSlot;
    public static int swapSource;
    public static int listTop;
    public static boolean tacticsDetail;
    private static StringBuffer textBuffer;
    public static byte[] teamFlags;
    private static int resultsRepaint;
    private static boolean knockoutStage;
    private static int listRepaint;
    private static boolean quickStart;
    private static int quitTarget;
    public static int formation;
    public static int formationStyle;
    private static int customAttack;
    private static int customDefence;
    public static Image overlayImage;
    public static int colorText;
    public static int colorTitle;
    public static int colorFrame;
    public static int colorShadow;
    public static int colorSelected;
    public static int colorDisabled;
    public static int colorPitch;
    public static int colorLines;
    public static int colorPanel;
    public static int colorPanelDark;
    public static int colorHighlight;
    public static int colorMarker;
    public static int colorScore;
    public static int colorTimer;
    public static int colorBackground;
    public static int homeColor;
    public static int awayColor;
    public static int homeShade;
    public static int awayShade;
    public static int formationCount;
    public static boolean homeControlled;

    /**
     * Reads input for the screen in screenId and moves between screens through setScreen. Most
     * branches return right after a screen change.
     */
    private static void handleMenuKeys() {
        switch (screenId) {
            case 15:
                if (isKeyPressed(8448)) {
                    // Picking the first option turns sound on.
                    audioReady = selectedItem == 0;
                    setScreen(101);
                    return;
                }
                break;
            case 101:
                // Set on every main-menu frame, so screen 102 returns here unless the settings
                // screen overwrites it with 120.
                returnScreen = 101;
                if (isKeyPressed(16)) {
                    // The list shows six rows starting at menuTop, and moving below the last
                    // visible row scrolls the window. Stepping down from the last entry wraps the
                    // window back to 0. menuTop stays between 0 and menuSize - 6, so menuSize must
                    // be at least 6.
                    if (selectedItem == menuTop + 6 - 1) {
                        if (menuTop == menuSize - 6) {
                            menuTop = 0;
                        } else {
                            menuTop++;
                        }
                    }
                    selectedItem = wrapAround(++selectedItem, menuSize);
                    return;
                }
                if (isKeyPressed(1)) {
                    // Stepping up from the first entry moves the window to the end, matching the
                    // selection wrap below.
                    if (selectedItem == menuTop) {
                        if (menuTop == 0) {
                            menuTop = menuSize - 6;
                        } else {
                            menuTop--;
                        }
                    }
                    selectedItem = wrapAround(--selectedItem, menuSize);
                    return;
                }
                if (isKeyPressed(8448)) {
                    mainMenuChoice = selectedItem;
                    quickStart = false;
                    homeControlled = true;
                    if (selectedItem == 0) {
                        setScreen(103);
                        competitionMode = 0;
                        return;
                    }
                    if (selectedItem == 1) {
                        competitionGroup = 0;
                        setScreen(129);
                        return;
                    }
                    if (selectedItem == 2) {
                        round = 0;
                        competitionMode = 2;
                        extraTimeEnabled = false;
                        penaltiesEnabled = false;
                        competitionGroup = 1;
                        setScreen(129);
                        return;
                    }
                    if (selectedItem == 3) {
                        confirmed = true;
                        competitionMode = 0;
                        // Duration is in milliseconds: 5 minutes gives 5 * 60 * 1000 = 300000. The
                        // demo always uses the first entry.
                        timeLeftMs = matchMinutes[0] * 60 * 1000;
                        extraTimeEnabled = true;
                        penaltiesEnabled = true;
                        setScreen(103);
                        return;
                    }
                    if (selectedItem == 4) {
                        setScreen(131);
                        return;
                    }
                    // The last four entries are addressed from the end, so they stay last whatever
                    // menuSize is. The fixed indices 0 to 4 are tested first, so these entries
                    // only match when menuSize is greater than 8.
                    if (selectedItem == menuSize - 3) {
                        setScreen(120);
                        return;
                    }
                    if (selectedItem == menuSize - 4) {
                        // Requests a collection and pauses 200 ms before screen 132. Any
                        // exception, including an interrupt, is ignored.
                        try {
                            System.gc();
                            Thread.sleep(200L);
                        } catch (Exception ignored) {}
                        setScreen(132);
                        // Only the first visit saves state and drops introData. resourcesFreed
                        // stays set afterwards, so later visits skip both steps.
                        if (!resourcesFreed) {
                            resourcesFreed = true;
                            saveGame(true);
                            introData = null;
                            return;
                        }
                        break;
                    }
                    if (selectedItem == menuSize - 2) {
                        setScreen(119);
                        return;
                    }
                    if (selectedItem == menuSize - 1) {
                        quitTarget = 1;
                        setScreen(124);
                        return;
                    }
                }
                break;
            case 102:
                // 12544 combines 8192, 4096 and 256. The random settings are therefore resolved
                // and state saved before any of the three branches below runs.
                if (isKeyPressed(12544)) {
                    saveGame(true);
                    if (drawRule == 2) {
                        // Value 2 marks a random choice for drawRule, timeOfDay and stadiumIndex,
                        // and 3 does so for weather. Each is replaced by a concrete value here.
                        drawRule = randomInRange(0, 1);
                    }
                    if (timeOfDay == 2) {
                        timeOfDay = randomInRange(0, 1);
                    }
                    if (weather == 3) {
                        int roll;
                        // one in ten gives 1, multiples of five give 2, the rest 0
                        weather = (roll = randomInRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                        // This must run before the pitch roll below. When random weather comes out
                        // non-zero, a random pitch is fixed at 1 instead of being rolled.
                        if (weather != 0 && stadiumIndex == 2) {
                            stadiumIndex = 1;
                        }
                    }
                    if (stadiumIndex == 2) {
                        stadiumIndex = randomInRange(0, 1);
                    }
                    // kitChoice packs both kits: /2 gives the home kit and %2 the away kit. For
                    // example, 2 means home kit 1 and away kit 0.
                    loadTeam(0, cursorPos[0], kitChoice / 2);
                    loadTeam(1, cursorPos[1], kitChoice % 2);
                }
                // When returnScreen is 120, only key 256 confirms and 8192 alone is ignored. Key
                // 4096 then returns to screen 120.
                if (!isKeyPressed(256) && (returnScreen == 120 || !isKeyPressed(8192))) {
                    if (isKeyPressed(4096)) {
                        if (returnScreen == 120) {
                            setScreen(returnScreen);
                            return;
                        }
                        setScreen(competitionMode == 0 ? 104 : returnScreen);
                        return;
                    }
                    break;
                }
                if (returnScreen == 120) {
                    setScreen(returnScreen);
                    return;
                }
                if (competitionMode == 0) {
                    setScreen(107);
                } else {
                    setScreen(103);
                }
                // Same conversion for the chosen duration, done on every confirm from this screen.
                timeLeftMs = matchMinutes[matchLengthIndex] * 60 * 1000;
                if (competitionMode == 0) {
                    // In a single match, extra time and penalties are both on only when drawRule
                    // resolved to 0.
                    penaltiesEnabled = extraTimeEnabled = drawRule == 0;
                    return;
                }
                break;
            case 103:
                if (competitionMode == 1 || competitionMode == 2) {
                    if (isKeyPressed(2048) && competitionType != 0) {
                        moveDone = !moveDone;
                        listRepaint = 136;
                        if (moveDone) {
                            selectLocked = false;
                            lastMove = -1;
                            selectedItem = 0;
                            pageStart = 0;
                            currentRow = 0;
                        }
                    }
                    if (isKeyPressed(8192) || isKeyPressed(256) && competitionType == 0) {
                        if (competitionType == 0) {
                            initSlots(false, 32);
                            setScreen(competitionType > 3 ? 122 : 111);
                            return;
                        }
                        // Once every slot has been drawn, the player's slot becomes the home side.
                        if (emptyCount == competitionSize) {
                            cursorPos[0] = playerTeam;
                            setScreen(competitionType > 3 ? 122 : 111);
                        } else {
                            if (emptyCount == 0 && moveDone && !selectLocked) {
                                playerTeam = randomInRange(0, competitionSize - 1);
                                indexMap[playerTeam] = (byte) lastMove;
                                emptyCount++;
                            }
                            initSlots(true, competitionSize);
                            lastMove = -1;
                            if (!moveDone) {
                                moveDone = true;
                            }
                        }
                    }
                }
                if (isKeyPressed(256)) {
                    dirty = true;
                    if (competitionMode != 1 && competitionMode != 2) {
                        // highlightCoords holds a row and a column for each side: entries 0 and 1
                        // for side 0, entries 2 and 3 for side 1.
                        highlightCoords[activeSlot * 2] = cursorRow;
                        highlightCoords[activeSlot * 2 + 1] = cursorCol;
                        cursorPos[activeSlot] = teamGrid[cursorRow][cursorCol];
                        if (activeSlot == 0) {
                            activeSlot++;
                            // The second side starts on row 0 and is filled in at once, so
                            // cursorPos[1] and its kit are set before it is confirmed. Column 1
                            // is used when the first side took team 0.
                            cursorCol = cursorPos[0] == 0 ? 1 : 0;
                            cursorRow = 0;
                            highlightCoords[2] = cursorRow;
                            highlightCoords[3] = cursorCol;
                            cursorPos[1] = teamGrid[cursorRow][cursorCol];
                            loadTeam(activeSlot, cursorPos[1], 0);
                            return;
                        }
                        kitChoice = 0;
                        // both sides wear the same colours: switch the second to its other kit
                        if (sortKeys[0] == sortKeys[1]) {
                            kitChoice = 1;
                            loadTeam(1, cursorPos[1], 1);
                        }
                        setScreen(104);
                        return;
                    }
                    // A slot index is row times row length plus column. In a cup each row holds 4,
                    // so row 2, column 1 is slot 9. Otherwise a row holds half the teams, so with
                    // 32 teams row 1, column 3 is slot 19.
                    int rowLength = competitionType <= 3 ? 4 : competitionSize >> 1;
                    if (moveDone) {
                        if (lastMove == -1) {
                            lastMove = selectedItem * rowLength + currentRow;
                            selectLocked = true;
                        } else {
                            swapSlots((byte) lastMove, (byte) (selectedItem * rowLength + currentRow));
                        }
                    } else {
                        moveDone = true;
                        lastMove = teamGrid[cursorRow][cursorCol];
                        selectedItem = 0;
                        selectLocked = false;
                    }
                    loadLongNames();
                    return;
                }
                if (isKeyPressed(4096)) {
                    moveDone = false;
                    dirty = true;
                    // Stepping back reopens the previous side at its saved cell.
                    if (activeSlot > 0) {
                        activeSlot--;
                        cursorRow = highlightCoords[activeSlot * 2];
                        cursorCol = highlightCoords[activeSlot * 2 + 1];
                        loadTeam(activeSlot, teamGrid[cursorRow][cursorCol], 0);
                        return;
                    }
                    // Back from the first side leads to the main menu for a single match and to
                    // screen 102 for a competition.
                    setScreen(competitionMode == 0 ? 101 : 102);
                    return;
                }
                if (isKeyPressed(85)) {
                    if (moveDone) {
                        if (competitionType <= 3) {
                            selectedItem = adjustCursor(64, 4, selectedItem, competitionSize >> 2, false);
                            pageStart = selectedItem * 4;
                            currentRow = adjustCursor(1, 16, currentRow, 4, true);
                            return;
                        }
                        selectedItem = adjustCursor(64, 4, selectedItem, 2, true);
                        if (isKeyPressed(68)) {
                            pageStart = selectedItem * (competitionSize >> 1) + pageStart % (competitionSize >> 1);
                        }
                        if (isKeyPressed(1) && pageStart == currentRow + selectedItem * (competitionSize >> 1)) {
                            pageStart--;
                            if (pageStart < selectedItem * (competitionSize >> 1)) {
                                pageStart = (selectedItem + 1) * (competitionSize >> 1) - 1;
                            }
                        } else if (isKeyPressed(16) && (pageStart == currentRow + selectedItem * (competitionSize >> 1) - 3 || pageStart == currentRow + selectedItem * (competitionSize >> 1) + 13)) {
                            pageStart++;
                            if (pageStart > (selectedItem + 1) * (competitionSize >> 1) - 1) {
                                pageStart = selectedItem * (competitionSize >> 1);
                            }
                        }
                        currentRow = adjustCursor(1, 16, currentRow, competitionSize >> 1, true);
                        return;
                    }
                    if (activeSlot < 2) {
                        dirty = true;
                        if (isKeyPressed(4)) {
                            // Horizontal moves wrap between listStart and listLength. They
                            // drop to row 0 when the new cell is empty (-1) or hidden, so row 0 of
                            // every column in that range must hold a visible team.
                            if (++cursorCol > listLength) {
                                cursorCol = listStart;
                            }
                            if (teamGrid[cursorRow][cursorCol] == -1 || isLocked(teamGrid[cursorRow][cursorCol])) {
                                cursorRow = 0;
                            }
                        } else if (isKeyPressed(64)) {
                            if (--cursorCol < listStart) {
                                cursorCol = listLength;
                            }
                            if (teamGrid[cursorRow][cursorCol] == -1 || isLocked(teamGrid[cursorRow][cursorCol])) {
                                cursorRow = 0;
                            }
                        } else if (isKeyPressed(1)) {
                            if (cursorRow > 0) {
                                cursorRow--;
                            }
                        } else if (isKeyPressed(16) && cursorRow < 3 && teamGrid[cursorRow + 1][cursorCol] != -1 && !isLocked(teamGrid[cursorRow + 1][cursorCol])) {
                            cursorRow++;
                        }
                        loadTeam(activeSlot, teamGrid[cursorRow][cursorCol], 0);
                        cursorPos[activeSlot] = teamGrid[cursorRow][cursorCol];
                        return;
                    }
                }
                break;
            case 104:
                if (isKeyPressed(8448)) {
                    homeColor = 4474111;
                    homeShade = clampColor(homeColor);
                    awayColor = 16776960;
                    awayShade = clampColor(awayColor);
                    if (!confirmed && !quickStart) {
                        if (competitionMode == 0) {
                            setScreen(102);
                        } else {
                            setScreen(107);
                        }
                    } else {
                        matchType = 0;
                        randomInRange(0, 1);
                        setMode(6);
                    }
                    // Both orders restart as 0 to 15 twice over, so index 17 gets 1. Every marker
                    // is reset to -1 and both formations to 3.
                    for (int index = 0; index < 32; index++) {
                        lineup[index] = squadSlots[index] = (byte) (index & 0xf);
                    }
                    for (int index = 0; index < markerSlots.length; index++) {
                        markerSlots[index] = -1;
                    }
                    substitutionLimit[0] = substitutionsLeft[0] = 3;
                    substitutionLimit[1] = substitutionsLeft[1] = 3;
                    return;
                }
                if (isKeyPressed(4096)) {
                    if (competitionMode == 0) {
                        setScreen(quickStart ? 101 : 103);
                        return;
                    }
                    if (competitionMode != 1 && competitionMode != 2) {
                        break;
                    }
                    setScreen(116);
                    return;
                }
                if (isKeyPressed(68)) {
                    int next;
                    if (isKeyPressed(64)) {
                        // wrapAround keeps kitChoice within 0 to 3, the four home and away kit
                        // combinations.
                        next = kitChoice - 1;
                        kitChoice = next;
                    } else {
                        next = kitChoice + 1;
                        kitChoice = next;
                    }
                    kitChoice = wrapAround(next, 4);
                    // In competitions cursorPos holds slots, so the team id comes from
                    // indexMap. In a single match it already is the team id.
                    loadTeam(0, competitionMode == 0 ? cursorPos[0] : indexMap[cursorPos[0]], kitChoice / 2);
                    loadTeam(1, competitionMode == 0 ? cursorPos[1] : indexMap[cursorPos[1]], kitChoice % 2);
                    return;
                }
                break;
            case 105:
                if (isKeyPressed(4096)) {
                    setScreen(guestMode ? 3 : 107);
                    swapSource = -1;
                    listTop = 0;
                }
                // While the hint is visible, any key other than 256 only dismisses it and resets
                // the selection.
                if (anyKeyPressed() && !isKeyPressed(256) && lineupHintVisible && !guestMode) {
                    lineupHintVisible = false;
                    selectedItem = 0;
                } else if (!isKeyPressed(16) && !isKeyDown(16)) {
                    if (isKeyPressed(1) || isKeyDown(1)) {
                        // Sixteen players with eleven visible rows: listTop runs from 0 to 5 and
                        // wraps along with the selection.
                        if (selectedItem == listTop) {
                            if (listTop == 0) {
                                listTop = 5;
                            } else {
                                listTop--;
                            }
                        }
                        selectedItem = wrapAround(--selectedItem, 16);
                        dirty = true;
                        listRepaint = 176;
                    }
                } else {
                    if (selectedItem == listTop + 11 - 1) {
                        if (listTop == 5) {
                            listTop = 0;
                        } else {
                            listTop++;
                        }
                    }
                    selectedItem = wrapAround(++selectedItem, 16);
                    dirty = true;
                    listRepaint = 176;
                }
                if (isKeyPressed(8192) && !guestMode || isKeyPressed(256)) {
                    // The first fire marks a player. A second fire on another player swaps the
                    // two, and on the same player it clears the mark.
                    if (isKeyPressed(256) && (!lineupHintVisible || guestMode)) {
                        if (swapSource == -1) {
                            swapSource = selectedItem;
                        } else if (swapSource != selectedItem) {
                            moveToSlot(0, swapSource, selectedItem);
                            swapSource = -1;
                        } else if (swapSource == selectedItem) {
                            swapSource = -1;
                            dirty = true;
                        }
                        dirty = true;
                    } else {
                        matchType = 0;
                        swapSource = -1;
                        listTop = 0;
                        // Before each first leg from round 3 on in type 3, columns 5 and 6 of
                        // every team record are cleared, one group of four at a time.
                        if (competitionType == 3 && round >= 3 && !secondLeg) {
                            for (int group = 0; group < competitionSize / 4; group++) {
                                for (int member = 0; member < 4; member++) {
                                    standings[group * 4 + member][5] = 0;
                                    standings[group * 4 + member][6] = 0;
                                }
                            }
                        }
                        setMode(6);
                    }
                }
                if (isKeyPressed(512) && swapSource > 0) {
                    swapSource = -1;
                    dirty = true;
                    return;
                }
                break;
            case 106:
                if (isKeyPressed(8448)) {
                    statsView = false;
                    statsPage = 0;
                    if (competitionMode == 0) {
                        setScreen(101);
                        // per team: wins, draws, losses
                        if (GameState.homeTeam.score > GameState.awayTeam.score && resultCounts[3 * cursorPos[0]] < 255) {
                            resultCounts[3 * cursorPos[0]]++;
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score && resultCounts[3 * cursorPos[0] + 1] < 255) {
                            resultCounts[3 * cursorPos[0] + 1]++;
                        } else if (resultCounts[3 * cursorPos[0] + 2] < 255) {
                            resultCounts[3 * cursorPos[0] + 2]++;
                        }
                    } else {
                        if (GameState.homeTeam.score > GameState.awayTeam.score) {
                            matchResult = 3;
                        } else if (GameState.homeTeam.score == GameState.awayTeam.score) {
                            matchResult = 2;
                        } else {
                            matchResult = 1;
                        }
                        // Allocated once and kept between matches, so the average carries over
                        // from round to round.
                        if (teamForm == null) {
                            teamForm = new byte[10];
                        }
                        // Each entry is a running average of random -100, 0 or 100 steps over the
                        // rounds played, and round 0 seeds it. With round 2, old value 50 and step
                        // -1, the new value is (-100 + 100) / 3 = 0. Values stay within -100 to
                        // 100, which fits a byte.
                        for (int index = 0; index < 10; index++) {
                            if (round == 0) {
                                teamForm[index] = (byte) (randomInRange(-1, 1) * 100);
                            } else {
                                byte change = (byte) randomInRange(-1, 1);
                                teamForm[index] = (byte) ((change * 100 + teamForm[index] * round) / (round + 1));
                            }
                        }
                        // matchResult is 3 for a home win, 2 for a draw and 1 for a loss. So 3 -
                        // matchResult gives the same win, draw, loss order as the single-match
                        // counts: a draw for slot 4 lands at index 13.
                        if (resultCounts[3 * indexMap[cursorPos[0]] + 3 - matchResult] < 255) {
                            resultCounts[3 * indexMap[cursorPos[0]] + 3 - matchResult]++;
                        }
                        if (competitionMode == 1) {
                            playCupRound();
                            // For competition type 3 the first three rounds are played as first
                            // legs in the order 0, 1, 2, then as second legs in reverse, 2, 1, 0,
                            // before the jump to round 3. Rounds 3 to 5 each take a first and a
                            // second leg, and round 6 is a single match.
                            if (competitionType == 3) {
                                if (round == 0 && secondLeg) {
                                    round += 3;
                                    secondLeg = false;
                                } else if (round != 2 && (round >= 2 || round < 0 || !secondLeg)) {
                                    if (round > 2 && round < 6 && !secondLeg) {
                                        secondLeg = true;
                                    } else {
                                        round++;
                                        secondLeg = false;
                                    }
                                } else {
                                    if (secondLeg) {
                                        round--;
                                    }
                                    secondLeg = true;
                                }
                            } else {
                                round++;
                            }
                            // Round 3 is skipped entirely when groupFormat is 1, so the knockout
                            // starts at round 4.
                            if (round == 3 && groupFormat == 1) {
                                round++;
                            }
                        } else {
                            round++;
                            playLeagueRound();
                        }
                    }
                    if (competitionMode == 1) {
                        setScreen(115);
                    } else if (competitionMode == 2) {
                        showExtraPage = true;
                        setScreen(122);
                    } else {
                        setScreen(101);
                    }
                    saveGame(true);
                }
                if (isKeyPressed(2048) && !confirmed) {
                    statsView = !statsView;
                }
                if (statsView) {
                    statsPage = adjustCursor(64, 4, statsPage, 2, true);
                }
                if (isKeyPressed(68) && statsView || isKeyPressed(2048) && !confirmed) {
                    resultsRepaint = 148;
                    return;
                }
                break;
            case 107:
                if (isKeyPressed(2048)) {
                    tacticsDetail = !tacticsDetail;
                }
                if (isKeyPressed(12544)) {
                    if (tacticPreset == 2) {
                        GameState.homeTeam.attackShift = customAttack;
                        GameState.homeTeam.defenceShift = customDefence;
                    } else {
                        // Precedence makes this (5 - tacticDefence) << 1. Defence 7 gives -4, and
                        // attack 3 gives (3 - 5) << 1 = -4, so both shifts range from -10 to 10.
                        // Preset 2 uses the custom values instead.
                        GameState.homeTeam.attackShift = 5 - tacticDefence << 1;
                        GameState.homeTeam.defenceShift = tacticAttack - 5 << 1;
                    }
                    if (isKeyPressed(8448) && !guestMode) {
                        setScreen(guestMode ? 3 : 105);
                        if (!guestMode) {
                            lineupHintVisible = true;
                        }
                    } else if (isKeyPressed(4096)) {
                        setScreen(guestMode ? 3 : competitionMode == 0 ? 102 : 104);
                    }
                }
                if (selectedItem == 0 && isKeyPressed(68)) {
                    int next;
                    if (isKeyPressed(4)) {
                        next = formation + 1;
                        formation = next;
                    } else {
                        next = formation - 1;
                        formation = next;
                    }
                    formation = wrapAround(next, formationCount);
                    GameState.homeTeam.setFormation(formation);
                    dirty = true;
                }
                if (selectedItem == 1) {
                    tacticPreset = adjustCursor(64, 4, tacticPreset, 5, false);
                    // Preset 0 gives attack 10 and defence 0, and preset 4 the reverse. Every
                    // preset keeps attack plus defence at 10.
                    if (tacticPreset == 4) {
                        tacticAttack = 0;
                        tacticDefence = 10;
                    } else if (tacticPreset == 3) {
                        tacticAttack = 3;
                        tacticDefence = 7;
                    } else if (tacticPreset == 2) {
                        tacticDefence = 5;
                        tacticAttack = 5;
                    } else if (tacticPreset == 1) {
                        tacticAttack = 7;
                        tacticDefence = 3;
                    } else if (tacticPreset == 0) {
                        tacticAttack = 10;
                        tacticDefence = 0;
                    }
                }
                // Moving either slider sets the other to its complement, so the sum stays at 10.
                if (selectedItem == 2) {
                    if (isKeyPressed(4) && tacticDefence < 10) {
                        tacticDefence++;
                    } else if (isKeyPressed(64) && tacticDefence > 0) {
                        tacticDefence--;
                    }
                    tacticAttack = 10 - tacticDefence;
                } else if (selectedItem == 3) {
                    if (isKeyPressed(4) && tacticAttack < 10) {
                        tacticAttack++;
                    } else if (isKeyPressed(64) && tacticAttack > 0) {
                        tacticAttack--;
                    }
                    tacticDefence = 10 - tacticAttack;
                }
                selectedItem = adjustCursor(1, 16, selectedItem, 2, true);
                return;
            case 110:
                selectedItem = adjustCursor(1, 16, selectedItem, 2, true);
                if (isKeyPressed(4096)) {
                    setScreen(129);
                    return;
                }
                if (isKeyPressed(8448)) {
                    if (selectedItem == 0) {
                        if (competitionType <= 3) {
                            // Type 2 cups have 16 teams; the other cup types have 32.
                            competitionSize = competitionType == 2 ? 16 : 32;
                            resetCup();
                            knockoutStage = false;
                            secondLeg = false;
                            setScreen(102);
                        } else {
                            fieldReady = true;
                            leaguePhase = 3;
                            // groupFormat 0 gives 32 teams and 1 gives 16.
                            competitionSize = 32 - groupFormat * 16;
                            allocLeagueTables();
                            buildPairTable();
                            clearCounts();
                            clearSlots();
                            setScreen(123);
                        }
                        returnScreen = 110;
                        clearScores();
                        return;
                    }
                    // A cup that reached round 8 has round set to -1 and cannot be continued.
                    if (canContinue && round >= 0) {
                        setScreen(114);
                        loadTeam(0, indexMap[playerTeam], 0);
                        return;
                    }
                }
                break;
            case 111:
                // The first three rounds are a round robin inside each block of four slots. Slot 5
                // meets 4 in round 0, 7 in round 1 and 6 in round 2, so every team plays the other
                // three once.
                if (round == 0) {
                    opponentTeam = playerTeam + (playerTeam % 2 == 0 ? 1 : -1);
                } else if (round == 1) {
                    if (playerTeam % 4 / 2 == 0) {
                        opponentTeam = (byte) (playerTeam + 2);
                    } else {
                        opponentTeam = (byte) (playerTeam - 2);
                    }
                } else if (round == 2) {
                    opponentTeam = (byte) ((playerTeam >> 2) * 4 + 3 - playerTeam % 4);
                } else if (round < 7) {
                    if (eliminated && (competitionType != 3 || competitionType == 3 && !secondLeg)) {
                        setScreen(112);
                        return;
                    }
                    int index;
                    // Finds the player's position in this round's pairing list. The opponent is
                    // the other member of the pair: the next entry for an even position, the
                    // previous one for an odd position.
                    for (index = 0; index < pathLengths[7 - round] && cupBracket[bracketRoundStarts[round - 3] + index] != playerTeam; index++) {}
                    opponentTeam = cupBracket[bracketRoundStarts[round - 3] + index + (index % 2 == 0 ? 1 : -1)];
                } else if (round == 8) {
                    if (matchResult == 1) {
                        setScreen(112);
                        return;
                    }
                    round = -1;
                    setScreen(113);
                    recordTrophy();
                    saveGame(true);
                    storeLockState(true);
                    return;
                }
                cursorPos[1] = opponentTeam;
                loadTeam(1, indexMap[cursorPos[1]], 0);
                setScreen(114);
                return;
            case 112:
                if (isKeyPressed(8448)) {
                    setScreen(101);
                    return;
                }
                break;
            case 113:
                if (isKeyPressed(8448)) {
                    // When an extra page is pending, the first confirm only shows it. The next
                    // confirm records the win.
                    if (!extraPageShown && showExtraPage) {
                        extraPageShown = true;
                        return;
                    }
                    int type = competitionType;
                    // Two bytes per competition type: a won flag and the winning team id. Type 2
                    // writes entries 4 and 5, and its record name is "cl_sav2".
                    cupWinners[type * 2] = 1;
                    cupWinners[type * 2 + 1] = indexMap[cursorPos[0]];
                    lastSavedCup = type;
                    cachedTable = null;
                    setScreen(competitionType <= 3 ? 101 : 123);
                    syncRecord(true, new StringBuffer().append("cl_sav").append(competitionType).toString());
                    extraPageShown = false;
                    showExtraPage = false;
                    return;
                }
                break;
            case 114:
            case 126:
                if (isKeyPressed(3840) && (round > 0 || secondLeg)) {
                    // Info pages 0 to 3 cycle only after round 0 or during a second leg.
                    infoPage = ++infoPage % 4;
                    currentRow = 0;
                }
                if (isKeyPressed(8448)) {
                    if (screenId == 114) {
                        if (competitionMode == 1) {
                            // In cups, extra time and penalties apply only from round 3 on. For
                            // type 3 they also need a second leg or round 6.
                            penaltiesEnabled = extraTimeEnabled = round > 2 && (competitionType != 3 || secondLeg || round == 6);
                            // Round 7 follows the last match. Confirming here moves to round 8 and
                            // lets screen 111 decide between the trophy and elimination.
                            if (round == 7) {
                                round++;
                                setScreen(111);
                            } else {
                                setScreen(116);
                                listCupFixtures();
                                knockoutStage = round >= 3;
                            }
                        } else if (round == (competitionSize >> 1) - 1) {
                            round++;
                            setScreen(122);
                        } else {
                            setScreen(116);
                            listLeagueFixtures();
                        }
                        // GameState.otherSide is always the side opposite controlledSide.
                        GameState.controlledSide = homeControlled ? 0 : 1;
                        GameState.otherSide = 1 - GameState.controlledSide;
                    } else {
                        infoPage = 0;
                        setScreen(eliminated ? 112 : 111);
                    }
                } else if (isKeyPressed(4096) && screenId == 114) {
                    setScreen(101);
                }
                if (infoPage > 0) {
                    if (isKeyPressed(1)) {
                        // currentRow is clamped to the range 0 to 6 on the info pages.
                        currentRow = currentRow <= 0 ? 0 : --currentRow;
                    } else if (isKeyPressed(16)) {
                        currentRow = currentRow >= 6 ? 6 : ++currentRow;
                    }
                    if (competitionType > 3) {
                        int previous = selectedItem;
                        selectedItem = adjustCursor(64, 4, selectedItem, 2, true);
                        if (previous != selectedItem) {
                            buildSortedEntries();
                            return;
                        }
                    }
                    break;
                }
                if (competitionMode == 1) {
                    selectedItem = adjustCursor(64, 4, selectedItem, competitionSize >> 2, false);
                    return;
                }
                selectedItem = adjustCursor(64, 4, selectedItem, 2, true);
                currentRow = adjustCursor(1, 16, currentRow, (competitionSize >> 1) - 3, true);
                return;
            case 115:
                if (isKeyPressed(8448)) {
                    selectedItem = 0;
                    // The first knockout round is 3, or 4 when groupFormat is odd. Before its
                    // first leg, screen 126 is shown instead of going straight on.
                    if (round == 3 + groupFormat % 2 && competitionMode == 1 && !secondLeg) {
                        setScreen(126);
                        return;
                    }
                    showExtraPage = true;
                    setScreen(competitionMode == 1 ? 111 : 114);
                    return;
                }
                break;
            case 116:
                if (isKeyPressed(4096)) {
                    setScreen(114);
                    return;
                }
                if (isKeyPressed(8448)) {
                    // Competition matches get random conditions. The pitch follows the weather: 1
                    // with any weather, 0 without.
                    skyIndex = randomInRange(0, 3);
                    timeOfDay = randomInRange(0, 1);
                    int roll;
                    weather = (roll = randomInRange(0, 9)) == 1 ? 1 : roll % 5 == 0 ? 2 : 0;
                    stadiumIndex = weather > 0 ? 1 : 0;
                    setScreen(104);
                    return;
                }
                break;
            case 119:
                if (isKeyPressed(4352)) {
                    setScreen(101);
                    return;
                }
                break;
            case 120:
                {
                    // In matchType 2 and 6 the list starts at option 3, so selection 0 toggles
                    // sound. From pause the list has 2 rows in those modes and 5 in others; from
                    // the main menu it has 7.
                    int extended = matchType != 2 && matchType != 6 ? 0 : 1;
                    int option = selectedItem = adjustCursor(1, 16, selectedItem, guestMode ? extended != 0 ? 2 : 5 : 7, true);
                    if (matchType == 2 || matchType == 6) {
                        option += 3;
                    }
                    if (isKeyPressed(68)) {
                        if (option == 0) {
                            showNames = !showNames;
                        } else if (option == 1) {
                            radarEnabled = !radarEnabled;
                        } else if (option == 2) {
                            vibrationOn = !vibrationOn;
                        } else if (option == 3) {
                            audioReady = !audioReady;
                            if (!audioReady) {
                                try {
                                    stopSound();
                                } catch (Exception ignored) {}
                            } else {
                                try {
                                    playSound(-1);
                                } catch (Exception ignored) {}
                            }
                        }
                    }
                    if (isKeyPressed(8448)) {
                        saveGame(true);
                        if (option < 4) {
                            setScreen(guestMode ? 3 : 101);
                        } else if (option == 4) {
                            setScreen(121);
                        } else if (option == 5) {
                            setScreen(125);
                        } else if (option == 6) {
                            setScreen(102);
                            // returnScreen 120 makes screen 102 come back here on both confirm and
                            // back.
                            returnScreen = 120;
                        }
                    }
                    if (isKeyPressed(4096)) {
                        saveGame(true);
                        if (guestMode) {
                            setScreen(3);
                            return;
                        }
                        setScreen(101);
                        return;
                    }
                    break;
                }
            case 121:
                if (isKeyPressed(4352)) {
                    setScreen(120);
                    return;
                }
                break;
            case 122:
                // Once the round counter reaches half the team count the season is over. The team
                // ids in slots standingsOrder[14] and [17] are exchanged, and likewise those in [15]
                // and [16].
                if (round == competitionSize >> 1) {
                    sortIndices();
                    byte first = indexMap[standingsOrder[14]];
                    byte second = indexMap[standingsOrder[15]];
                    // The player's team id is read before the exchange and its slot is looked up
                    // afterwards. This way playerTeam and cursorPos[0] follow the team rather
                    // than the slot.
                    byte ownTeam = indexMap[playerTeam];
                    indexMap[standingsOrder[14]] = indexMap[standingsOrder[17]];
                    indexMap[standingsOrder[15]] = indexMap[standingsOrder[16]];
                    indexMap[standingsOrder[17]] = first;
                    indexMap[standingsOrder[16]] = second;
                    for (int index = 0; index < competitionSize; index++) {
                        if (ownTeam == indexMap[index]) {
                            cursorPos[0] = index;
                            playerTeam = index;
                            break;
                        }
                    }
                    clearScores();
                    clearCounts();
                    round = 0;
                    leaguePhase = 0;
                    fieldReady = false;
                    // playoffPosition decides the outcome. 0 awards the trophy, 14 or 15 set
                    // leaguePhase to -1, and 16 or 17 set it to 2; any other value leaves it at 0.
                    if (playoffPosition == 0) {
                        leaguePhase = 1;
                        setScreen(113);
                        recordTrophy();
                        // the team unlocked on 113 is kept, as after a cup (screen 111)
                        storeLockState(true);
                        return;
                    }
                    if (playoffPosition == 14 || playoffPosition == 15) {
                        leaguePhase = -1;
                    }
                    if (playoffPosition == 16 || playoffPosition == 17) {
                        leaguePhase = 2;
                    }
                    setScreen(123);
                    return;
                }
                if (round == 0) {
                    listLeagueFixtures();
                    setScreen(114);
                    return;
                }
                sortIndices();
                setScreen(115);
                return;
            case 124:
                if (isKeyPressed(8448)) {
                    if (selectedItem == 0) {
                        // quitTarget 0 resets the game and returns to screen 131 after a matchType
                        // 2 match, otherwise to the main menu. The main menu's last entry sets
                        // quitTarget to 1, which exits.
                        if (quitTarget == 0) {
                            leaveMatch();
                            // markers may be shorter than 32, hence the bound check.
                            for (int index = 0; index < 32; index++) {
                                lineup[index] = (byte) (index & 0xf);
                                if (index < markerSlots.length) {
                                    markerSlots[index] = -1;
                                }
                            }
                            nextScreen = matchType == 2 ? 131 : 101;
                            guestMode = false;
                            cameraLocked = false;
                        } else {
                            stopGame();
                        }
                    } else {
                        setScreen(guestMode ? 3 : 101);
                    }
                }
                selectedItem = adjustCursor(1, 16, selectedItem, 2, true);
                break;
            case 125:
                if (isKeyPressed(4352)) {
                    setScreen(120);
                    return;
                }
                break;
            case 129:
                selectedItem = adjustCursor(1, 16, selectedItem, 3, true);
                if (isKeyPressed(8448)) {
                    round = 0;
                    // Group 0 offers types 0 to 2 as cups, with groupFormat 1 only for type 2.
                    // Group 1 offers types 3 to 5: type 3 is a cup, and 4 and 5 are leagues of 32
                    // teams.
                    if (competitionGroup == 0) {
                        competitionMode = 1;
                        competitionType = selectedItem;
                        groupFormat = competitionType < 2 ? 0 : 1;
                    } else {
                        groupFormat = 0;
                        competitionType = selectedItem + 3;
                        if (selectedItem == 0) {
                            competitionMode = 1;
                        } else {
                            competitionMode = 2;
                            competitionSize = 32;
                            playoffPosition = 0;
                            allocLeagueTables();
                        }
                    }
                    canContinue = false;
                    setScreen(110);
                }
                if (isKeyPressed(4096)) {
                    setScreen(101);
                    return;
                }
                break;
            case 131:
                if (isKeyPressed(8448)) {
                    // Practice always uses teams 0 and 1. practicePlayers is 2 only when
                    // practiceMode is 0.
                    loadTeam(0, 0, 0);
                    loadTeam(1, 1, 0);
                    if (selectedItem == 2) {
                        matchType = 2;
                    } else {
                        matchType = 6;
                        GameState.practiceMode = selectedItem;
                    }
                    randomInRange(0, 1);
                    setMode(6);
                    if (GameState.practiceMode == 0) {
                        GameState.practicePlayers = 2;
                        return;
                    }
                    GameState.practicePlayers = 1;
                    return;
                }
                if (isKeyPressed(4096)) {
                    setScreen(101);
                    return;
                }
                break;
            default:
                break;
        }
    }
    public static int scrollX;
    public static int scrollY;
    private static short[] bigImage;
    private static int bigImageWidth;
    private static int bigImageHeight;
    private static short[] sprBall;
    private static boolean hasShown;
    private static boolean labelInline;
    private static boolean bonusFlag;
    public static int scanState;
    public static int animIndex;
    public static int gridCols;
    public static int tapCount;
    public static int messageBoxTick;
    private static boolean forceRedraw;

    public static void setScreen(int i)
    {
      // Scroll is kept only when leaving or entering screen 3.
      if(screenId != 3 && i != 3)
        resetScroll();
      // This test runs before screenId is replaced, so it checks the screen being left: leaving
      // 103 restores the three cooldown values.
      if(screenId == 103)
      {
        tacticDefence = 5;
        tacticAttack = 5;
        tacticPreset = 2;
      }
      Level.primary.style = 2;
      Level.secondary.style = 6;
      screenId = i;
      firstFrame = true;
      lastMove = 0;
      selectedItem = 0;
      animTick = 0;
      currentRow = 0;
      listTop = 0;
      textX = 176;
      redirectScene = 130;
      animationStep = 0;
      pageStart = 0;
      // screenId already holds the new screen here, so longNames survives only while screen 103 is
      // shown.
      if(screenId != 103)
        longNames = null;
      if(i == 103)
      {
        if(competitionMode != 0)
        {
          emptyCount = 0;
          // Every indexMap entry is cleared to -1, so no cell counts as chosen until it is picked
          // again.
          for(int j = 0; j < indexMap.length; j++)
          {
            indexMap[j] = -1;
            playerTeam = -2;
          }
        }
        moveDone = false;
        cursorRow = 0;
        if(competitionMode == 0)
        {
          cursorCol = 0;
          listLength = 31;
        } else
        if(competitionType == 3 || competitionType == 5)
        {
          cursorCol = 16;
          listLength = 31;
        } else
        if(competitionType == 0)
        {
          cursorCol = 0;
          listLength = 7;
        } else
        if(competitionType == 1 || competitionType == 4)
        {
          cursorCol = 40;
          listLength = 55;
        } else
        if(competitionType == 2)
        {
          cursorCol = 32;
          listLength = 39;
        }
        listStart = cursorCol;
        activeSlot = 0;
        // Both cursors start on the same grid cell, the first cell of the chosen row range.
        cursorPos[0] = cursorPos[1] = teamGrid[cursorRow][cursorCol];
        loadTeam(activeSlot, cursorPos[0], 0);
      } else
      if(screenId == 124 || screenId == 53)
      {
        selectedItem = 1;
      } else
      if(screenId == 106)
      {
        redirectScene = 148;
        int goal;
        // goalLog holds goalCount records of 6 bytes. A record counts only when bytes 0 and 2
        // match and bytes 1 and 5 are below 11. Byte 0 equal to 0 credits the player, any other
        // value the opponent.
        for(goal = 0; goal < goalCount; goal++)
          if(goalLog[goal * 6] == goalLog[goal * 6 + 2] && goalLog[goal * 6 + 1] < 11 && goalLog[goal * 6 + 5] < 11)
            if(goalLog[goal * 6] == 0)
            {
              if(competitionMode != 0)
              {
                playerGoals++;
                squadGoals[goalLog[goal * 6 + 1]]++;
                // A byte 5 of -1 or 0 credits no assist.
                if(goalLog[goal * 6 + 5] != -1 && goalLog[goal * 6 + 5] != 0)
                  squadAssists[goalLog[goal * 6 + 5]]++;
              }
              GameState.homeTeam.players[goalLog[goal * 6 + 1]].goals++;
              if(goalLog[goal * 6 + 5] != -1 && goalLog[goal * 6 + 5] != 0)
                GameState.homeTeam.players[goalLog[goal * 6 + 5]].assists++;
            } else
            {
              if(competitionMode != 0)
                opponentGoals++;
              GameState.awayTeam.players[goalLog[goal * 6 + 1]].goals++;
              if(goalLog[goal * 6 + 5] != -1 && goalLog[goal * 6 + 5] != 0)
                GameState.awayTeam.players[goalLog[goal * 6 + 5]].assists++;
            }

        for(int k = 0; k < 2; k++)
        {
          for(int k2 = 0; k2 < 11; k2++)
          {
            GameState team = k != 0 ? GameState.awayTeam : GameState.homeTeam;
            // matchMinutes[matchLengthIndex] must be at least 2. Below that halfMinutes is 0 and
            // the divisions below throw ArithmeticException.
            int halfMinutes = matchMinutes[matchLengthIndex] / 2;
            // With halfMinutes 2 and shots 12, that term adds 12 / 6 = 2. The +1 before halving
            // rounds goals and assists up, so 1 goal already adds 1.
            team.players[k2].matchRating = 6 + team.players[k2].shots / (3 * halfMinutes) + team.players[k2].passesCompleted / (3 * halfMinutes) + team.players[k2].tacklesWon / (4 * halfMinutes) + team.players[k2].saves / (2 * halfMinutes) + (team.players[k2].goals + 1) / 2 + (team.players[k2].assists + 1) / 2;
            // The player gets +1 when its power is higher and -1 when lower. The opponent gets the
            // opposite, and equal power changes nothing.
            team.players[k2].matchRating += (team == GameState.homeTeam ? 1 : -1) * (GameState.homeTeam.power <= GameState.awayTeam.power ? GameState.homeTeam.power >= GameState.awayTeam.power ? 0 : -1 : 1);
            // The match rating is clamped to 3..10.
            if(team.players[k2].matchRating < 3)
              team.players[k2].matchRating = 3;
            else
            if(team.players[k2].matchRating > 10)
              team.players[k2].matchRating = 10;
            if(competitionMode != 0 && k == 0)
              squadRatings[k2] = (short)((team.players[k2].matchRating * 100 + squadRatings[k2] * round) / (round + 1));
          }

        }

        // This gives 7, 6 or 5 as the player's power is above, equal to or below the opponent's.
        detailValue = 6 + (GameState.homeTeam.power > GameState.awayTeam.power ? 1 : GameState.homeTeam.power < GameState.awayTeam.power ? -1 : 0);
      } else
      if(screenId == 114 || screenId == 126)
      {
        if(screenId == 114 && (round != 7 || competitionType > 3))
          syncRecord(true, (new StringBuffer()).append("cl_sav").append(competitionType).toString());
        buildSortedEntries();
        infoPage = 0;
        if(competitionMode == 1)
        {
          // In mode 1 slots group by 4. Otherwise they group by 16 and currentRow is the position
          // inside the group.
          selectedGroup = playerTeam >> 2;
          selectedItem = selectedGroup;
        } else
        {
          selectedGroup = playerTeam >> 4;
          selectedItem = selectedGroup;
          currentRow = (round == 0 ? playerTeam : playoffPosition) % 16;
        }
      } else
      if(screenId == 101)
      {
        selectedItem = mainMenuChoice;
        confirmed = false;
        showExtraPage = false;
        competitionMode = 0;
        // no aggregate outside a cup (isMatchOver, the shoot-out); Continue loads it again
        secondLeg = false;
        GameState.idleMode = 0;
        GameState.pendingFlag = 1;
      } else
      if(i == 130)
        scanState = 0;
      else
      if(i == 125)
      {
        pixelScratch = new short[11544];
        if(lastSavedCup == 0)
          SpriteSheet.buildColorTable(0, -3, 0, 0, 0, 0, 0, false, false, 0xffffffff, 0xffffffff);
        else
        {
          selectedItem = lastSavedCup;
          loadTeam(0, cupWinners[selectedItem * 2 + 1], 0);
        }
      } else
      if(i == 104 && competitionMode != 0)
      {
        kitChoice = 0;
        // With kitChoice 0, both slots load variant 0.
        loadTeam(0, indexMap[cursorPos[0]], kitChoice / 2);
        loadTeam(1, indexMap[cursorPos[1]], kitChoice % 2);
        // When both slots resolve to the same id, the second is reloaded as variant 1 so the two
        // differ.
        if(sortKeys[0] == sortKeys[1])
        {
          kitChoice = 1;
          loadTeam(1, indexMap[cursorPos[1]], kitChoice);
        }
      } else
      if(i == 102 || i == 120)
        saveGame(false);
      else
      if(i == 110)
      {
        eliminated = false;
        syncRecord(false, (new StringBuffer()).append("cl_sav").append(competitionType).toString());
      } else
      if(i == 107 || i == 105 || i == 109)
      {
        if(bigImage == null)
          try
          {
            // The two buffers exist only for this decode and are released right after it.
            pixelScratch = new short[32016];
            loadBuffer = new byte[500];
            bigImage = decodeSprite(getString(335), 0, 0xffffffff);
            // The sprite's width and height are copied from bufferWidth and bufferHeight
            // immediately after decoding.
            bigImageWidth = bufferWidth;
            bigImageHeight = bufferHeight;
            pixelScratch = null;
            loadBuffer = null;
          }
          catch(Exception exception)
          {
            // the screen is shown without the picture
          }
      } else
      if(i == 113)
      {
        // the lowest set flag picks the message
        for(int i1 = 0; i1 < 32; i1++)
            if((lockedTeams & 1 << i1) != 0)
            {
                selectedPlayer = 44 + i1;
                break;
            }

        showExtraPage = true;
        // A message is flagged for display only when some flag is set.
        if(lockedTeams == 0)
          showExtraPage = false;
        // Every flag moves up one bit and bits past 8 drop out. A flag starting at bit 0 picks
        // message 44, then 45 on the next call, and so on up to 52, and it is gone after nine
        // calls.
        lockedTeams = lockedTeams << 1 & 0x1ff;
      }
    }

    /**
     * This is valid for max > 0 and point >= -max. For example, (-1, 5) gives 4 and (5, 5) gives
     * 0. A max of 0 throws ArithmeticException.
     */
    private static int wrapAround(int point, int max)
    {
      return (point + max) % max;
    }

    private static int adjustCursor(int upKey, int downKey, int cursor,int max, boolean newFirstUpdate)
    {
      if(isKeyPressed(upKey) || isKeyPressed(downKey))
      {
        int newCursor;

          // If both keys are held, the up key wins.
          if(isKeyPressed(upKey))
            newCursor = --cursor;
          else
            newCursor = ++cursor;
        cursor = wrapAround(newCursor, max);
          // On screen 3 a pending forceRedraw triggers one redraw and is consumed, whatever
          // newFirstUpdate says.
          if(screenId == 3 && forceRedraw)
          {
            firstFrame = true;
            forceRedraw = false;
          } else
          if(newFirstUpdate)
            firstFrame = true;
      }
      return cursor;
    }

    private static void drawHeader(String s)
    {
      clipTo(painter, 0, 0, 176, 208);
      if(screenId != 113)
        drawButton(5, 56, 166, 102, 17, 0xd7ebb0, 1);
      clipTo(painter, 5, 62, 166, 96);
      Painter.setColor(0xffffff);
      int i = drawWrappedText(s, screenId == 121 ? 20 : 88, redirectScene, 15, 0, 16 | (screenId == 121 ? 4 : 1), 0, 0xffffffff);
      // The text scrolls up 2 pixels per call. The returned value is taken as lines of 15 pixels,
      // and once the block's bottom passes above y 50 it restarts at y 170.
      redirectScene -= 2;
      if(redirectScene + i * 15 < 50)
        redirectScene = 170;
    }

    private static void drawLineupScreen()
    {

      drawConfirmDialog(43, 31, titles[0], 1, 1, false, true);
      if(flagStrip != null)
        drawIconSpriteOn(painter, competitionMode == 0 ? cursorPos[0] : indexMap[cursorPos[0]], 50, 23);
      else
        drawIconRow(0, 50, 23);

      int y = 57;
      drawButton(-2, 39, 92, 150, 0, 0xd7ebb0, 1);
      drawMarkerPair(10, 110, 77, 0);
      drawText(painter, " C NAME          STA", 1, 46, 2, 0, 1);
      Painter.setColor(0xffffff);

      Painter.drawLine(0, 54, 89, 54);
      Painter.setClip(0, 0, 176, 208);
      Painter.setColor(0xffffff);
      Painter.drawLine(11, 54, 11, 188);
      Painter.drawLine(73, 54, 73, 188);

      // This draws 11 rows of 12 pixels from y 57, starting at the scroll offset listTop.
      for(int row = listTop; row < listTop+11; row++)
      {

        clipTo(painter, 0, 0, 176, 208);
        // From the first row past index 10, the rest of the panel is filled down to its bottom
        // edge.
        if(row > 10)
        {
          Painter.setColor(0xb3d571);
          Painter.setColor(0xb3d571);
          Painter.fillRect(-2, y-3, 92, 150 - y + 3 + 39);
        }
        else if(GameState.homeTeam.players[row].state == 1)
        {
          Painter.setColor(0x737373);
          Painter.fillRect(-2, y-2, 92, 11);
        }
        if(screenId == 105)
        {
          if(row == swapSource)
          {
            Painter.setColor(0xff6200);
            Painter.fillRect(-2, y-2, 92, 11);
          }
          if(row == selectedItem && (!lineupHintVisible || guestMode))
          {
            Painter.setColor(0);
            Painter.fillRect(0, y-3, 90, 12);
            Painter.setColor(0xffa400);
            Painter.fillRect(1, y-2, 89, 11);
          }
        }

        int j = 0x1f & lineup[row];
        drawText(painter, names[0][j], 13, y+1, 2, 0, row == selectedItem && (!lineupHintVisible || guestMode) ? 1 : 0);
        logBuffer.delete(0, logBuffer.length());
        if(row < 11)
        {
          int percent;
          // Tiredness is clamped to 0..99 and halved, so board units show 50..99. For example,
          // tiredness 60 gives 69%. Entries whose lineup value is above 10 show 99%.
          if((percent = 99 - ((lineup[row] > 10 ? 0 : clamp(GameState.homeTeam.players[row].tiredness, 0, 99) >> 1))) < 10)
            logBuffer.append('0');
          logBuffer.append(percent).append("%");
        } else
        {
          logBuffer.append("--%");
        }
        drawText(painter, logBuffer.toString(), 74, y+1, 2, 0, row == selectedItem && (!lineupHintVisible || guestMode) ? 1 : 0);
        clipTo(painter, 2, y-1, 11, 9);
        clipTo(painter, 2, y-1, 8, 8);
        Painter.setColor(0);
        Painter.fillRect(2, y-1, 8, 8);
        // Byte 4 of the 12-byte record picks a vertical offset of 0, 8, 16 or 24 pixels. The 8x8
        // clip shows one cell of the strip.
        if((recordData[0+j*12+4])==0) SpriteSheet.drawPixels(painter, regionSprites, 0, regionWidth, 2, y-1, regionWidth, regionHeight, true);
        else if((recordData[0+j*12+4])==1) SpriteSheet.drawPixels(painter, regionSprites, 0, regionWidth, 2, y-1-8, regionWidth, regionHeight, true);
        else if((recordData[0+j*12+4])==2) SpriteSheet.drawPixels(painter, regionSprites, 0, regionWidth, 2, y-1-2*8, regionWidth, regionHeight, true);
        else SpriteSheet.drawPixels(painter, regionSprites, 0, regionWidth, 2, y-1-3*8, regionWidth, regionHeight, true);
        y += 12;
        if(row == listTop+10)
        {
          clipTo(painter, 0, 0, 176, 208);
          Painter.setColor(0xffffff);
        }
      }
      Painter.setColor(0);
      Painter.fillRect(94, 39, 100, 152);
      Painter.setColor(0xffa400);
      Painter.fillRect(95, 40, 100, 150);
      drawText(painter, descriptions[0], 135, 44, 2, 1, 1);
      setBounds(83,30,101, 70);
      SpriteSheet.drawPixels(painter, bigImage, 0, bigImageWidth, 96, 53, bigImageWidth, bigImageHeight, true);
      SpriteSheet.drawRgbTransformed(painter, bigImage, 0, 96+bigImageWidth/2, 53, bigImageWidth, bigImageHeight, true, DirectGraphics.FLIP_HORIZONTAL);
      drawUnits();
      String s = "";
      int j = 0x1f & lineup[selectedItem];
      // Byte 6 of the record is a bitmask of up to 8 labels.
      for(int j6 = 0; j6 < 8; j6++)
        if((recordData[j*12+6]& 1 << j6) != 0)
          s = (new StringBuffer()).append(s).append("  ").append(getString(128 + j6)).append(getString(386)).toString();

      if(!s.equals(""))
      {
        labelInline = true;
        drawTextBox(s, 93, 179, 100, 12);
        labelInline = false;
      }
      drawHexFrame(byteMark, 135, 129, 23, selectedItem == 0 || selectedItem == 11);

      int recordOffset = 0+ (j * 12);

        if (swapSource!=-1) {
            int swapOffset = 0 + (0x1f & lineup[swapSource]) * 12;
            drawHexShape(135, 129, 5, recordData, swapOffset, 2, 0x00ff00);
        }

      drawHexShape(135, 129, 5, recordData, recordOffset, 1, swapSource!=-1 ? 0xffa400 : 0x00ff00);

      String s4 = getString(396);
      // In Java, 1 << -1 is 1 << 31. For bit 0 this branch tests the sign bit of the byte widened
      // to int.
      for(int bit = 0; bit < 4; bit++)
        if((recordData[0+(j*12+7)] & 7) == 0 && bit == 0)
          s4 = (new StringBuffer()).append(s4).append(getString(123)).toString();
        else
        if((recordData[0+(j*12+7)] & 1 << bit - 1) != 0)
        {
          // a space goes before every entry but the first
          if(s4 != getString(396))
            s4 = (new StringBuffer()).append(s4).append(' ').toString();
          s4 = (new StringBuffer()).append(s4).append(getString(123 + bit)).toString();
        }

      drawText(painter, s4, 99, 167, 2, 0, 0);
      if(selectedItem < 11 && lineup[selectedItem] < 11 && GameState.homeTeam.players[selectedItem].card > 0)
      {
        Painter.setColor(GameState.homeTeam.players[selectedItem].card != 1 ? 0xff0000 : 0xffff00);
        Painter.fillRect(166, 166, 5, 7);
      }
    }

    public static void swapEntries(int side, int index, int i)
    {
      // Records are 12 bytes each with 16 per side, so a side spans 192 bytes.
      int k = side * 192 + index * 12;
      int l = side * 192 + i * 12;
      for(int k2 = 0; k2 < 12; k2++)
      {
        byte savedByte = recordData[k + k2];
        recordData[k + k2] = recordData[l + k2];
        recordData[l + k2] = savedByte;
      }

      String s = names[side][index];
      names[side][index] = names[side][i];
      names[side][i] = s;
      byte indexPos = -1;
      byte otherPos = -1;
      if(mode != 2 || guestMode)
      {
        // Both values are looked up among the side's 16 squadSlots. A value not found leaves its
        // position at -1.
        for(int i3 = 0; i3 < 16; i3++)
        {
          if(squadSlots[side * 16 + i3] == index)
            indexPos = (byte)i3;
          if(squadSlots[side * 16 + i3] == i)
            otherPos = (byte)i3;
        }

        byte savedCard = squadSlots[side * 16 + indexPos];
        squadSlots[side * 16 + indexPos] = squadSlots[side * 16 + otherPos];
        squadSlots[side * 16 + otherPos] = savedCard;
      }
      // Only indexes below 11 have Units. When the other index is 11 or above, the unit's card is
      // cleared and the unit is reset instead of swapped.
      if(index < 11)
      {
        Unit unit = GameState.teams[side].players[index];
        if(i < 11)
        {
          Unit otherUnit = GameState.teams[side].players[i];
          int saved = unit.card;
          unit.card = otherUnit.card;
          otherUnit.card = saved;
          int savedState = unit.state;
          unit.state = otherUnit.state;
          otherUnit.state = savedState;
          saved = unit.power;
          unit.power = otherUnit.power;
          otherUnit.power = saved;
          saved = unit.rank;
          unit.rank = otherUnit.rank;
          otherUnit.rank = saved;
          saved = unit.tiredness;
          unit.tiredness = otherUnit.tiredness;
          otherUnit.tiredness = saved;
          saved = unit.group;
          unit.group = otherUnit.group;
          otherUnit.group = saved;
          otherUnit.slotIndex = gridCols - 1;
          otherUnit.updateLayout(gridCols);
        } else
        {
          unit.card = 0;
          unit.set(gridCols);
        }
        unit.slotIndex = gridCols - 1;
        unit.updateLayout(gridCols);
      }
    }

    public static void moveToSlot(int side, int index, int i)
    {
      if(index == i || index >= 11 && i >= 11)
        return;
      // After this swap, index < i.
      if(index > i)
      {
        int j = index;
        index = i;
        i = j;
      }
      int sideBase = side * 16;
      // A move into positions 11 and up needs a substitution left for the side, a target code below
      // 32 and a unit in state 0.
      if(i >= 11 && (substitutionsLeft[side] == 0 || lineup[sideBase + i] >= 32 || GameState.teams[side].players[index].state != 0))
        return;
      // This rejects any move touching position 0 or 11, except exactly 0 with 11. (0, 5) gives 0
      // % 11 == 0 and 176 % 121 = 55, so it is rejected. (0, 11) gives 242 % 121 = 0, so it
      // passes. (3, 11) gives 33 % 11 == 0 and 308 % 121 = 66, so it is rejected.
      if(index * i % 11 == 0 && ((index + 11) * (i + 11)) % 121 != 0)
        return;
      if(side == 1 || guestMode)
      {
        if(side == 1 || i >= 11)
        {
          byte count = 0;
          // This counts positions 11..15 holding a code below 11 or 32 and above, stopping once it
          // passes 2.
          for(int i2 = 0; i2 < 5; i2++)
          {
            if(lineup[sideBase + 11 + i2] < 11 || lineup[sideBase + 11 + i2] >= 32)
              count++;
            if(count > 2)
              break;
          }
          // With more than 2 such positions, a board entry may not be moved to a position holding
          // a code above 10.
          if(count > 2 && lineup[sideBase + index] < 11 && lineup[sideBase + i] > 10)
            return;
          byte sourceCode;
          // If the source holds a code above 10 from an earlier move, that pair is first put back
          // to its own positions.
          if((sourceCode = lineup[sideBase + index]) > 10 && sourceCode != i)
          {
            lineup[sideBase + index] = lineup[sideBase + sourceCode];
            lineup[sideBase + sourceCode] = sourceCode;
          }
          if(sourceCode != i && lineup[sideBase + i] < 11)
            swapEntries(side, lineup[sideBase + index], lineup[sideBase + i]);
          else
          {
            byte savedCode = lineup[sideBase + index];
            lineup[sideBase + index] = lineup[sideBase + i];
            lineup[sideBase + i] = savedCode;
          }
          lastMoveSlot = side;
        } else
        {
          byte sourceCode = lineup[index];
          byte targetCode = lineup[i];
          swapEntries(0, index, i);
          if(sourceCode >= 11)
          {
            lineup[sourceCode] = (byte)i;
            lineup[i] = sourceCode;
            lineup[index] = targetCode < 11 ? (byte)index : targetCode;
          }
          if(targetCode >= 11)
          {
            lineup[targetCode] = (byte)index;
            lineup[index] = targetCode;
            lineup[i] = sourceCode < 11 ? (byte)i : sourceCode;
          }
          GameState.homeTeam.players[index].recalc();
          GameState.homeTeam.players[i].recalc();
        }
      } else
      {
        swapEntries(side, index, i);
      }
    }

    public static void compactSlots(int side)
    {
      int i = substitutionsLeft[side];
      int k = side * 16;
      // Positions 11..15 holding a board index are appended to dataBuf and markerSlots, each one
      // using up one substitutionsLeft count. They then get code 43 + position, and other codes
      // below 32 reset to 11 + position.
      for(int i2 = 0; i2 < 5; i2++)
        if(lineup[k + 11 + i2] < 11)
        {
          dataBuf[side * 3 + 3 - substitutionsLeft[side]] = lineup[k + 11 + i2];
          markerSlots[side * 6 + 6 - substitutionsLeft[side]] = lineup[k + 11 + i2];
          substitutionsLeft[side]--;
          lineup[k + 11 + i2] = (byte)(43 + i2);
        } else
        if(lineup[k + 11 + i2] < 32)
          lineup[k + 11 + i2] = (byte)(11 + i2);

      // Board positions return to identity. Any that held a code above 10 is recorded in markerSlots
      // from the count taken before the loop above.
      for(int j2 = 0; j2 < 11; j2++)
      {
        if(lineup[k + j2] > 10)
        {
          markerSlots[side * 6 + 3 - i] = lineup[k + j2];
          i--;
        }
        lineup[k + j2] = (byte)j2;
      }
    }

    public static void clipTo(Painter target, int x, int y, int w, int h)
    {
      // Setting the clip and then intersecting with the same rectangle leaves exactly that
      // rectangle.
      Painter.setClip(x, y, w, h);
      Painter.clipRect(x, y, w, h);
    }
    private static byte[] rawBytes;
    private static Image teamIconStrip;
    public static Graphics graphics;
    private static int listOffset;
    public static int posU;
    public static int posV;
    public static byte stateByte;
    public static int frameTimer;
    private static boolean needsRefresh;
    public static int selectedIndex;

    private static void drawFixtures() {
        clipTo(painter, 0, 0, 176, 208);
        drawButton(5, 75, 165, 95, 17, 0xD7EBB0, 1);
        int titleId;
        if (competitionMode == 1) {
            int roundBase;
            if (screenId == 115 && (competitionType != 3 || !secondLeg)) {
                roundBase = 4;
            } else {
                roundBase = 3;
            }
            if (!knockoutStage) {
                titleId = 109;
            } else {
                // With round 5 and roundBase 3 this picks title 112; roundBase is 4 only on
                // screen 115 outside a second leg of phase 3.
                titleId = 110 + round - roundBase;
            }
        } else {
            titleId = 20;
        }
        drawConfirm(37, 55, titleId, 1, 1, false, false);
        rowCount = 0;
        // four bytes per match; -1 marks the end of the list
        while (rowCount < competitionSize >> 1 && roundFixtures[rowCount * 4] != -1) {
            rowCount++;
        }
        rowY = listOffset;
        for (int row = 0; row < rowCount; row++) {
            // With headers on, every pair of matches gets a group label, so rows 0 and 1 show 'A',
            // rows 2 and 3 show 'B', each header adding 28 pixels before its rows.
            if (row % 2 == 0 && !knockoutStage && competitionMode == 1) {
                rowY += 24;
                if (rowY > 77 + glyphHeights[2] && rowY < 157 - glyphHeights[2]) {
                    drawText(painter, getString(108) + " " + (char) (65 + (row >> 1)), 34, rowY + 3, 2, 0, 2);
                }
                rowY += 4;
            }
            rowY += 15;
            // Rows outside the list window still advance rowY so later rows keep their place while
            // scrolling.
            if (rowY > 89 && rowY < 153) {
                int swap = 0;
                // swap is 0 or 1 and picks which team goes on the left; the score bytes 2 and 3
                // swap in the same order so each score stays beside its team.
                if (competitionType == 3) {
                    if (screenId == 115) {
                        swap = secondLeg && round >= 3 || round == 1 && !secondLeg || round == 2 || round == 7 ? 0 : 1;
                    } else {
                        swap = secondLeg && round < 6 ? 1 : 0;
                    }
                }
                // The team at cursorPos[0] blinks: its icon is drawn only while animTick % 10 is
                // below 5.
                if (roundFixtures[row * 4 + swap] != cursorPos[0] || animTick % 10 < 5) {
                    drawFramedIcon(painter, indexMap[roundFixtures[row * 4 + swap]], 34, rowY);
                }
                drawText(painter, itemNames[indexMap[roundFixtures[row * 4 + swap]]], 56, rowY + 3, 2, 0, 2);
                if (roundFixtures[row * 4 + (1 - swap)] != cursorPos[0] || animTick % 10 < 5) {
                    drawFramedIcon(painter, indexMap[roundFixtures[row * 4 + (1 - swap)]], 130, rowY);
                }
                drawText(painter, itemNames[indexMap[roundFixtures[row * 4 + (1 - swap)]]], 107, rowY + 3, 2, 0, 2);
                if (screenId == 115) {
                    drawText(painter, roundFixtures[row * 4 + 2 + swap] + getString(391) + roundFixtures[row * 4 + 3 - swap],
                            89, rowY + 3, 2, 1, 2);
                } else {
                    drawText(painter, getString(392), 88, rowY + 3, 2, 1, 2);
                }
            }
        }
        // The list scrolls up one pixel per call and restarts at 122 once its estimated end passes
        // above 82.
        listOffset--;
        // Rows count 27 pixels with group headers and 18 without; 8 rows with headers reset once
        // listOffset drops below 82 - 216 = -134.
        if (listOffset + rowCount * (!knockoutStage && competitionMode == 1 ? 3 : 2) * 18 / 2 < 82) {
            listOffset = 122;
        }
    }

    public static void updateStatusText() {
        // Expects at least one goal in total; entries are six bytes each, and the index stops at
        // 99 so at most 100 entries are read.
        int index = (GameState.homeTeam.score + GameState.awayTeam.score - 1);
        if (index > 99) {
            index = 99;
        }
        // When bytes 0 and 2 differ, byte 2 picks the name source and string 393 is appended;
        // otherwise byte 0 picks it.
        if (goalLog[index * 6] != goalLog[(index * 6) + 2]) {
            if (goalLog[(index * 6) + 2] == 0) {
                hintIndex = 0;
                lastMessage = scorerName(index, hintIndex);
            } else {
                hintIndex = 1;
                lastMessage = names[1][goalLog[1 + (index * 6)]];
            }
            lastMessage += getString(393);
        } else if (goalLog[(index * 6)] == 0) {
            hintIndex = 0;
            lastMessage = scorerName(index, hintIndex);
        } else {
            hintIndex = 1;
            lastMessage = names[1][goalLog[1 + (index * 6)]];
        }
        // Byte 3 of the entry is shown as a number followed by an apostrophe.
        lastMessage += " " + goalLog[3 + (index * 6)] + "'";
    }

    /**
     * The name of goal goalIndex's scorer: looks up the goal's byte 1 among 16 records of 12 bytes
     * starting at offset 8; no match gives an empty name.
     */
    private static String scorerName(int goalIndex, int side) {
        for (int k = 0; k < 16; ++k) {
            if (goalLog[1 + (goalIndex * 6)] == recordData[8 + k * 12 + 0]) {
                return names[side][k] + " ";
            }
        }
        return "";
    }

    private static void drawItem(int x, int y, int kind) {
        clipTo(painter, x, y, 40, 45);
        if (kind == 1) {
            SpriteSheet.drawPixels(painter, frameDataA, 0, frameAWidth, x, y, frameAWidth, frameAHeight, true);
            return;
        }
        SpriteSheet.drawPixels(painter, frameDataB, 0, frameBWidth, x, y, frameBWidth, frameBHeight, true);
    }

    private static void drawBackdrop(boolean skipHeader, boolean showHud) {
        Painter.setClip(0, 0, 176, 208);
        Painter.setClip(0, 0, 176, 208);
        if (!skipHeader && guestMode && !cameraLocked) {
            updateDirtyRegion(cameraX, cameraY);
            drawEntities();
        }
        if (showHud && hudTiles != null) {
            Painter.setClip(0, 0, 176, 208);
            Painter.setClip(0, 0, 176, 208);
            // The HUD strip is repeated every 2 rows down the full height, 104 draws per call.
            for (int y = 0; y < 208; y += 2) {
                SpriteSheet.drawPixels(painter, hudTiles, 0, hudWidth, 0, y, hudWidth, hudHeight, true);
            }
        }
    }

    private static void drawFooter(int index, boolean showLeft, boolean showRight) {
        drawDialogCursor(0, 6);
        drawBackdrop();
        drawLocalizedText(painter, index, 100, 6, 0, 1, 0);
        if (showLeft) {
            if (screenId == 114) {
                drawLocalizedText(painter, 0, 171, 200, 1, 2, 2);
            } else {
                drawLocalizedText(painter, 176, 171, 200, 1, 2, 2);
            }
        }
        if (showRight) {
            if (screenId == 105 && !guestMode) {
                drawLocalizedText(painter, 17, 5, 200, 1, 0, 2);
            } else if (screenId == 120) {
                drawLocalizedText(painter, 12, 5, 200, 1, 0, 2);
            } else {
                drawLocalizedText(painter, 175, 5, 200, 1, 0, 2);
            }
        }
    }

    private static void drawDialogCursor(int x, int y) {
        Level.dialogActor.setAnimation(0, false);
        Level.dialogActor.sprite.drawSprite(painter, x + 50, y, false, false, Level.dialogActor.frameIndex, 0);
    }

    private static void drawTitleBar() {
        clipTo(painter, 0, 0, 176, 208);
        Painter.setColor(0);
        Painter.fillRect(0, 20, 176, 14);
        Painter.setColor((mode == 4) ? 0xFCA604 : 0x172056);
        Painter.fillRect(0, 21, 176, 12);
        clipTo(painter, 0, 21, 176, 12);
        // Marquee: moves left 3 pixels per frame and restarts at 136 once fully past the left
        // edge, setting alertShown after each full pass.
        textWidth = drawText(painter, statusText, textX, 24, 2, 0, 0);
        textX -= 3;
        if (textX + textWidth < 0) {
            textX = 136;
            alertShown = true;
        }
        clipTo(painter, 0, 0, 176, 208);
    }

    private static void drawTextKey(int key, int x, int y, int width, int height) {
        drawTextBox(getString(key), x, y, width, height);
    }

    private static void drawTextBox(String text, int x, int y, int width, int height) {
        Painter.setColor(0);
        Painter.fillRect(x + 1, y, width - 1, height);
        Painter.setColor(0xFFFFFF);
        Painter.fillRect(x + 2, y + 1, width - 3, height - 2);
        // hasStarted and the clip bounds are set only around this one drawText call and are reset
        // right after.
        hasStarted = true;
        clipX = x + 2;
        clipWidth = width - 4;
        textWidth = drawText(painter, text, textX, screenId == 106 ? y + 4 : y + 3, 2, 0, 2);
        hasStarted = false;
        // Screen 105 scrolls 5 pixels per frame and restarts at 176; other screens scroll 3 and
        // restart at 136.
        textX -= screenId != 105 ? 3 : 5;
        if (textX + textWidth < x) {
            textX = screenId == 105 ? 176 : 136;
            alertShown = true;
        }
    }

    // widest line of a '^'-separated text
    private static int maxLineWidth(String s) {
        int a = 0,
                start = 0,
                msize = 0;

        // 94 is the character '^', the line separator; text without it is measured whole.
        if (s.indexOf(94) == -1) {
            return measureText(s, 2);
        }
        for (a = 0; a < s.length(); ++a) {
            if (s.charAt(a) == '^' || a == s.length() - 1) {
                String line = "";
                int end = s.charAt(a) == '^' ? a : a + 1;
                if (start < end) {
                    line = s.substring(start, end);
                }
                int lineWidth = measureText(line, 2);
                if (msize < lineWidth) {
                    msize = lineWidth;
                }
                start = a + 1;
            }
        }
        return msize;
    }

    private static String fitText(String text, int x, int maxWidth) {
        // Wraps only when the widest line would overflow; the width passed on is the space left,
        // e.g. x 50 and limit 173 give 123.
        if (x + maxLineWidth(text) > maxWidth) {
            text = wrapText(text, maxWidth - x, 2);
        }
        return text;
    }

    /**
     * Expects text of at least two characters, since charAt(end) is read with end starting at 1.
     */
    private static String wrapText(String text, int maxWidth, int size) {
        int start = 0;
        int end = 1;
        String result = "";

        // Outside screens 123, 121 and 112, a lone '^' becomes a space (or is dropped when a space
        // already touches it), while "^^" stays as a paragraph break; the first and last
        // characters are never joined.
        if ((screenId != 123 && screenId != 121) && (screenId != 112)) {
            // join single line breaks into spaces
            int i = 0;
            while (i < text.length()) {
                if (i != 0 && i != text.length() - 1 && text.charAt(i - 1) != '^'
                        && text.charAt(i) == '^' && text.charAt(i + 1) != '^') {
                    String separator = "",
                            head = text.substring(0, i),
                            tail = text.substring(i + 1, text.length());

                    if ((text.charAt(i - 1) != ' ')
                        && (text.charAt(i + 1) != ' ')) {
                        separator = " ";
                        // Steps past the inserted space so it is not examined again.
                        i++;
                    }
                    text = head + separator + tail;
                    continue;
                }
                i++;
            }
        }

        do {
            int w = measureText(text.substring(start, end), size);

            // The line grows one character at a time until it reaches maxWidth or hits a '^'.
            if (w >= maxWidth || text.charAt(end) == '^') {
                if (text.charAt(end) != '^') {
                    if (text.charAt(end) == ' ') {
                        end--;
                    }
                    // Backs up to the last space; a line with no space in it is cut where the scan
                    // stops.
                    for (; end >= 0; end--) {
                        if (text.charAt(end) == ' '
                            || text.substring(start, end).indexOf(' ') == -1) {
                            break;
                        }
                    }
                }
                result = result + text.substring(start, end) + '^';
                // Skips the space or '^' the line was broken at; a word cut where no space is keeps
                // its next letter.
                if (text.charAt(end) == ' ' || text.charAt(end) == '^') {
                    end++;
                }
                start = end;
                end = end + 1;
            } else {
                end++;
            }
        } while (end < text.length());
        result = result + text.substring(start, end);

        return result;
    }

    private static int drawTextLines(int textId, int x, int y, int step, int style, int align, int color, int maxLines) {
        return drawWrappedText(getString(textId), x, y, step, style, align, color, maxLines);
    }

    private static int drawWrappedText(String text, int x, int y, int step, int style, int align, int color, int maxLines) {
        int lineNo = 0;
        int width = maxLineWidth(text);
        int left = x;
        // Bit 2 of align right-aligns and bit 1 centres; the resulting left edge decides whether
        // the text must wrap within 173.
        if ((align & 2) != 0) {
            left -= width;
        } else if ((align & 1) != 0) {
            left -= (width >> 1);
        }
        String fitted = fitText(text, left, 173);
        final int length = fitted.length();
        int start = 0,
                next = 0;
        String line = null;
        for (; start < length;) {
            if ((next = fitted.indexOf('^', start)) == -1) {
                next = length;
            }
            // Lines off screen are not drawn but still advance y and count toward the returned
            // total.
            if (y > 0 && y < 208) {
                line = fitted.substring(start, next);
                if (screenId == 119 || screenId == 121 || screenId == 113 || screenId == -1) {
                    // On these screens an empty fifth line is filled with the MIDlet's application
                    // property, read once and cached in appVersion.
                    if (lineNo == 4 && screenId != 121 && line.length() == 0) {
                        if (appVersion == null) {
                            appVersion = GloftRF07.instance.getAppProperty(getString(416));
                        }
                        line += appVersion;
                    } else {
                        line.indexOf(getString(403));
                    }
                    Painter.setColor(0xFFFFFF);
                    // a leading '-' marks a highlighted line
                    if (line.length() != 0 && line.charAt(0) == '-') {
                        Painter.setColor(0xFFFF00);
                        line = line.substring(1, line.length());
                    }
                }

                if (style == 0) {
                    if (screenId == -1) {
                        Painter.setColor(0);
                        clipTo(painter, 0, 0, 176, 208);
                    }
                    // On screens 119, 121, 113 and -1 only lines with y from 60 to 150 are drawn.
                    if ((screenId != 119 && screenId != 121 && screenId != 113 && screenId != -1)
                        || (y >= 60 && y <= 150)) {

                        if (screenId != 119 && screenId != 113) {
                            if (screenId == -1) {
                                drawText(painter, line, x, y, 2, 0, 2);
                            } else {
                                drawText(painter, line, x, y, 2, 0, 0);
                            }
                        } else if (line.indexOf('-') == 0) {
                            drawText(painter, line.substring(1, line.length()), x, y, 2, 1, 1);
                        } else {
                            drawText(painter, line, x, y, 2, 1, 0);
                        }
                    }
                } else {
                    if (maxLines == -1) {
                        if (screenId == 112) {
                            drawText(painter, line, x, y, 0, align, color);
                        } else {
                            drawText(painter, line, x, y, (screenId != 125 && (screenId != 113 || showExtraPage && extraPageShown)) ? 2 : 1, align, color);
                        }
                    } else {
                        // Only the window of maxLines lines from textY is drawn, e.g. textY 100,
                        // step 9 and 3 lines cover y 100 to 118.
                        if (y >= textY && y <= textY + step * (maxLines - 1)) {
                            drawText(painter, line, x, y, 2, align, 2);
                        }
                    }
                }
            }
            y += step;
            lineNo++;
            start = next + 1;
        }
        return lineNo;
    }

    private static void drawLoadingScreen() {
        // A zero counter means nothing is shown.
        if (frameCounter == 0) {
            return;
        }
        clipTo(painter, 0, 0, 176, 208);
        if (firstLoad) {
            fillScreen(0);
            Painter.drawImage(logoImage, 88, (208 - logoImage.getHeight()) / 2 + 20, Graphics.TOP | Graphics.HCENTER);
            drawProgressBar(58, 150, 60, frameCounter + 13, 31);
            return;
        }
        // The full screen is redrawn only on the first call after firstRun is set.
        if (firstRun) {
            fillScreen(0);
            firstRun = false;
        }

        drawButton(30, 100, 116, 24, 8, 0xD7EBB0, 1);
        drawLocalizedText(painter, 195, 88, 103, 2, 1, 0);
        if (frameCounter != 0) {
            drawProgressBar(48, 116, 80, frameCounter, 22);
        }
    }

    private static void drawMatchLoadingScreen() {
        if (frameCounter == 0) {
            return;
        }
        fillScreen(5133);
        drawButton(4, 68, 166, 87, 17, 0xD7EBB0, 1);
        drawConfirmDialog(36, 41, getString(148), 0, 0, false, false);
        // Counter values 0 to 22 use tierOffsets[0], 23 to 45 use tierOffsets[1], and so on.
        int tier = tierOffsets[frameCounter / 23];
        drawWrappedText(wrapText(getString(196 + tier), 140, 2), 88, 74, 9, 1, 1, 0, -1);
        if (matchType == 2) {
            drawLocalizedText(painter, 42, 88, 139, 2, 1, 0);
        } else if (matchType == 6) {
            drawLocalizedText(painter, 40 + GameState.practiceMode, 88, 139, 2, 1, 0);
        } else {
            if (frameCounter < 10) {
                if (titles[0] != null) {
                    drawText(painter, titles[0] + " " + getString(309) + " " + titles[1], 88, 139, 2, 1, 0);
                }
            } else if ((frameCounter - 10) / 3 < 11) {
                drawText(painter, names[0][(frameCounter - 10) / 3], 88, 139, 2, 1, 0);
            }
        }
        drawProgressBar(48, 148, 80, frameCounter, 38);
        if (frameData != null && tier < frameData.length && frameData[tier] != null) {
            for (int k = 0; k < frameData[tier].length; ++k) {
                // Entry bytes: 0 the sprite, 3 the x, two-byte values at 1 and 4, 6 a flip flag, 7
                // the last paint argument; the value at 4 is drawn 4 pixels higher.
                SpriteSheet.sheets[frameData[tier][k][0]].drawSprite(painter, frameData[tier][k][3],
                                                readShort(frameData[tier][k], 4) - 4,
                                                frameData[tier][k][6] == 1, false,
                                                readShort(frameData[tier][k], 1),
                                                frameData[tier][k][7]);
            }
        }
    }

    private static void drawProgressBar(int x, int y, int w, int value, int max) {
        clipTo(painter, 0, 0, 176, 208);
        if (firstLoad) {
            Painter.setColor(0x172056);
            Painter.fillRect(x, y + 2, w, 1 + (firstLoad ? 1 : 0));
            Painter.setColor(0xFF7700);
            if (value > max) {
                value = max;
            }
            // The fill is value * w / max, e.g. 11 of 22 over 80 pixels fills 40.
            Painter.fillRect(x, y + 2, value * w / max, 1 + (firstLoad ? 1 : 0));
            Painter.setColor(0xCCCCCC);
            Painter.drawRect(x - 2, y, w + 3, 4 + (firstLoad ? 1 : 0));
        } else {
            Painter.setColor(0xFFFFFF);
            Painter.fillRect(x, y, w, 4);
            Painter.setColor(0);
            // This outline goes straight to Graphics, so its coordinates are doubled.
            Painter.getGraphics().drawRect(x * 2, y * 2, w * 2 - 1, 7);
            Painter.setColor(0xFF7700);
            if (value > max) {
                value = max;
            }
            Painter.fillRect(x + 1, y + 1, value * w / max - 2, 2);
        }
    }

    private static void drawConfirm(int x, int y, int textId, int font, int color, boolean left, boolean right) {
        drawConfirmDialog(x, y, getString(textId), font, color, left, right);
    }

    private static void drawConfirmDialog(int x, int y, String text, int font, int color, boolean left, boolean right) {
        clipTo(painter, 0, 0, 176, 208);
        drawCursor(x, y, 0xFFA400, 0xFF7100);
        Level.cursorActor.setAnimation(2, true);
        Level.cursorActor.advanceFrame();
        Level.cursorActor.sprite.drawSprite(painter, x + (left ? -5 : 6), y, left, false, Level.cursorActor.frameIndex, 0);
        // left mirrors the cursor and right-aligns the text to the left of x; right pushes the
        // text 20 pixels further out.
        drawText(painter, text, x + (left ? right ? -25 : -5 : right ? 26 : 6), y - (font == 1 ? 3 : 7), font, left ? 2 : 0, color);
    }

    private static void drawIntro(int index) {
        String text = getString(index);
        clipTo(painter, 0, 65, 176, 31);
        // Lines grow 36 pixels per step from opposite edges and span the full 176 width by step 5.
        if (introStep < 23) {
            Painter.setColor(0xFFFFFF);
            Painter.drawLine(0,                (65 + introBob),
                                        introStep * 36, (65 + introBob));
            Painter.drawLine((176 - introStep * 36), (94 - introBob),
                                        176,            (94 - introBob));
        } else {
            Painter.setColor(0xFFFFFF);
            Painter.drawLine((introX), (65 + introBob),
                      176,       (65 + introBob));
        }
        if (introStep > 4) {
            // The sound plays only once, on step 5.
            if (GameState.eventType == 0 && GameState.state >= 3 && GameState.state <= 8 && matchPeriod != 99 && introStep == 5) {
                playSound(6);
            }
            Painter.setColor(0xFFA400);
            Painter.fillRect(0, (66 + introBob),
                      176, (28 - introBob * 2));
            clipTo(painter, 0, 46, 176, 208);
            if (introStep < 17) {
                Painter.drawImage(standImage, 128, 46, 0);
            }
            if (introStep < 18) {
                drawText(painter, text, 65, 76, 0, 1, 0);
            }
            // Steps 18 to 22 narrow the band by 6 pixels per step; after step 22 the top line
            // slides right 88 pixels per step.
            if (introStep > 17 && introStep < 23) {
                introBob += 3;
            }
            if (introStep > 22) {
                introX += 88;
            }
        }
        // Advances on every call, so the caller sets introStep back to restart the intro.
        introStep++;
    }

    private static void drawVersus() {
        if (matchType == 2) {
            return;
        }
        clipTo(painter, 0, 0, 176, 208);
        drawScrollBox(159, 29, 50, 0xFFA400);
        if (introStep > 4 && introStep < 45) {
            drawIconRow(GameState.homeTeam.index, 43, 168);
            drawFrame(painter, 43, 168);
            drawIconRow(GameState.awayTeam.index, 118, 168);
            drawFrame(painter, 118, 168);
            drawText(painter, labelsB[GameState.homeTeam.index], 40, 169, 0, 2, 0);
            drawText(painter, labelsB[GameState.awayTeam.index], 136, 169, 0, 0, 0);
            // While state is 1 this score is hidden 3 of every 6 ticks unless homeTeam scored;
            // flipped swaps which side's goals are shown here.
            if (GameState.state != 1 || GameState.scoringTeam == GameState.homeTeam.index || GameState.timer % 6 < 3) {
                GameState side = flipped ? GameState.homeTeam : GameState.awayTeam;
                // Two-digit scores start 4 pixels further right to stay beside the separator.
                drawText(painter, "" + side.score, 88 - (side.score > 9 ? 4 : 8), 169, 0, 2, 0);
            }
            drawText(painter, getString(389), 89, 169, 0, 1, 0);
            if (GameState.state != 1 || GameState.scoringTeam == GameState.awayTeam.index || GameState.timer % 6 < 3) {
                GameState side = flipped ? GameState.awayTeam : GameState.homeTeam;
                drawText(painter, "" + side.score, 88 + (side.score > 9 ? 6 : 10), 169, 0, 0, 0);
            }
        }
    }

    private static void drawMessage(int index, int stage) {
        messageText = getString(index);
        drawMessageScreen();
    }

    private static void drawMessageScreen() {
        loadMessage();
        message = fitText(message, 50, 173);
        countLines(message);
        int lines;
        // The box is 32 pixels for up to three lines, then 10 per line, e.g. 5 lines give 50.
        drawScrollBox(161, ((lines = countLines(message)) <= 3) ? 32 : (lines * 10), 35, 0xFFA400);
        if (introStep > 4 && introStep < 30) {
            if (lastMoveSlot != -1 && substitutionLimit[lastMoveSlot] != substitutionsLeft[lastMoveSlot] && GameState.eventType == 12) {
                drawRow(lastMoveSlot, (introStep < 17) ? 3 : 0);
            } else {
                drawWrappedText(message, 50, 166, 9, 1, 0, 0, -1);
            }
            if (GameState.eventType == 2) {
                drawItem(5, 141, 1);
                return;
            }
            drawItem(5, 141, 0);
        }
    }
    private static boolean assetsLoaded = false;
    public static int scrollLimit;
    private static Image bannerImage;
    public static int originY;
    public static int boxWidth;
    public static int boxHeight;
    public static int farEdgeX;
    public static int farEdgeY;
    public static int farEdgeWidth;
    public static int nearEdgeX;
    public static int nearEdgeY;
    public static int nearEdgeWidth;

    private static void drawRow(int index, int kind)
    {
        drawIconRow(index, 50, 167);
        Painter.setColor(13421772);
        // One entry per difference of the two tables; a zero or negative difference draws nothing.
        for (int i = 0; i < substitutionLimit[index] - substitutionsLeft[index]; i++)
        {
            clipTo(painter, 50, 162, 126, 34);
            Painter.setColor(kind == 3 ? 16737792 : 39168);
            int y;
            // For kind 3 the apex is below the base; otherwise it is above.
            SpriteSheet.fillTriangle(painter, 153, (y = 171 + 8 * i) - (kind == 3 ? 5 : 0), 162, y - (kind == 3 ? 5 : 0), 157, y - (kind == 3 ? 0 : 5), Painter.getGraphics().getColor());
            // Each row owns six markerSlots entries starting at 6 * index.
            drawText(painter, names[index][markerSlots[6 * index + i + kind + 3 - substitutionLimit[index]]], 70, 166 + 8 * i, 2, 0, kind == 3 ? 2 : 0);
        }
    }

    private static void drawFrame(int x, int y, int w, int h)
    {
        clipTo(painter, 0, 0, 176, 208);
        Painter.setColor(1679902);
        // Edges stop two pixels short and single pixels fill the diagonal, giving cut corners.
        Painter.drawLine(x, y + 2, x, y + h - 3);
        Painter.drawLine(x + w - 1, y + 2, x + w - 1, y + h - 3);
        Painter.drawLine(x + 2, y, x + w - 3, y);
        Painter.drawLine(x + 2, y + h - 1, x + w - 3, y + h - 1);
        Painter.drawLine(x + 1, y + 1, x + 1, y + 1);
        Painter.drawLine(x + w - 2, y + 1, x + w - 2, y + 1);
        Painter.drawLine(x + 1, y + h - 2, x + 1, y + h - 2);
        Painter.drawLine(x + w - 2, y + h - 2, x + w - 2, y + h - 2);
    }

    private static void drawSlider(int x, int y, int kind, int count)
    {
        int color = kind == 0 ? 0xFF : 0xFFFF00;
        // 0x1800 shifts the green channel by 0x18 per segment; 0xFFFFE800 is -0x1800. With count
        // at most 10 the blocks fit the 61-pixel bar and green stays within one byte.
        int step = kind == 0 ? 0x1800 : 0xFFFFe800;
        clipTo(painter, x - 1, y - 1, 63, 8);
        Painter.setColor(0);
        Painter.fillRect(x, y, 61, 6);
        int i;
        for (i = 0; i < count; i++)
        {
            Painter.setColor(color + i * step);
            Painter.fillRect(x + i * 6, y, 6, 6);
            Painter.setColor(0);
            Painter.drawRect(x + i * 6, y, 6, 5);
        }

        Painter.setColor(0xFFFFFF);
        Painter.drawRect(x - 1, y - 1, 62, 7);
    }

    public static String replaceChar(String source, char find, String replace)
    {
        // Only the first occurrence is replaced; replaceChar("a#b#", '#', "X") gives "aXb#".
        // Without a match the source is returned unchanged.
        StringBuffer buffer = new StringBuffer(source);
        int index = source.indexOf(find);
        if (index != -1)
        {
            buffer.deleteCharAt(index);
            buffer.insert(index, replace);
            source = buffer.toString();
        }
        return source;
    }

    public static String replaceChar(int indiceSource, char find, String replace)
    {
        return replaceChar(GameCanvas.getString(indiceSource), find, replace);
    }

    public static String replaceChar(String source, char find, int indiceReplace)
    {
        return replaceChar(source, find, GameCanvas.getString(indiceReplace));
    }

    public static String replaceChar(int indiceSource, char find, int indiceReplace)
    {
        return replaceChar(GameCanvas.getString(indiceSource), find, GameCanvas.getString(indiceReplace));
    }

    private static void drawMenuItems(int x, int y, int count, int selected, int[] labels, int offset, boolean framed)
    {
        boolean marked = false;
        Painter.setClip(0, 0, 176, 208);
        Painter.clipRect(0, 0, 176, 208);
        // screen 101 shows a scrolling window of six entries
        int start = 0;
        if (screenId == 101)
        {
            start = menuTop;
        }

        int end = count;
        if (screenId == 101)
        {
            end = start + 6;
        }

        for (int index = start; index < end; index++)
        {
            // A change of selection restarts the entry animation at frame 3.
            if (lastMove != selectedItem)
            {
                lastMove = selectedItem;
                Level.guide.frameIndex = 3;
            }
            if (index == selectedItem && Level.guide.frameIndex != 2)
            {
                Level.guide.advanceFrame();
            }
            Level.guide.sprite.drawSprite(painter, 50, y + 5, false, false, index == selectedItem ? Level.guide.frameIndex : 3, 0);
            if (screenId == 101 && index == 5 && !allUrlsDisabled)
            {
                marked = true;
            } else
            {
                marked = false;
            }
            // The marked entry blinks, showing for 4 of every 8 frames while assets are not
            // loaded. It checks absolute index 5, even when the list is scrolled.
            if (marked && !assetsLoaded && frameCounter % 8 >= 4)
            {
                Painter.setClip(x + 110 + cursor, y + 5 - 2, 21, 9);
                Painter.clipRect(x + 110 + cursor, y + 5 - 2, 21, 9);
                SpriteSheet.drawPixels(painter, backPixels, 0, backWidth, x + 110 + cursor, y + 5 - 2, backWidth, backHeight, true);
            }
            // The selected label is drawn only on animation frames 1 and 2, and is raised one
            // pixel.
            if (selected != index || Level.guide.frameIndex == 1 || Level.guide.frameIndex == 2)
            {
                if (selected == index)
                {
                    drawLocalizedText(painter, labels[index], x + offset, y + 5 + (selected == index ? -1 : 0), 1, 0, 1);
                } else if (marked)
                {
                    drawLocalizedText(painter, labels[index], x + offset, y + 5 + (selected == index ? -1 : 0), 1, 0, 3);
                } else
                {
                    drawLocalizedText(painter, labels[index], x + offset, y + 5 + (selected == index ? -1 : 0), 1, 0, 0);
                }
            }
            if (framed)
            {
                // hidden value boxes also leave the row position unchanged
                if (screenId == 120 && (index > 3 || count == 2 && index > 0))
                {
                    continue;
                }
                Painter.setColor(0);
                Painter.drawRect(114, y - 1, 61, 14);
                Painter.setColor(0xFFFFFF);
                Painter.fillRect(115, y, 60, 13);
                if (index == selectedItem)
                {
                    drawMarkerPair(144, y - 4, 18, 1);
                }
            }
            y += 19;
        }

    }

    private static void drawBackdrop()
    {
        clipTo(painter, 0, 0, 176, 208);
        for (int i = 0; i < 7; i++)
        {
            // 2827 is 0x0B0B, so green and blue each drop 0x0B per line. At i = 6 the colour is
            // 0xFF8A02, with no borrow between channels.
            Painter.setColor(0xFFCC44 - i * 2827);
            Painter.drawLine(0, 208 - i, 176, 208 - i);
            // Direct Graphics calls use doubled coordinates: 352 is 2 * 176.
            Painter.getGraphics().drawLine(0, (208 - i) * 2 + 1, 352, (208 - i) * 2 + 1);
        }

    }

    private static void drawButton(int x, int y, int w, int h, int side, int color, int pressed)
    {
        clipTo(painter, x - 1, y - 1, w + 3, h + 5);
        Painter.setColor(color);
        Painter.fillRect(x + side, y, w - side, h);
        Painter.fillRect(x, y + side, w, h - side);
        if (!darkOverlay)
        {
            // The triangle fills the cut corner of size side; under darkOverlay it stays open.
            SpriteSheet.fillTriangle(painter, x + side, y, x, y + side, x + side, y + side, color);
        }
        if (pressed == 0)
        {
            Painter.setColor(0);
        } else
        {
            Painter.setColor(0x88C313);
        }
        Painter.drawLine(x + side, y, x + w, y);
        Painter.drawLine(x + side, y, x, y + side);
        Painter.drawLine(x, y + side, x, y + h);
        Painter.drawLine(x + w, y, x + w, y + h);
        Painter.drawLine(x, y + h, x + w, y + h);
        Painter.setColor(0x545151);
        // Only pressed == 1 gets the drop shadow; other non-zero values get just the green
        // outline.
        if (pressed == 1)
        {
            Painter.drawLine(x + w + 1, y + 1, x + w + 1, y + h);
            Painter.drawLine(x + 1, y + h + 1, x + w + 1, y + h + 1);
        }
        clipTo(painter, 0, 0, 176, 208);
    }

    private static void drawHexFrame(byte mask, int x, int y, int size, boolean small)
    {
        // Row 0 of polyX and polyY is used as scratch here, so an outline stored there by
        // drawHexShape with polyIdx 0 is overwritten.
        int[] points = polyX[0];
        polyX[0][3] = x;
        points[0] = x;
        polyY[0][0] = y - size;
        polyX[0][1] = polyX[0][2] = x + (size * cosineScale >> 8);
        polyY[0][1] = polyY[0][5] = y - (size * sineScale >> 8);
        polyY[0][2] = polyY[0][4] = y + (size * sineScale >> 8);
        polyY[0][3] = y + size;
        polyX[0][4] = polyX[0][5] = x - (size * cosineScale >> 8);
        // Vertex order is top, upper right, lower right, bottom, lower left, upper left. Mask bits
        // 1, 8, 0x10, 2, 0x20, 4 select the highlighted style for those labels in that order.
        drawLocalizedText(painter, 78 + (small ? 2 : 0), polyX[0][0], polyY[0][0] - 6, 2, 1, (mask & 1) == 0 ? 0 : 1);
        drawLocalizedText(painter, 76, polyX[0][1] + 1, polyY[0][1] - 6, 2, 0, (mask & 8) == 0 ? 0 : 1);
        drawLocalizedText(painter, 382, polyX[0][2] + 1, polyY[0][2] + 3, 2, 0, (mask & 0x10) == 0 ? 0 : 1);
        drawLocalizedText(painter, 79, polyX[0][3], polyY[0][3] + 3, 2, 1, (mask & 2) == 0 ? 0 : 1);
        drawLocalizedText(painter, 383, polyX[0][4] - 1, polyY[0][4] + 3, 2, 2, (mask & 0x20) == 0 ? 0 : 1);
        drawLocalizedText(painter, 77 + (small ? 0 : 4), polyX[0][5] - 1, polyY[0][5] - 6, 2, 2, (mask & 4) == 0 ? 0 : 1);
        Painter.setColor(0x373838);
        clipTo(painter, 0, 0, 176, 208);
        // A fan from vertex 0 over vertices 1..5 fills the hexagon; this needs exactly six
        // vertices.
        for (int i = 1; i < polyX[0].length - 1; i++)
        {
            SpriteSheet.fillTriangle(painter, polyX[0][0], polyY[0][0], polyX[0][i], polyY[0][i], polyX[0][i + 1], polyY[0][i + 1], 0x373838);
        }

        // The size is rounded down to a multiple of 6, e.g. 50 becomes 48.
        drawHexTicks(x, y, size / 6 * 6);
        Painter.setColor(0xBFC1BF);
        // Joins opposite vertices 0-3, 1-4 and 2-5 through the centre.
        for (int i = 0; i < polyX[0].length >> 1; i++)
        {
            Painter.drawLine(polyX[0][i], polyY[0][i], polyX[0][i + 3], polyY[0][i + 3]);
        }

    }

    private static void drawHexTicks(int x, int y, int size)
    {
        int[] vertexX = new int[6];
        int[] vertexY = new int[6];
        vertexX[3] = x;
        vertexX[0] = x;
        vertexY[0] = y - size;
        vertexX[1] = vertexX[2] = x + (size * cosineScale >> 8);
        vertexY[1] = vertexY[5] = y - (size * sineScale >> 8);
        vertexY[2] = vertexY[4] = y + (size * sineScale >> 8);
        vertexY[3] = y + size;
        vertexX[4] = vertexX[5] = x - (size * cosineScale >> 8);
        Painter.setColor(0xBFC1BF);
        // short tick marks at four levels along each spoke
        for (int polyIdx = 0; polyIdx < vertexX.length; polyIdx++)
        {
            for (int level = 0; level < 4; level++)
            {
                int dir = (polyIdx == 0 || polyIdx == 3 ? 0 :
                        polyIdx == 1 || polyIdx == 4 ? -1 : 1);
                // Ticks sit at 4/4, 3/4, 2/4 and 1/4 of each spoke. Each spans x - 1 to x + 1,
                // tilted by dir on the diagonal spokes.
                Painter.drawLine(x + (vertexX[polyIdx] - x) * (4 - level) / 4 - 1,
                        y + (vertexY[polyIdx] - y) * (4 - level) / 4 + dir,
                        x + (vertexX[polyIdx] - x) * (4 - level) / 4 - -1,
                        y + (vertexY[polyIdx] - y) * (4 - level) / 4 - dir);
            }

        }

    }

    private static void drawHexShape(int x, int y, int size, byte[] data, int offset, int polyIdx, int color)
    {
        Object localObject = null;
        byte[] offsets;
        // This compares by reference, so only the two roundScores arrays themselves use
        // teamChartAttributes.
        if (data != roundScores[0] && data != roundScores[1])
        {
            offsets = playerChartSkills;
        } else
        {
            offsets = teamChartAttributes;
        }
        byte d0 = data[offsets[0] + offset];
        byte d1 = data[offsets[1] + offset];
        byte d2 = data[offsets[2] + offset];
        byte d3 = data[offsets[3] + offset];
        byte d4 = data[offsets[4] + offset];
        byte d5 = data[offsets[5] + offset];
        polyX[polyIdx][0] = x;
        // The radius is (4 - d) * size, so 0 reaches the rim and 4 collapses to the centre. The
        // vertex order matches drawHexFrame: d0 top, d3 upper right, d4 lower right, d1 bottom, d5
        // lower left, d2 upper left.
        polyY[polyIdx][0] = y - (4 - d0) * size;
        polyX[polyIdx][1] = x + ((4 - d3) * size * cosineScale >> 8);
        polyY[polyIdx][1] = y - ((4 - d3) * size * sineScale >> 8);
        polyX[polyIdx][2] = x + ((4 - d4) * size * cosineScale >> 8);
        polyY[polyIdx][2] = y + ((4 - d4) * size * sineScale >> 8);
        polyX[polyIdx][3] = x;
        polyY[polyIdx][3] = y + (4 - d1) * size;
        polyX[polyIdx][4] = x - ((4 - d5) * size * cosineScale >> 8);
        polyY[polyIdx][4] = y + ((4 - d5) * size * sineScale >> 8);
        polyX[polyIdx][5] = x - ((4 - d2) * size * cosineScale >> 8);
        polyY[polyIdx][5] = y - ((4 - d2) * size * sineScale >> 8);
        Painter.setColor(color);
        // The modulo on j + 1 closes the outline from the last vertex back to the first.
        for (int j = 0; j < polyX[0].length; j++)
        {
            Painter.drawLine(polyX[polyIdx][j % polyX[0].length], polyY[polyIdx][j % polyX[0].length],
                    polyX[polyIdx][(j + 1) % polyX[0].length], polyY[polyIdx][(j + 1) % polyX[0].length]);
        }

    }

    private static void drawCursor(int x, int y, int color, int colorShadow)
    {
        Painter.setColor(color);
        Painter.fillRect(x, y, 3, 3);
        Painter.setColor(colorShadow);
        // The shadow lines on Graphics also use doubled coordinates, offset by one to fall between
        // scaled pixels.
        Painter.getGraphics().drawLine(x * 2 - 1, y * 2, x * 2 - 1, (y + 2) * 2);
        Painter.drawLine(x + 3, y, x + 3, y + 2);
        Painter.getGraphics().drawLine(x * 2, y * 2 - 1, (x + 2) * 2, y * 2 - 1);
        Painter.drawLine(x, y + 3, x + 2, y + 3);
    }

    private static void scrollLine(int target, int y, int start, int span, int len)
    {
        // Phases by t = introStep - start. For t from 0 to span the line slides in from the right.
        // At t = span + 2 it snaps to target. It then slides out until t reaches span + len.
        // introStep advances on every call, even when nothing is drawn.
        if (introStep - start >= span + 1 || introStep - start < 0)
        {
            if (introStep - start <= span + 1 || introStep - start >= span + 3)
            {
                if (introStep - start >= span + len + 1 || introStep - start < len)
                {
                } else
                {
                    clipTo(painter, 0, y - 1, 176, 2);
                    Painter.setColor(0xFFFFFF);
                    Painter.drawLine(introX, y, introX + 70, y);
                    if (introX < 176)
                    {
                        // The shift binds after the subtraction, so the step is (176 - target) /
                        // 2. For target 40 that is 68, and two steps cover the 136 pixels.
                        introX += 176 - target >> 1;
                    }
                }
            } else
            {
                introX = target;
            }
        } else
        {
            clipTo(painter, 0, y - 1, 176, 2);
            Painter.setColor(0xFFFFFF);
            Painter.drawLine(176 - introX, y, 176 - introX + 70, y);
            if (176 - introX - 1 > target)
            {
                introX += 176 - target >> 1;
            }
        }
        introStep++;
    }

    private static void drawScrollBox(int y, int h, int threshold, int color)
    {
        // Once past threshold + 20 the box is no longer drawn, and introStep stops advancing here.
        if (introStep > threshold + 20)
        {
            return;
        }
        // The box opens by h / 8 per step, applied on the five steps just before threshold. For h
        // = 40 that is 5.
        int step = (h >> 1) / 4;
        clipTo(painter, 0, y, 176, h + 1);
        Painter.setColor(0);
        if (introStep < threshold)
        {
            // Each opening line grows 36 pixels per step, so it spans the 176-pixel width after
            // about five steps.
            Painter.drawLine(0, y + introBob, introStep * 36, y + introBob);
            Painter.drawLine(176 - introStep * 36, y + h - introBob, 176, y + h - introBob);
        } else
        {
            Painter.drawLine(introX, y + h / 2, 176, y + h / 2);
        }
        if (introStep > 4)
        {
            Painter.setColor(color);
            Painter.fillRect(0, y + 1 + introBob, 176, h - 1 - introBob * 2);
            if (introStep > threshold - 6 && introStep < threshold)
            {
                introBob += step;
            }
            if (introStep > threshold)
            {
                // After threshold the centre line shrinks from the left, 88 pixels per step.
                introX += 88;
            }
        }
        introStep++;
    }

    /**
     * Sets the trapezoid that projectPoint and drawPanel use. The far edge starts at x + 40 and is
     * w - 80 wide; the near edge starts at x + 5 and is w - 10 wide. For w = 176 that is 96 and
     * 166 pixels. Call this before any projection.
     */
    private static void setBounds(int x, int y, int w, int h)
    {
        fieldLeft = x + 0;
        originY = y;
        boxWidth = w;
        boxHeight = h;
        farEdgeX = fieldLeft + 40;
        farEdgeY = originY + 15;
        farEdgeWidth = boxWidth - 80;
        nearEdgeX = fieldLeft + 5;
        nearEdgeY = originY + boxHeight - 10;
        nearEdgeWidth = boxWidth - 10;
    }

    private static void drawUnits()
    {
        for (int i = 0; i < 11; i++)
        {
            Unit unit = GameState.teams[0].players[i];
            int color = unit.role;
            // The shift binds looser than the addition, so this is -((-16 + (animTimer + 16) / 2)
            // * 32). For animTimer 0: -16 + 8 = -8, times 32 is -256, negated to 256.
            projectPoint(0, -(-16 + (unit.formationX + 16) / 2 << 5), unit.formationY << 5);
            if (GameState.homeTeam.players[i].state == 0)
            {
                // The highlight is suppressed while the line-up hint shows, except in guest mode.
                drawFormationFigure(projectedX, projectedY, color, i == selectedItem && (!lineupHintVisible || guestMode));
            }
        }

    }

    // Projects a board position into the perspective field, setting projectedX and projectedY.
    private static void projectPoint(int side, int y, int x)
    {

        int depth;
        // In two-player mode (mode 4) the other player's side is mirrored, so depth 0 lands on the
        // near edge of the field.
        if (side == GameState.controlledSide || mode != 4)
        {
            depth = y;
        } else
        {
            depth = 528 - y;
        }

        // The depth runs 0..528 and maps linearly onto the field height nearEdgeY - farEdgeY. With
        // setBounds(0, 0, 176, 200) that height is 175, so depth = 528 gives factor 175 and depth =
        // 264 gives 87. Because it divides by nearEdgeY - farEdgeY, boxHeight must be greater than
        // 25.
        int factor = depth * (nearEdgeY - farEdgeY) * 2 / 1056;
        // The row width interpolates from farEdgeWidth at the far edge to nearEdgeWidth at the near
        // edge, and x is scaled by 2/672. Continuing the example with depth = 528 and x = 84: width
        // 166, offsetX = 84 * 166 * 2 / 672 = 41, so projectedX = 20 + 88 = 108. The
        // multiplications happen before the division, so the result truncates only once.
        int offsetX = x * ((nearEdgeWidth * factor + farEdgeWidth * (nearEdgeY - farEdgeY - factor)) / (nearEdgeY - farEdgeY)) * 2 / 672;
        projectedX = (offsetX >> 1) + (boxWidth >> 1) + fieldLeft;
        projectedY = farEdgeY + factor;
    }

    private static void drawPanel(int side, int x, int y, int w, int h)
    {
        clipTo(painter, x, y, w, h);
        if (bannerImage != null && mode == 4)
        {
            drawConfirmDialog(43, originY + 1, titles[side], 1, 1, false, true);
            drawIconRow(side, 50, originY - 7);
        }
        Painter.setColor(0xFFFFFF);
        clipTo(painter, x, y, w, h);
        Painter.drawLine(farEdgeX, farEdgeY, farEdgeX + farEdgeWidth, farEdgeY);
        Painter.drawLine(nearEdgeX, nearEdgeY, nearEdgeX + nearEdgeWidth, nearEdgeY);
        Painter.drawLine(farEdgeX, farEdgeY, nearEdgeX, nearEdgeY);
        Painter.drawLine(farEdgeX + farEdgeWidth, farEdgeY, nearEdgeX + nearEdgeWidth, nearEdgeY);
        // Each projectPoint call overwrites projectedX and projectedY, so the previous point is
        // saved before the next call.
        projectPoint(side, 466, -84);
        int startX = projectedX;
        int startY = projectedY;
        projectPoint(side, 528, -84);
        Painter.drawLine(startX, startY, projectedX, side == GameState.controlledSide ? nearEdgeY : farEdgeY);
        projectPoint(side, 466, 84);
        Painter.drawLine(startX, startY, projectedX, projectedY);
        startX = projectedX;
        startY = projectedY;
        projectPoint(side, 528, 84);
        Painter.drawLine(startX, startY, projectedX, side == GameState.controlledSide ? nearEdgeY : farEdgeY);
        projectPoint(side, 360, -177);
        int arcX = projectedX;
        int arcY = projectedY + (side == GameState.controlledSide ? 0 : -5);
        if (side == GameState.controlledSide)
        {
            // The arc width is twice the distance from its left end to the panel centre, so the
            // arc stays centred whichever way it opens.
            Painter.fillArc(arcX + 20, arcY - 5, (fieldLeft + (boxWidth >> 1) - arcX - 20) * 2, 10, 0, 180);
        } else
        {
            Painter.fillArc(arcX + 13, arcY - 5, (fieldLeft + (boxWidth >> 1) - arcX - 13) * 2, 10, 0, -180);
        }
        projectPoint(side, 528, -177);
        Painter.drawLine(arcX, arcY, projectedX, side == GameState.controlledSide ? nearEdgeY : farEdgeY);
        projectPoint(side, 360, 177);
        projectedY += side == GameState.controlledSide ? 0 : -5;
        Painter.drawLine(arcX, arcY, projectedX, projectedY);
        startX = projectedX;
        startY = projectedY;
        projectPoint(side, 528, 177);
        Painter.drawLine(startX, startY, projectedX, side == GameState.controlledSide ? nearEdgeY : farEdgeY);
        if (side == GameState.controlledSide)
        {
            Painter.fillArc(fieldLeft + (boxWidth >> 1) - 20, farEdgeY - 10, 40, 20, 0, -180);
        } else
        {
            Painter.fillArc(fieldLeft + (boxWidth >> 1) - 30, nearEdgeY - 15, 60, 30, 0, 180);
        }
    }

    private static void drawMenuBackground()
    {
        Painter.setColor(0xFFFFFF);
        Painter.setClip(0, 0, 176, 208);
        Painter.clipRect(0, 0, 176, 208);
        Painter.fillRect(0, 30, 176, 208);
        Painter.drawImage(menuBackground, 0, 0, 0);

    }

    private static void drawIntro()
    {
        clipTo(painter, 0, 0, 176, 208);
        Painter.setColor(0xD7EBB0);
        Painter.fillRect(0, 44, 176, 120);
        Painter.setColor(0xE3F1B0);
        Painter.fillRect(0, 54, 176, 100);
        if (animationStep > 49)
        {
            Painter.setColor(0xFF6200);
            Painter.drawLine(0, 44, 176, 44);
            Painter.drawLine(0, 163, 176, 163);
            Painter.setColor(0);
            Painter.drawLine(0, 45, 176, 45);
            Painter.drawLine(0, 164, 176, 164);
        }
        // Timeline: animation 15 starts at step 0. Steps 8..44 show the level tile and title,
        // animation 16 starts at 45, borders appear after 49, and the header appears after 56.
        if (animationStep == 0)
        {
            Level.menu.setAnimation(15, true);
        }
        if (animationStep < 56)
        {
            Level.menu.sprite.drawSprite(painter, 88, 104, false, false, Level.menu.frameIndex, 0);
        }
        if (animationStep < 8 || animationStep < 56 && animationStep > 45)
        {
            Level.menu.advanceFrame();
        } else if (animationStep == 45)
        {
            Level.menu.setAnimation(16, true);
        }
        byte[] wave = {
                0, 1, 2, 1, 0, -1, -2, -1
        };
        if (animationStep < 45 && animationStep >= 8)
        {
            drawBanner(competitionType, 0);
            // wave changes every two steps, so the title sways up to 2 pixels over a 16-step
            // cycle.
            drawWrappedText(new StringBuffer().append(getString(27 + competitionType)).append("^").append(getString(402)).toString(), 88 + wave[animationStep / 2 % 8], 44, 10, 1, 1, 1, -1);
        }
        if (animationStep > 56)
        {
            drawHeader(getString(194));
        }
        animationStep++;
    }

    /**
     * scrollLine and drawScrollBox share these counters, so reset them before each new intro
     * sequence.
     */
    public static void resetScroll()
    {
        introStep = 0;
        introX = 0;
        introBob = 0;
    }
    private static boolean blocked;
    private static byte[] byteBuffer;
    private static short[] animData;
    private static Image smallIconStrip;
    public static int auxValue;
    public static int waveTick;
    public static int hudOffset;
    public static int layoutMode;
    public static int statsValue;
    public static int boardValue;
    public static int rankingValue;
    public static int replayStart;
    public static int replayEnd;
    public static int currentCursor;
    public static boolean replayPlaying;
    public static int optionState;
    public static int currentFrame;

    /**
     * Each case draws one screen and usually finishes with handleMenuKeys. Many cases redraw their
     * static parts only while firstFrame is set. Cases 123 and 132 and 133 skip handleMenuKeys, and
     * 123 reads its own keys.
     */
    private static void renderScreen() {
        switch (screenId) {
            case 3: {
                boolean topReplace = matchPeriod == 99;
                // the short menu leaves out the three entries after the first one
                boolean optionToggle = !(!topReplace && GameState.state == 0 && matchType != 2 && matchType != 6
                        && (GameState.state != 9 || !isMatchOver()));
                // The list length must match the menuItemIds chosen below. It is 3 in locked mode,
                // 4 for the short menu and 7 for the full menu; the short length is
                // pauseMenuScreens.length - 3.
                int listLen = cameraLocked ? alternateMenuOptions.length : optionToggle
                        ? pauseMenuScreens.length - 3 : pauseMenuScreens.length;

                // Heavy redraw happens only on the first frame or while the guide is not on frame
                // 2. Otherwise only the footer and input below run each frame.
                if ((firstFrame || Level.guide.frameIndex != 2)) {
                    if (cameraLocked)
                        drawReplayFrame();
                    else {
                        updateDirtyRegion(cameraX, cameraY);
                        drawEntities();
                        drawHud();
                    }

                    drawBackdrop(true, true);
                    // These id lists must stay the same length as listLen above, or drawMenuItems
                    // and the cursor range disagree.
                    if (cameraLocked)
                        menuItemIds = new int[] { 93, 98, 99 };
                    else if (optionToggle)
                        menuItemIds = new int[] { 93, 97, 98, 99 };
                    else
                        menuItemIds = new int[] { 93, 94, 95, 96, 97, 98, 99 };
                    int dy = 30;
                    int gap = 52;
                    drawMenuItems(dy, gap, listLen, selectedItem, menuItemIds, 0, false);
                    firstFrame = false;
                }

                drawFooter(149, !cameraLocked, true);
                // The cursor is clamped to listLen, which counts visible entries. It is not an
                // index into pauseMenuScreens.
                selectedItem = adjustCursor(1, 16, selectedItem, listLen, true);
                int localIdx = selectedItem;
                // Maps a short-menu position back to its pauseMenuScreens slot by skipping the
                // three hidden entries. For example, short position 1 becomes pauseMenuScreens
                // index 4.
                if (optionToggle && !cameraLocked && localIdx > 0) {
                    localIdx += 3;
                }
                if (isKeyPressed(8448)) {
                    // Mode 4 is used only when entry 0 is picked outside locked mode. Every other
                    // pick uses mode 2.
                    setMode(localIdx == 0 && !cameraLocked ? 4 : 2);
                    // Entry 0 is handled specially. In locked mode it draws the replay frame,
                    // leaves the lock and goes to screen 50. Otherwise it only clears guestMode,
                    // and screenId is not changed.
                    if (localIdx == 0) {
                        if (cameraLocked) {
                            drawReplayFrame();
                            setScreen(50);
                            cameraLocked = false;
                            break;
                        }
                        guestMode = false;
                        break;
                    }
                    setScreen(cameraLocked
                            ? alternateMenuOptions[localIdx]
                            : pauseMenuScreens[localIdx]);
                    // Entries 5 and 6 set pageOffset to 0 or 1. Screen 124 reads pageOffset as its
                    // footer id 98 + pageOffset.
                    if (localIdx == 5 || localIdx == 6) {
                        pageOffset = localIdx - 5;
                    }
                    // In locked mode this overwrites the value set above. Index 0 was already
                    // handled, so pageOffset is at least 0 here.
                    if (cameraLocked)
                        pageOffset = localIdx - 1;
                    break;
                }
                // Key 4096 backs out, but not in locked mode, which can only be left through entry
                // 0.
                if (isKeyPressed(4096) && !cameraLocked) {
                    setMode(4);
                    guestMode = false;
                }
                break;
            }

            case 50: {
                stepReplay();

                if (particlesActive) {
                    initParticles();
                    particlesActive = false;
                }
                if (weather == 2)
                    updateScrollSprites();
                else if (weather == 1)
                    updateBackground();

                // Key 256 toggles replayPlaying, which the icon below shows as pause bars or a
                // play triangle.
                if (isKeyPressed(256))
                    replayPlaying = !replayPlaying;

                // Leaving goes through key 8192, or through key 256 once the cursor has reached
                // replayEnd. It forces replayPlaying back on so playback is held when the screen
                // is left.
                if (isKeyPressed(8192) || currentCursor == replayEnd && isKeyPressed(256)) {
                    replayPlaying = true;
                    cameraDirty = true;
                    GameState.showResult = true;
                    setMode(4);
                    break;
                }
                drawHeader(122, false);
                // Blinks the label: drawn for 5 ticks out of every 10.
                if (animTick % 10 < 5) {
                    drawText(painter, "R", 5, 8, 0, 0, 0);
                }
                // key hints for 4 and 6
                for (int i = 0; i < 2; i++) {
                    // A hint is drawn highlighted while its key is pressed or held. Holding either
                    // one also clears replayPlaying.
                    if ((!isKeyPressed(64) && !isKeyDown(64) || i != 0) && (!isKeyPressed(4) && !isKeyDown(4) || i != 1)) {
                        Painter.setColor(0xFFFFFF);
                    } else {
                        Painter.setColor(251, 207, 2);
                        replayPlaying = false;
                    }
                    drawText(painter, i == 0 ? "4" : "6", (i == 0 ? 5 : 75) + hudOffset, 201, 2, 0, 0);
                    clipTo(painter, 0, 0, 176, 208);
                    Painter.fillRect((i == 0 ? 20 : 62) + hudOffset, 198, 2, 8);
                    SpriteSheet.fillTriangle(painter, (i == 0 ? 20 : 64) + hudOffset, 198, (i == 0 ? 12 : 72) + hudOffset, 202,
                            (i == 0 ? 20 : 64) + hudOffset, 206, Painter.getGraphics().getColor());
                }
                // progress bar
                Painter.setColor(0xFFFFFF);
                Painter.drawRect(hudOffset + 24, 199, 36, 5);
                Painter.setColor(228, 140, 6);
                // Positions wrap at 1290, so a negative distance gets one full lap added. For
                // example, replayStart 1200, replayEnd 100 and currentCursor 50 give cur 140 and
                // max 190, so 35*140/190 = 25 pixels.
                int cur = currentCursor - replayStart;
                int max = replayEnd - replayStart;
                if (cur < 0) cur = currentCursor + 1290 - replayStart;
                // The max <= 0 branch also covers replayEnd == replayStart, which then counts as a
                // full 1290 lap. That keeps the divisor from being zero.
                if (max <= 0) max = replayEnd + 1290 - replayStart;
                // The fill stays within the 36-wide outline drawn above, inset by one pixel on
                // each side.
                int size = 35 * cur / max;
                Painter.fillRect(hudOffset + 25, 200, size, 4);
                Painter.setColor(0xFF0000);
                // At the end position a solid square is drawn. Otherwise a pause or play icon
                // blinks on the same 5-of-10 tick rhythm.
                if (currentCursor == replayEnd) {
                    Painter.fillRect(hudOffset + 90, 199, 8, 8);
                } else if (animTick % 10 < 5) {
                    if (replayPlaying) {
                        Painter.fillRect(hudOffset + 90, 199, 4, 8);
                        Painter.fillRect(hudOffset + 96, 199, 4, 8);
                    } else {
                        SpriteSheet.fillTriangle(painter, hudOffset + 91, 198, hudOffset + 99, 202, hudOffset + 91, 206, Painter.getGraphics().getColor());
                    }
                }
                drawText(painter, "5", 105 + hudOffset, 201, 2, 0, 0);
                break;
            }

            case 51:
                // Rewinds the cursor to replayStart and marks the camera dirty, then reuses screen
                // 50 for playback.
                cameraDirty = true;
                currentCursor = replayStart;
                setScreen(50);
                break;

            case 101:
                // Runs only on the second call after animTick was reset. When audioReady is set,
                // running is cleared, so later entries at tick 1 play nothing.
                if (animTick == 1 && running) {
                    playSound(9);
                    if (audioReady)
                        running = false;
                }

                if (firstFrame) {
                    drawBackdrop(true, false);
                    if (!guestMode) {
                        Painter.setClip(0, 0, 176, 208);
                        Painter.setClip(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    // With allUrlsDisabled, id 24 is left out and menuSize drops to 8. The other
                    // list keeps nine ids, with 24 placed before 23.
                    if (allUrlsDisabled) {
                        menuItemIds = new int[] { 18, 19, 20, 21, 22, 23, 25, 26 };
                        menuSize = 8;
                    } else {
                        menuItemIds = new int[] { 18, 19, 20, 21, 22, 24, 23, 25, 26 };
                    }
                    drawMenuItems(18, 60, 6, selectedItem, menuItemIds, 0, false);
                    drawMarkerPair(70, 109, 58, 0);
                }
                drawFooter(0, false, true);
                handleMenuKeys();
                runCheatCode();
                break;

            case 102: {
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }

                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }

                // Only 2 rows are shown outside competitionMode 0 or with returnScreen 120. The cursor
                // below is clamped to n, so rows 2 to 7 cannot be reached then.
                int n = (competitionMode == 0) ? 8 : 2;
                if (returnScreen == 120) {
                    n = 2;
                }
                menuItemIds = new int[] { 46, 47, 48, 49, 50, 51, 52, 53 };

                int cursor = 93;
                int gap = 17;
                // Centres the box on y 93. With n = 8, h is 93 - 64 = 29, and the box is 8*17 + 18
                // = 154 tall.
                int h = cursor - n * 8;
                drawButton(8, h, 160, n * gap + 18, gap, 14150576, 1);
                for (int i = 0; i < n; i++) {
                    if (i == selectedItem) {
                        Painter.setColor(0);
                        Painter.fillRect(9, h + gap + i * gap, 159, 14);
                        Painter.setColor(0xFFA400);
                        Painter.fillRect(10, h + gap + 1 + i * gap, 159, 13);
                    }

                    Painter.setColor(0);
                    Painter.drawRect(99, h + gap + i * gap, 61, 13);
                    Painter.setColor(0xFFFFFF);
                    Painter.fillRect(100, h + gap + 1 + i * gap, 60, 12);
                    if (i == selectedItem) {
                        drawMarkerPair(130, h + gap - 3 + i * gap, 20, 1);
                    }

                    drawText(painter, getString(menuItemIds[i]), 15, h + gap + 4 + i * gap, 2, 0, i == selectedItem ? 1 : 0);
                    String str = "";
                    switch (i) {
                        case 0:
                            str = "" + matchMinutes[matchLengthIndex];
                            break;
                        case 1:
                            str = getString(60 + difficultyLevel);
                            break;
                        case 2:
                            // For each setting, its last value shows string 54 and the others show
                            // base + value. For example, drawRule 0 or 1 gives 136 or 137, and
                            // drawRule 2 gives 54.
                            str = getString(drawRule == 2 ? 54 : 136 + drawRule);
                            break;
                        case 3:
                            str = getString(timeOfDay == 2 ? 54 : 55 + timeOfDay);
                            break;
                        case 4:
                            str = getString(weather == 3 ? 54 : 65 + weather);
                            break;
                        case 5:
                            str = getString(stadiumIndex == 2 ? 54 : 68 + stadiumIndex);
                            break;
                        case 6:
                            str = getString(skyIndex == 4 ? 54 : 70 + skyIndex);
                            break;
                        case 7:
                            str = getString(150 + (showNames ? 0 : 1));
                            break;
                        default:
                            break;
                    }
                    drawText(painter, str, 128, h + gap + 4 + gap * i, 2, 1, 2);
                }

                drawFooter(1, true, returnScreen != 120);
                // Each value count passed below must match the case above it. For example,
                // drawRule cycles over 3 values because value 2 is the one mapped to string 54.
                selectedItem = adjustCursor(1, 16, selectedItem, n, true);

                if (selectedItem == 0) {
                    // This is a separate if, not part of the else-if chain. It still runs only for
                    // row 0, so the effect is the same.
                    matchLengthIndex = adjustCursor(64, 4, matchLengthIndex, 5, false);
                }
                if (selectedItem == 1) {
                    difficultyLevel = adjustCursor(64, 4, difficultyLevel, 5, false);
                } else if (selectedItem == 2) {
                    drawRule = adjustCursor(64, 4, drawRule, 3, false);
                } else if (selectedItem == 3) {
                    timeOfDay = adjustCursor(64, 4, timeOfDay, 3, false);
                } else if (selectedItem == 4) {
                    weather = adjustCursor(64, 4, weather, 4, false);
                } else if (selectedItem == 5) {
                    stadiumIndex = adjustCursor(64, 4, stadiumIndex, 3, false);
                } else if (selectedItem == 6) {
                    skyIndex = adjustCursor(64, 4, skyIndex, 5, false);
                } else if (selectedItem == 7 && (isKeyPressed(64) || isKeyPressed(4))) {
                    showNames = !showNames;
                }

                handleMenuKeys();
                break;
            }

            case 103:
                if (firstFrame) {
                    drawBackdrop(true, false);
                    // byteMark has bit i set where side 0 beats side 1 on attribute
                    // teamChartAttributes[i]. It is computed only once per entry, and only with a
                    // second slot in competitionMode 0. drawHexFrame reads it below.
                    byteMark = 0;
                    if (activeSlot > 0 && competitionMode == 0) {
                        for (int i = 0; i < 6; i++) {
                            if (roundScores[0][teamChartAttributes[i]] > roundScores[1][teamChartAttributes[i]]) {
                                byteMark |= 1 << i;
                            }
                        }
                    }

                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }
                if (moveDone) {
                    drawConfirmDialog(37, 55,
                            getString((competitionType > 3) ? 20 : 108) + " " + (char) (65 + selectedItem),
                            1, 1, false, false);
                    drawButton(5, 75, 165, 95, 17, 14150576, 1);
                    drawTextKey(182, 5, 157, 165, 13);
                    drawLocalizedText(painter, 378, 50, 81, 2, 1, 0);
                    drawLocalizedText(painter, 141, 90, 81, 2, 1, 0);
                    drawLocalizedText(painter, 379, 140, 81, 2, 1, 0);

                    // Four entries per group when competitionType is at most 3, otherwise half of
                    // competitionSize.
                    int itemsInRow = (competitionType <= 3) ? 4 : (competitionSize >> 1);
                    for (int i = pageStart; i < 4 + pageStart; i++) {
                        // Maps the visible row to its entry in the selected group. For example,
                        // with 4 per group, group 1 and row 2 give index 6.
                        int actualIndex = ((i % itemsInRow) + itemsInRow * (selectedItem));
                        if ((actualIndex % itemsInRow) == currentRow || (actualIndex == lastMove && selectLocked)) {
                            // A locked row that is not under the cursor gets only the green fill,
                            // without the black border.
                            if (actualIndex != lastMove || (actualIndex % itemsInRow) == currentRow) {
                                Painter.setColor(0);
                                Painter.fillRect(6, 92 + (i - pageStart) * 15, 164, 15);
                            }
                            Painter.setColor(((actualIndex % itemsInRow) == currentRow) ? 0xFFA400 : 0x88C313);
                            Painter.fillRect(7, 93 + (i - pageStart) * 15, 163, 14);
                        }

                        // The selected cell blinks on a 5-of-10 tick cycle. An indexMap value of
                        // -1 marks an empty entry, drawn as a grey box and named by string 398.
                        if (actualIndex != playerTeam || animTick % 10 < 5) {
                            if (indexMap[actualIndex] != -1)
                                drawIconSpriteOn(painter, indexMap[actualIndex], 20, 94 + (i - pageStart) * 15);
                            else {
                                clipTo(painter, 0, 0, 176, 208);
                                Painter.setColor(0x373838);
                                Painter.fillRect(20, 94 + (i - pageStart) * 15, 13, 10);
                            }
                            drawFrame(painter, 20, 94 + (i - pageStart) * 15);

                        }

                        drawText(painter, "" + ((i % itemsInRow) + 1), 50, 98 + (i - pageStart) * 15, 2, 1, 0);
                        drawText(painter, "" + (indexMap[actualIndex] != -1 ? itemNames[indexMap[actualIndex]] : getString(398)), 90,
                                98 + (i - pageStart) * 15, 2, 1, 0);
                        drawText(painter,
                                "" + ((actualIndex == playerTeam) ? getString(380) : (getString(381))),
                                140,
                                98 + (i - pageStart) * 15, 2, 1, 0);
                    }

                    if (competitionType > 3) {
                        Level.bannerSprite.advanceFrame();
                        drawMarkerPair(88, 119, 53, 0);
                    }
                    drawMarkerPair(88, 118, 71, 1);

                } else {
                    clipTo(painter, 0, 0, 176, 208);
                    for (int i = 0; i < ((competitionMode == 0) ? 2 : 1); i++) {
                        drawButton(9, 25 + i * 42, 66, 39, 5, activeSlot == i ? 0xFFA400 : 0xFFFFFF, 0);
                        // While activeSlot is 0, the second slot shows a placeholder box and
                        // strings 399 and 397 instead of a chosen item.
                        if (activeSlot == 0 && i == 1) {
                            Painter.fillRect(18, 70, 13, 10);
                        } else {
                            drawFramedIcon(painter, cursorPos[i], 18, 28 + i * 42);
                        }
                        drawText(painter, ((activeSlot == 0 && i == 1) ? getString(399) : (itemNames[cursorPos[i]])), 47, 33 + i * 42, 2, 1,
                                activeSlot == i ? 1 : 2);
                        drawLocalizedText(painter, 121, 42, 45 + i * 42, 2, 1, activeSlot == i ? 1 : 2);
                        drawText(painter, ((activeSlot == 0 && i == 1) ? getString(397) : (descriptions[i])), 42, 56 + i * 42, 2, 1,
                                activeSlot == i ? 1 : 2);
                    }

                    drawHexFrame(byteMark, 124, 63, 28, false);
                    if (competitionMode == 0) {
                        drawHexShape(124, 63, 6, roundScores[0], 0, 1, 0xFF00);
                        if (activeSlot > 0) {
                            drawHexShape(124, 63, 6, roundScores[1], 0, 2, 0xFFA400);
                        }
                    }
                    if (competitionMode == 1 || competitionMode == 2) {
                        drawHexShape(124, 63, 6, roundScores[0], 0, 1, 0xFF00);
                    }

                    clipTo(painter, 0, 0, 176, 208);

                    drawButton(4, 115, 167, 82, 17, 14150576, 1);

                    // resultCounts holds three bytes per team id.
                    byte team = teamGrid[cursorRow][cursorCol];
                    if ((competitionMode == 0 || competitionType == 0)) {
                        Painter.setColor(0);
                        Painter.fillRect(5, 184, 166, 13);
                        Painter.setColor(16777215);
                        Painter.fillRect(6, 185, 164, 11);
                        drawText(painter,
                                (resultCounts[3 * team] + ((resultCounts[3 * team] < 0) ? 256 : 0)) +
                                "  " +
                                getString(172) +
                                getString(386) +
                                (resultCounts[3 * team + 1] + ((resultCounts[3 * team + 1] < 0) ? 256 : 0)) +
                                getString(385) +
                                getString(173) +
                                getString(386) +
                                (resultCounts[3 * team + 2] + ((resultCounts[3 * team + 2] < 0) ? 256 : 0)) +
                                getString(385) +
                                getString(174),
                                88, 188, 2, 1, 2);
                    } else {
                        drawTextKey(183, 4, 184, 167, 13);
                    }
                    if (listLength - listStart > 7)
                        drawMarkerPair(88, 143, 72, 1);
                    // The grid shows one page of 8 columns. cursorCol >> 3 picks the page, so
                    // cursorCol 13 shows columns 8 to 15.
                    int scroll = (cursorCol >> 3);
                    for (int j = 0; j < 4; j++) {
                        for (int i = 0; i < 8; i++) {
                            byte cellTeam = teamGrid[j][scroll * 8 + i];
                            // A value of -1 marks an empty cell. Locked teams are not drawn.
                            if ((cellTeam != -1) && !isLocked(cellTeam)) {
                                drawFramedIcon(painter, cellTeam, 18 + i * 18, 125 + j * 15);
                            }
                        }
                    }

                    Painter.setColor(0xFFFFFF);
                    for (int i = 0; i < 2; i++) {
                        if (!(activeSlot > i) || highlightCoords[1] / 8 != cursorCol / 8)
                            continue;
                        clipTo(painter, 0, 0, 176, 208);
                        // highlightCoords holds a row and column pair per slot. Both are reduced
                        // modulo 8 to get a position on the visible page.
                        Painter.drawRect(18 + highlightCoords[2 * i + 1] % 8 * 18 - 1,
                                125 + highlightCoords[2 * i] % 8 * 15 - 1, 14, 11);
                    }
                    // The cursor frame animates over a 7-tick cycle and is hidden on tick 6. The
                    // top and left edges switch colour on phases 1 and 4, and the bottom and right
                    // edges on phases 0 and 3. It is drawn only while a slot is still open.
                    if (activeSlot < 2 && animTick % 7 < 6) {
                        int color = (animTick % 7 / 1 != 1 && animTick % 7 / 1 != 4) ? 0xFFFF00 : 0xFF9933;
                        clipTo(painter, 0, 0, 176, 208);

                        Painter.setColor(color);
                        Painter.drawLine(18 + cursorCol % 8 * 18 - 1, 125 + cursorRow * 15 - 1, 18 + cursorCol % 8 * 18 - 1,
                                125 + cursorRow * 15 + 10);
                        Painter.drawLine(18 + cursorCol % 8 * 18 - 1, 125 + cursorRow * 15 - 1, 18 + cursorCol % 8 * 18 + 13,
                                125 + cursorRow * 15 - 1);

                        color = (animTick % 7 / 1 != 0 && animTick % 7 / 1 != 3) ? 0xFFFF00 : 0xFF9933;

                        Painter.setColor(color);
                        Painter.drawLine(18 + cursorCol % 8 * 18 - 1, 125 + cursorRow * 15 + 10, 18 + cursorCol % 8 * 18 + 13,
                                125 + cursorRow * 15 + 10);
                        Painter.drawLine(18 + cursorCol % 8 * 18 + 13, 125 + cursorRow * 15 - 1, 18 + cursorCol % 8 * 18 + 13,
                                125 + cursorRow * 15 + 10);

                    }
                }

                // Confirm in the footer is enabled only outside competitionMode 0.
                drawFooter(2, true, competitionMode != 0);

                handleMenuKeys();
                runSecretCode();
                break;

            case 104: {
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }
                Level.titleSprite.setAnimation(11, false);
                Level.titleSprite.sprite.drawSprite(painter, 50, 55, false, false, Level.titleSprite.frameIndex, 0);
                drawText(painter, titles[GameState.controlledSide], 32, 47, 2, 0, 1);
                drawText(painter, titles[1 - GameState.controlledSide], 144, 68, 2, 2, 1);

                // In competitionMode 0 cursorPos holds item ids directly. Otherwise it indexes indexMap.
                drawFramedIcon(painter, (competitionMode == 0) ? cursorPos[GameState.controlledSide] : indexMap[cursorPos[GameState.controlledSide]], 13, 44);
                drawFramedIcon(painter, (competitionMode == 0) ? cursorPos[1 - GameState.controlledSide] : indexMap[cursorPos[1 - GameState.controlledSide]], 148, 65);

                clipTo(painter, 0, 0, 176, 208);
                drawButton(15, 86, 147, 67, 17, 14150576, 1);

                Painter.setColor(0);
                Painter.drawRect(16, 137, 145, 15);
                Painter.setColor(0xFFFFFF);
                Painter.fillRect(17, 138, 143, 13);

                // The two labels split kitChoice into /2 and %2, and flipped swaps which side
                // gets which. For example, 2 gives 83 on one side and 82 on the other.
                drawLocalizedText(painter, 82 + ((flipped) ? (kitChoice / 2) : (kitChoice % 2)), 62, 142, 2, 1, 2);
                drawLocalizedText(painter, 82 + ((flipped) ? (kitChoice % 2) : (kitChoice / 2)), 114, 142, 2, 1, 2);
                drawMarkerPair(88, 134, 60, 1);

                clipTo(painter, 0, 0, 176, 208);

                Level.rivalSprite.hidden = true;
                // The rival sprite advances every other tick. It is drawn twice, once for each
                // side's index.
                if (animTick % 2 == 0) {
                    Level.rivalSprite.advanceFrame();
                }
                Level.rivalSprite.setAnimation(82, false);
                Level.rivalSprite.sprite.drawSprite(painter, 62, 130, Level.rivalSprite.flipX,
                        Level.rivalSprite.flipY, Level.rivalSprite.frameIndex, GameState.controlledSide);
                Level.rivalSprite.sprite.drawSprite(painter, 114, 130, Level.rivalSprite.flipX,
                        Level.rivalSprite.flipY, Level.rivalSprite.frameIndex, GameState.otherSide);

                drawFooter(3, true, true);
                handleMenuKeys();
                break;
            }

            case 105:
                if (firstFrame) {
                    drawBackdrop(!guestMode, guestMode);
                    drawHud();
                    firstFrame = false;
                    byteMark = 0;
                    // A swapSource of -1 means no comparison. Records are 12 bytes each. Bit i is
                    // set where the selected record is lower than the player's at offset
                    // playerChartSkills[i].
                    if (swapSource != -1) {
                        int targetStart = 0 + selectedItem * 12;
                        int playerStart = 0 + swapSource * 12;
                        for (int i = 0; i < 6; i++) {
                            if (recordData[targetStart + playerChartSkills[i]] < recordData[playerStart + playerChartSkills[i]]) {
                                byteMark |= (byte) (1 << i);
                            }
                        }
                    }
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    Painter.drawImage(menuBackground, 0, 0, 0);
                } else {
                    if (!cameraLocked) {
                        updateDirtyRegion(cameraX, cameraY);
                        drawEntities();
                    } else {
                        drawReplayFrame();
                    }
                    drawBackdrop(false, true);
                }
                drawLineupScreen();

                drawFooter(11, true, !guestMode);

                handleMenuKeys();
                break;

            case 106:
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }

                clipTo(painter, 0, 0, 176, 208);
                drawButton(5, 82, 165, 88, 17, 14150576, 1);
                if (!confirmed)
                    drawTextKey(181, 5, 157, 165, 13);
                if (statsView) {
                    drawConfirmDialog(36, 72, titles[statsPage], 1, 1, false, true);
                    drawIconRow(statsPage, 43, 64);
                    drawMarkerPair(88, 118, 71, 1);
                    // The list scrolls up one pixel per frame. Once its last row rises above y 88,
                    // it restarts at y 148.
                    scrollY--;
                    int steps = 14 - dataBuf[statsPage];
                    if (scrollY + steps * 12 + 3 < 88)
                        scrollY = 148;

                    byte[] offsetList = new byte[16];
                    int idx = 0;
                    // Keeps the first 11 slots, and a later slot only if its value differs from
                    // its own position. The names below are read through this compacted list.
                    for (int i = 0; i < 16; i++) {
                        if (i < 11 || squadSlots[statsPage * 16 + i] != i) {
                            offsetList[idx] = squadSlots[statsPage * 16 + i];
                            idx++;
                        }
                    }
                    for (int i = 0; i < steps; i++) {
                        // Rows outside y 98 to 148 are skipped so text stays inside the box.
                        if (scrollY + i * 12 + 3 < 98 || scrollY + i * 12 + 3 > 148)
                            continue;
                        drawText(painter, (i + 1) + "", 23, scrollY + i * 12 + 3, 2, 0, 0);
                        drawText(painter, (i < 11) ? getString(123 + GameState.teams[statsPage].players[i].role) : getString(394), 43,
                                scrollY + i * 12 + 3, 2, 0, 0);
                        drawText(painter, names[statsPage][offsetList[i]], 93, scrollY + i * 12 + 3, 2, 1, 0);
                        drawText(painter, "" + ((i < 11) ? GameState.teams[statsPage].players[i].tiredness : detailValue) + getString(395),
                                133, scrollY + i * 12 + 3, 2, 0, 0);
                    }
                } else {
                    int item = (competitionMode == 0) ? cursorPos[GameState.controlledSide] : indexMap[cursorPos[GameState.controlledSide]];
                    drawFramedIcon(painter, item, 36, 59);
                    drawText(painter, itemNames[item], 6, 64, 2, 0, 1);
                    item = (competitionMode == 0) ? cursorPos[GameState.otherSide] : indexMap[cursorPos[GameState.otherSide]];
                    drawFramedIcon(painter, item, 130, 59);
                    drawText(painter, itemNames[item], 157, 64, 2, 0, 1);
                    drawText(painter,
                            "" + (flipped ? GameState.homeTeam.score : GameState.awayTeam.score) + getString(388)
                                    + (flipped ? GameState.awayTeam.score : GameState.homeTeam.score),
                            88, 59, 0, 1, 0);

                    Level.titleSprite.sprite.drawSprite(painter, 42, 72, false, false, 5, 0);

                    // Row count: 10 when matchPeriod is 100, 110 when the combined score is over
                    // 100, otherwise 10 plus goalCount event rows. confirmed drops 10 rows.
                    if (matchPeriod == 100) {
                        item = 10;
                    } else {
                        if (GameState.homeTeam.score + GameState.awayTeam.score > 100) {
                            item = 110;
                        } else
                            item = 10 + goalCount;
                    }
                    if (confirmed)
                        item -= 10;
                    int offset = goalCount;

                    scrollY--;
                    if (scrollY + item * 12 + 3 < 88)
                        scrollY = 148;
                    for (int i = 0; i < item; i++) {
                        // Rows below offset are events and the rest are stats. i is shifted by
                        // offset only around the visibility test and the label lookup, so stat
                        // labels come from 162 + stat index. i must be restored before the loop
                        // advances.
                        i -= offset;
                        if (scrollY + (i + offset) * 12 + 3 < 93 || scrollY + (i + offset) * 12 + 3 > 143) {
                            i += offset;
                            continue;
                        }
                        String str = getString(162 + i);
                        if ((i += offset) < offset) {
                            str = "";
                            // Each event takes 6 bytes. Byte 0 differing from byte 2 adds a
                            // prefix. Byte 2 being 0 means side 0, whose name is found by matching
                            // byte 1 against byte 8 of each of 16 records. Byte 3 is -1 for string
                            // 118, -2 for no minute, or otherwise the minute.
                            if (goalLog[i * 6] != goalLog[i * 6 + 2])
                                str += getString(393);
                            if (goalLog[i * 6 + 2] == 0) {
                                int j = 0;
                                while (j < 16) {
                                    if (goalLog[i * 6 + 1] == recordData[0 + j * 12 + 8]) {
                                        str += names[0][j] + " ";
                                        break;
                                    }
                                    j++;
                                }
                            } else
                                str += names[1][goalLog[i * 6 + 1]] + " ";
                            if (goalLog[i * 6 + 3] == -1)
                                str += getString(118);
                            else if (goalLog[i * 6 + 3] != -2)
                                str += " " + goalLog[i * 6 + 3] + "'";
                        }
                        if (i > offset - 1) {
                            int leftValue = matchStats[GameState.controlledSide][i - offset];
                            int rightValue = matchStats[GameState.otherSide][i - offset];
                            if ((i - offset == 8 || i - offset == 9))// shown as percentages
                            {
                                // A zero denominator shows 0% instead of dividing. For example, 3
                                // over 4 shows 75.
                                leftValue = matchStats[GameState.controlledSide][i - offset + 2] == 0 ? 0
                                        : 100 * matchStats[GameState.controlledSide][i - offset] /
                                                matchStats[GameState.controlledSide][i - offset + 2];
                                rightValue = matchStats[GameState.otherSide][i - offset + 2] == 0 ? 0
                                            : 100 * matchStats[GameState.otherSide][i - offset] /
                                                matchStats[GameState.otherSide][i - offset + 2];
                            }
                            // Stat indexes above 7 are the percentages, and the larger of the two
                            // values is drawn highlighted.
                            drawText(painter, leftValue + ((i - offset > 7) ? "%" : " "), 18, scrollY + i * 12 + 10, 2, 0,
                                    (leftValue > rightValue) ? 1 : 0);
                            drawText(painter, rightValue + ((i - offset > 7) ? "%" : " "), 158, scrollY + i * 12 + 10, 2, 2,
                                    (leftValue < rightValue) ? 1 : 0);
                        }
                        // Event text sits 3 pixels down, and stat rows 10 pixels down.
                        drawText(painter, str, 88, scrollY + i * 12 + ((i > offset - 1) ? 10 : 3), 2, 1, 0);
                    }
                }

                drawFooter(7, false, true);
                handleMenuKeys();
                break;

            case 107: {
                if (firstFrame) {
                    drawBackdrop(!guestMode, guestMode);
                    drawHud();
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }
                drawButton(6, 40, 164, 70, 17, 14150576, 1);
                setBounds(0, 32, 100, 70);
                SpriteSheet.drawPixels(painter, bigImage, 0, bigImageWidth, 12, 55, bigImageWidth, bigImageHeight, true);
                SpriteSheet.drawRgbTransformed(painter, bigImage, 0, 12 + bigImageWidth / 2, 55, bigImageWidth, bigImageHeight, true, DirectGraphics.FLIP_HORIZONTAL);
                drawUnits();
                for (int i = 0; i < 2; i++) {
                    Painter.setColor(0);
                    Painter.drawRect(5, 130 + i * 19, 101, 13);
                    Painter.setColor(0xFFFFFF);
                    Painter.fillRect(6, 131 + i * 19, 99, 11);
                    // On a selection change the option animation restarts at frame 4. It then
                    // advances up to frame 6 and holds there.
                    if (lastMove != selectedItem) {
                        lastMove = selectedItem;
                        Level.optionSprite.frameIndex = 4;
                    }
                    if (i == selectedItem && Level.optionSprite.frameIndex != 6) {
                        Level.optionSprite.advanceFrame();
                    }
                    Level.optionSprite.sprite.drawSprite(painter, 42, 141 + i * 19, false, false,
                            i == selectedItem ? Level.optionSprite.frameIndex : 4, 0);
                }
                drawMarkerPair(55, 126 + 19 * selectedItem, 37, 1);
                drawText(painter, descriptions[0], 55, 133, 2, 1, 2);
                drawLocalizedText(painter, 84 + tacticPreset, 55, 153, 2, 1, 2);
                drawSlider(105, 63, 1, tacticDefence);
                drawLocalizedText(painter, 87, 90, 54, 2, 0, 0);
                // Slider values are shown multiplied by 10.
                drawText(painter, "" + tacticDefence * 10, 160, 54, 2, 1, 1);
                drawSlider(105, 86, 0, tacticAttack);
                drawLocalizedText(painter, 85, 90, 77, 2, 0, 0);
                drawText(painter, "" + tacticAttack * 10, 160, 77, 2, 1, 1);
                drawFooter(92, true, !guestMode);
                handleMenuKeys();
                break;
            }

            case 110:
                if (firstFrame) {
                    drawBackdrop(true, false);
                }

                if (!guestMode) {
                    Painter.setClip(0, 0, 176, 208);
                    Painter.setClip(0, 0, 176, 208);
                    drawMenuBackground();
                }

                if (firstFrame) {
                    drawButton(12, 115, 145, 59, 17, 14150576, 1);
                    if (selectedItem == 0) {
                        // The text depends on whether competitionType is below 3. It is drawn only
                        // on the first frame.
                        drawLocalizedText(painter, 153 + ((competitionType < 3) ? 0 : 1) * 2, 88, 125, 2, 1, 0);
                        drawLocalizedText(painter, 157, 88, 138, 2, 1, 0);
                        drawWrappedText(wrapText(getString(158), 135, 2), 88, 151, 9, 1, 1, 0, -1);
                    } else {
                        if (!canContinue || round < 0) {
                            drawWrappedText(getString(154 + ((competitionType < 3) ? 0 : 1) * 2), 88, 135, 9, 1, 1, 0, -1);
                        } else {
                            drawFramedIcon(painter, indexMap[cursorPos[0]], 80, 130);
                            loadTeam(0, indexMap[cursorPos[0]], 0);
                            drawText(painter, titles[0], 88, 149, 2, 1, 0);
                        }
                    }
                }

                menuItemIds = new int[] { 100, 101 };
                drawMenuItems(30, 67, 2, selectedItem, menuItemIds, 0, false);

                // Confirm is enabled for row 0, or once a level has been chosen and canContinue is
                // set.
                drawFooter(101, true, (round != -1 && canContinue) || (selectedItem == 0));
                handleMenuKeys();
                break;

            case 111:
            case 122:
                handleMenuKeys();
                break;

            case 112: {
                drawMenuBackground();
                waveTick++;

                // The text sways horizontally. The offset changes every 4 ticks, over a 32-tick
                // cycle.
                byte[] waveOffsets = new byte[] { 0, 1, 2, 1, 0, -1, -2, -1 };
                drawFooter(139, false, true);

                drawWrappedText(wrapText(getString(400) + getString(27 + competitionType) + getString(401), 160, 0),
                        88 + waveOffsets[waveTick / 4 % 8], 64, 20, 1, 1, 0, -1);

                handleMenuKeys();
                break;
            }

            case 113:
                clipTo(painter, 0, 0, 176, 208);
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                drawMenuBackground();

                if (showExtraPage && extraPageShown) {
                    drawConfirmDialog(37, 55, getString(138), 1, 1, false, false);
                    drawButton(5, 69, 166, 80, 17, 14150576, 1);
                    String advice = wrapText(getString(225), 200, 1);
                    countLines(advice);
                    drawWrappedText(advice, 25, 75, 10, 1, 0, 0, -1);

                    clipTo(painter, 0, 0, 176, 208);

                    Painter.setColor(0);
                    Painter.fillRect(53, 127, 70, 20);
                    Painter.setColor(0xFFA400);
                    Painter.fillRect(54, 128, 69, 19);
                    drawFramedIcon(painter, selectedPlayer, 60, 133);
                    loadTeam(1, selectedPlayer, 0);

                    drawText(painter, titles[1], 83 + 15, 136, 2, 1, 1);
                } else {
                    drawIntro();
                }

                drawFooter(38, false, true);
                handleMenuKeys();
                break;

            case 114:
            case 126:
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                drawMenuBackground();

                // Screen 126 never shows the board, and only screen 114 enables confirm in the
                // footer.
                if (infoPage > 0 && (round > 0 || secondLeg))
                    drawStats();
                else if (round >= 3 && competitionMode != 2 && screenId != 126)
                    drawBracket();
                else
                    drawRanking();

                drawFooter(5 + ((competitionType < 3) ? 0 : 1), screenId == 114, true);
                handleMenuKeys();
                break;

            case 115:
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }

                drawFixtures();

                drawFooter(8, false, true);
                handleMenuKeys();
                break;

            case 116:
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }

                drawFixtures();

                drawFooter(5 + ((competitionType < 3) ? 0 : 1), true, true);
                handleMenuKeys();
                break;

            case 119:
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }
                drawHeader(getString(194));
                drawFooter(25, true, false);
                handleMenuKeys();
                break;

            case 120: {
                if (firstFrame) {
                    drawBackdrop(!guestMode, guestMode);
                    drawHud();
                    firstFrame = false;
                }

                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }

                // Turn states 2 and 6 use the second id set, which is shifted by 3 and has fewer
                // rows and toggles.
                int songsetIdx = matchType != 2 && matchType != 6 ? 0 : 1;

                int rosterCount = guestMode ? (songsetIdx != 0 ? 2 : 5) : 7;
                menuItemIds = new int[rosterCount];
                for (int i = 0; i < rosterCount; i++) {
                    menuItemIds[i] = 33 + i + (songsetIdx != 0 ? 3 : 0);
                }

                int cursor = 93;
                int gap = 17;
                int h = cursor - rosterCount * 8;
                drawButton(8, h, 160, gap * rosterCount + 18, gap, 14150576, 1);

                for (int i = 0; i < rosterCount; i++) {
                    if (i == selectedItem) {
                        Painter.setColor(0);
                        Painter.fillRect(9, h + gap + i * gap, 159, 14);
                        Painter.setColor(0xFFA400);
                        Painter.fillRect(10, h + gap + 1 + i * gap, 159, 13);
                    }
                    // Only the first 4 rows, or the first row in the second set, have an on or off
                    // value box.
                    if (i < ((songsetIdx != 0 ? 1 : 4))) {
                        Painter.setColor(0);
                        Painter.drawRect(99, h + gap + i * gap, 61, 13);
                        Painter.setColor(0xFFFFFF);
                        Painter.fillRect(100, h + gap + 1 + i * gap, 60, 12);
                        if (i == selectedItem)
                            drawMarkerPair(130, h + gap - 3 + i * gap, 20, 1);
                    }

                    drawLocalizedText(painter, menuItemIds[i], 15, h + gap + 4 + i * gap, 2, 0, i == selectedItem ? 1 : 0);

                    if (i < ((songsetIdx != 0 ? 1 : 4))) {
                        // Row 0 shows audioReady in the second set and showNames otherwise.
                        boolean mark = ((i == 0 && ((songsetIdx != 0) ? audioReady : showNames)) ||
                                (i == 1 && radarEnabled) ||
                                (i == 2 && vibrationOn) || (i == 3 && audioReady));
                        drawLocalizedText(painter, 150 + (mark ? 0 : 1), 128, h + gap + 4 + gap * i, 2, 1, 2);
                    }
                }

                drawFooter(23, true, true);
                handleMenuKeys();
                break;
            }

            case 121:
                if (firstFrame) {
                    drawBackdrop(!guestMode, guestMode);
                    firstFrame = false;
                }
                if (!guestMode) {
                    clipTo(painter, 0, 0, 176, 208);
                    drawMenuBackground();
                }

                drawHeader(getString(224));
                drawFooter(37, true, false);

                handleMenuKeys();
                break;

            case 123: {
                Painter.setClip(0, 0, 176, 208);
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                    drawMenuBackground();
                }

                drawConfirm(37, 55, 187 + (fieldReady ? 1 : 0), 1, 1, false, false);
                // The box is taller when fieldReady is set, to fit the longer text.
                drawButton(5, 69, 166, fieldReady ? 120 : 70, 17, 14150576, 1);

                drawTextLines(190 + leaguePhase, 5 + (fieldReady ? 18 : 5), 82, 10, 1, 0, 0, -1);

                drawFooter(187 + (fieldReady ? 1 : 0), true, true);
                // This screen reads its own keys instead of calling handleMenuKeys.
                if (isKeyPressed(8448))
                    setScreen(fieldReady ? 102 : 122);
                if (isKeyPressed(4096))
                    setScreen(110);
                break;
            }

            case 124:
                if (cameraLocked) {
                    drawReplayFrame();
                    drawBackdrop(true, true);
                } else {
                    if ((firstFrame || !(Level.guide.frameIndex == 2))) {
                        drawBackdrop(!guestMode, guestMode);
                        drawHud();
                        firstFrame = false;
                    }

                    if (!guestMode) {
                        drawMenuBackground();
                    }
                }

                menuItemIds = new int[] { 136, 137 };
                drawMenuItems(28, 70, 2, selectedItem, menuItemIds, 0, false);
                // pageOffset was set when this screen was picked from screen 3.
                drawFooter(98 + pageOffset, false, true);
                handleMenuKeys();
                break;

            case 125: {
                clipTo(painter, 0, 0, 176, 208);
                if (firstFrame) {
                    drawBackdrop(true, false);
                    firstFrame = false;
                }

                if (!guestMode) {
                    drawMenuBackground();
                }
                drawButton(6, 36, 163, 137, 13, 14150576, 1);
                int rowIndex = 0;

                Painter.setColor(0);
                Painter.fillRect(8, 154, 160, 18);
                Painter.setColor(0xFFFFFF);
                Painter.fillRect(9, 155, 158, 16);

                drawMarkerPair(88, 153, 64, 1);
                drawText(painter, getString(27 + selectedItem), 88, 160, 2, 1, 2);

                // scrollY is reset every frame, so nothing scrolls here.
                scrollY = 65;
                // cupWinners holds two bytes per entry. A first byte of 1 means the entry has a
                // unit, whose id is the second byte.
                int noMode = (cupWinners[selectedItem * 2] == 1) ? 0 : 1;
                if (noMode == 1) {
                    Painter.setColor(0xFFFFFF);
                    drawWrappedText(wrapText(getString(152), 151, 1), 88, 41, 10, 1, 1, 0, -1);
                } else {
                    loadTeam(0, cupWinners[selectedItem * 2 + 1], 0);
                    String chunk = titles[0] + " " + getString(45);
                    drawIconSpriteOn(painter, cupWinners[selectedItem * 2 + 1], 81, 41);
                    drawText(painter, chunk, 88, 56, 2, 1, 0);
                }

                drawBanner(selectedItem, noMode);

                if (isKeyPressed(64) || isKeyPressed(4)) {
                    // The cursor covers 6 entries. The unit is reloaded right after a change so
                    // the next frame draws the new one.
                    selectedItem = adjustCursor(64, 4, selectedItem, 6, true);
                    loadTeam(0, cupWinners[selectedItem * 2 + 1], 0);
                }

                drawFooter(38, true, false);
                handleMenuKeys();
                break;
            }

            case 129: {
                int firstId = competitionGroup == 0 ? 27 : 30;
                if (firstFrame) {
                    drawBackdrop(true, false);
                    if (!guestMode) {
                        Painter.setClip(0, 0, 176, 208);
                        Painter.setClip(0, 0, 176, 208);
                        drawMenuBackground();
                    }
                    menuItemIds = new int[] { firstId, firstId + 1, firstId + 2 };
                    drawMenuItems(18, 67, 3, selectedItem, menuItemIds, 0, false);
                }
                // The footer id follows competitionGroup in step with the menu ids 27 or 30.
                drawFooter(19 + competitionGroup, true, true);
                handleMenuKeys();
                break;
            }

            case 131:
                if (firstFrame) {
                    drawBackdrop(!guestMode, guestMode);
                    firstFrame = false;
                }
                if (!guestMode) {
                    drawMenuBackground();
                }
                menuItemIds = new int[] { 40, 41, 42 };

                drawMenuItems(18, 60, 3, selectedItem, menuItemIds, 0, false);

                drawFooter(22, true, true);
                handleMenuKeys();
                // Unlike the other menus, this cursor moves after handleMenuKeys.
                selectedItem = adjustCursor(1, 16, selectedItem, 3, true);
                break;

            case 132:
                loadOptions();
                break;

            case 133:
                paintSplash();
                break;

            default:
                break;
        }
        // Advances on every call whatever the screen, so every blink and animation period above
        // counts calls of this method.
        animTick++;
    }
    private static Image bufferImage;
    private static boolean followTarget;
    public static int barY;
    public static boolean replayWritten;

    private static void resetGame() {
        GameState.homeTeam.kit = 0;
        GameState.awayTeam.kit = 1;
        if (matchType == 3) {
            GameState.homeTeam.kit = 1;
        } else if (matchType == 2) {
            GameState.homeTeam.attackShift = customAttack;
            GameState.homeTeam.defenceShift = customDefence;
        }

        GameState.activeTeam = GameState.playerSide = flipped ? 0 : 1;
        GameState.cpuSide = 1 - GameState.playerSide;
        GameState.homeTeam.attacking = flipped;
        GameState.awayTeam.attacking = !flipped;
        GameState.halted = false;
        GameState.eventCount = 0;
        for(int i = 0; i < 12; i++) {
            matchStats[0][i] = 0;
            matchStats[1][i] = 0;
        }

        // The previous scores must be copied before they are zeroed. isMatchOver and
        // isPlayerAhead read previousHomeScore as the earlier home score and previousAwayScore as
        // the earlier away score.
        previousHomeScore = GameState.homeTeam.score;
        previousAwayScore = GameState.awayTeam.score;
        GameState.homeTeam.score = 0;
        GameState.awayTeam.score = 0;
        goalCount = 0;
        GameState.lastEvent = null;
        GameState.restartTaker = null;
        Unit.markedUnit = null;
        Unit.markers[0] = null;
        Unit.markers[1] = null;
        Unit.markerSet[0] = false;
        Unit.markerSet[1] = false;
        GameState.selectedIndex = -1;
        for(int i = 0; i < 2; i++) {
            for(int j = 0; j < 11; j++) {
                GameState.teams[i].players[j].setAnim(0);
                GameState.teams[i].players[j].stop();
                GameState.teams[i].players[j].cooldown = 0;
            }

        }

        for(int i = 0; i < 2; i++) {
            GameState.teams[i].tally = 0;
            GameState.teams[i].streak = 0;
        }

        GameState.replaying = false;
        GameState.scriptStep = mainMenuChoice < 2 ? -2 : -1;
        if(matchType == 4) {
            Level.placeBall(83968, 0);
            moveCamera(true);
            GameState.state = 0;
        } else {
            // In these two modes positions are kept and only event 2 is raised.
            if(matchType != 2 && matchType != 6) {
                GameState.resetPositions();
                GameState.state = -1;
                GameState.previousPlayState = GameState.state;
                if(!confirmed) {
                    panCamera(true, 567, 112, 0, -1);
                    moveCamera(true);
                    selectPictures(0, 2);
                    GameState.triggerEvent(11, GameState.activeTeam, 0, 0);
                    Level.placeBall(0, 0);
                } else {
                    GameState.eventDone = false;
                    GameState.eventTimer = 0;
                    projectToTile(103936, 0, 0);
                    panCamera(true, anchorX, anchorY, 0, -1);
                    moveCamera(true);
                }
                for(int i = 0; i < 11; i++) {
                    Unit unit;
                    (unit = flipped ? GameState.homeTeam.players[i] : GameState.awayTeam.players[i]).worldX = stadiumIndex != 0 ? -150528 : -9728;
                    unit.worldY = stadiumIndex != 0 ? -88576 : -102656;
                    unit.facing = 4;
                    unit.applyPosition(true);
                    unit.highlighted = false;
                    Unit unit1;
                    (unit1 = flipped ? GameState.awayTeam.players[i] : GameState.homeTeam.players[i]).worldX = stadiumIndex != 0 ? -150528 : -7168;
                    unit1.worldY = stadiumIndex != 0 ? -87296 : -102656;
                    unit1.facing = 4;
                    unit1.applyPosition(true);
                    unit1.highlighted = false;
                }
            } else {
                GameState.triggerEvent(2, GameState.activeTeam, 0, 0);
            }
            matchPeriod = 0;
            startNextPhase();
            beginPhase();
            Level leftMarker;
            (leftMarker = Level.leftSprite).setAnimation(stadiumIndex == 0 ? 2 : 3, false);
            leftMarker.worldX = stadiumIndex == 0 ? -8960 : -147968;
            leftMarker.worldY = stadiumIndex == 0 ? -86016 : -75776;
            projectToTile(leftMarker.worldX, leftMarker.worldY, 0);
            leftMarker.screenX = anchorX;
            leftMarker.screenY = anchorY;
            Level rightMarker;
            (rightMarker = Level.rightSprite).setAnimation(stadiumIndex == 0 ? 0 : 1, false);
            rightMarker.worldX = stadiumIndex == 0 ? 7680 : -133888;
            rightMarker.worldY = stadiumIndex == 0 ? -86016 : -91136;
            projectToTile(rightMarker.worldX, rightMarker.worldY, 0);
            rightMarker.screenX = anchorX;
            rightMarker.screenY = anchorY;
        }
        // This overrides the state set above and goes straight to state 99 with home attacking, as
        // endPeriod does after state 4.
        if(confirmed) {
            matchPeriod = 99;
            GameState.kickCount = 0;
            GameState.activeTeam = 0;
            GameState.homeTeam.attacking = true;
            GameState.awayTeam.attacking = false;
            int offsetX = stadiumIndex != 0 ? 20 : 0;
            int offsetY = stadiumIndex != 0 ? -10 : 0;
            // Shift binds looser than addition, so this is (397 + offsetX) << 8. That gives 101632
            // and 256 when stadiumIndex is 0, and 106752 and -2304 otherwise.
            Level.placeBall(397 + offsetX << 8, 1 + offsetY << 8);
            moveCamera(true);
            GameState.triggerEvent(8, GameState.activeTeam, 397 + offsetX << 8, 1 + offsetY << 8);
        }
        replayStart = 0;
        replayEnd = 0;
        replayWritten = false;
        flashing = false;
        if(matchType == 0 || matchType == 3)
            playSound(3);
        clearParticles();
        initParticles();
    }

    public static void leaveMatch() {
        setMode(5);
        if (!cameraLocked)
{
            updateDirtyRegion(cameraX, cameraY);
            drawEntities();
        }
        else
{
            drawReplayFrame();
        }
        drawBackdrop(false, true);
        running = true;
        Unit.lastTouchTime = 0L;
        Unit.touchCount = 0;
        // Sixteen stat slots are reset, but only the first 11 have players.
        for (int i = 0; i < 16; i++)
{
            randomizeStat(0, i);
            if (i < 11)
{
                Unit unit = GameState.homeTeam.players[i];
                GameState.awayTeam.players[i].actionTimer = 0;
                unit.actionTimer = 0;
                GameState.homeTeam.players[i].setAnim(0);
                GameState.awayTeam.players[i].setAnim(0);
            }
        }
    }

    /** Leaves a tutorial: a first match's goes on to the match, Training's back to screen 131. */
    public static void endTutorial() {
        GameState.dialogOpen = false;
        if (mainMenuChoice < 2) {
            matchType = 0;
            setMode(3);
            GameState.showDialog(11, 0, -1, -1);
        } else {
            leaveMatch();
            nextScreen = 131;
            GameState.dialogOpen = true;
        }
    }

    public static boolean isMatchOver() {
        boolean finished = false;

        if (matchPeriod == 2) {
            if (extraTimeEnabled)
{
                // With extraTimeEnabled set, matchPeriod 2 ends the round only when the scores differ.
                // In secondLeg it ends unless this result exactly mirrors the earlier one.
                if ((GameState.homeTeam.score != GameState.awayTeam.score) && !secondLeg)
{
                    finished = true;
                }
                else if (secondLeg && (GameState.awayTeam.score != previousHomeScore || GameState.homeTeam.score != previousAwayScore))
{
                    finished = true;
                }
            }
            else
{
                finished = true;
            }
        }
        else if (matchPeriod == 4) {
            // This follows the same rule as matchPeriod 2, under penaltiesEnabled.
            if (penaltiesEnabled)
{
                if ((GameState.homeTeam.score != GameState.awayTeam.score) && !secondLeg)
{
                    finished = true;
                }
                else if (secondLeg && (GameState.awayTeam.score != previousHomeScore || GameState.homeTeam.score != previousAwayScore))
{
                    finished = true;
                }
            }
            else
{
                finished = true;
            }
        }
        else if (matchPeriod == 99)
{
            finished = true;
        }
        else if (matchPeriod == 100)
{
            finished = true;
        }

        return finished;
    }

    public static void endPeriod() {
        if (isMatchOver())
{
            leaveMatch();
            nextScreen = 106;
            if (playedMatches < 255)
{
                playedMatches++;
            }
        }
        else if (matchPeriod == 4) {
            matchPeriod = 99;
            GameState.kickCount = 0;
            GameState.activeTeam = 0;
            GameState.homeTeam.attacking = true;
            GameState.awayTeam.attacking = false;
            GameState.triggerEvent(8, GameState.activeTeam, 101632, 256);
        }
        else {
            // Any other unfinished state swaps the attacking side and starts the next period.
            GameState.activeTeam = 1 - GameState.activeTeam;
            GameState.homeTeam.attacking = !GameState.homeTeam.attacking;
            GameState.awayTeam.attacking = !GameState.awayTeam.attacking;
            GameState.triggerEvent(2, GameState.activeTeam, 0, 0);
            startNextPhase();
        }

        try
{
            // Failures while stopping sound are ignored, so the state change above stands.
            stopSound();
        }
        catch (Exception e) {
        }
    }

    public static boolean isPlayerAhead() {
        // In state 99 a level score is never a lead.
        if (matchPeriod == 99) {
            if (secondLeg) {
            if ((GameState.homeTeam.score + previousHomeScore) > (GameState.awayTeam.score + previousAwayScore)) {
                    return true;
                }
            }
            else
{
                if (GameState.homeTeam.score > GameState.awayTeam.score)
{
                    return true;
                }
            }

            return false;
        }

        if (!secondLeg) {
            if (GameState.homeTeam.score > GameState.awayTeam.score)
{
                return true;
            }
        }
        else if ((GameState.homeTeam.score + previousHomeScore) > (GameState.awayTeam.score + previousAwayScore)) {
            return true;
        }
        else if ((GameState.homeTeam.score + previousHomeScore) == (GameState.awayTeam.score + previousAwayScore)) {
            if (!flipped) {
                if (GameState.homeTeam.score > previousAwayScore) {
                    return true;
                }
            }
            else if (previousHomeScore > GameState.awayTeam.score) {
                return true;
            }
        }

        return false;
    }

    private static void startNextPhase() {
        // resetGame sets matchPeriod to 0, so the first call makes it period 1.
        matchPeriod++;
        lastTick = 0L;
        clockMinutes = 0;
        if (matchPeriod == 2)
{
            clockMinutes = 45;
        }
        else if (matchPeriod == 4)
{
            clockMinutes = 15;
        }

        clockSeconds = 0;
        timeUp = false;
        announced = false;
        alertShown = false;
        slideOffset = 0;
        displayMinutes = randomInRange(2, matchPeriod == 1 ? 3 : 5);
        displaySeconds = 0;
        // The first two periods run 45 minutes plus the random extra minutes; later periods run
        // exactly 15.
        totalMinutes = matchPeriod <= 2 ? 45 + displayMinutes : 15;
    }

    private static void updateTimer() {
        // While paused the reference time keeps being refreshed, so paused time is never added to
        // lastTick.
        if (frameCounter == 1 || (GameState.state != 0)) {
            lastTimeMillis = System.currentTimeMillis();
            return;
        }

        if (matchType == 2 || matchType == 6)
{
            return;
        }

        if (matchPeriod == 99)
{
            return;
        }

        // Once the period's end has been announced, elapsed time stops accumulating.
        if (!announced)
{
            long currentTimeMillis = System.currentTimeMillis();
            lastTick += currentTimeMillis - lastTimeMillis;
            lastTimeMillis = currentTimeMillis;
            // timeLeftMs real milliseconds map onto 5400 game seconds, so timeLeftMs must be
            // nonzero. Example: with timeLeftMs 180000, 60000 ms elapsed gives 1800 seconds, which
            // is minute 30, second 0.
            clockSeconds = (int)(5400L * lastTick / timeLeftMs);
            clockMinutes = clockSeconds / 60;
            clockSeconds %= 60;
        }

        // This compares period-local minutes. The 45 or 15 offset is added further down.
        if (clockMinutes >= (matchPeriod <= 2 ? 45 : 15)) {
            timeUp = true;
            displayMinutes = totalMinutes - clockMinutes;
            displaySeconds = (60 - clockSeconds) % 60;
            if (displaySeconds == 0)
{
                displayMinutes++;
            }

            // This keeps the countdown from showing negative time.
            if (displayMinutes <= 0) {
                displaySeconds = 0;
                displayMinutes = 0;
            }
        }

        if (clockMinutes >= totalMinutes) {
            // the period only ends once the ball is not in an attacking zone
            boolean canEnd = false;
            if (Level.ball.worldX <= 67584 && Level.ball.worldX >= -67584) {
                canEnd = true;
            } else if (Level.ball.worldX > 67584) {
                if (Unit.ballOwner != null && !GameState.teams[Unit.ballOwner.team.index].attacking
                        && Unit.receiver != null && !GameState.teams[Unit.receiver.team.index].attacking
                        || GameState.state != 0 && GameState.state == 3 && !GameState.teams[Unit.ballOwner.team.index].attacking) {
                    canEnd = true;
                }
            } else if (Level.ball.worldX < -67584 && (Unit.ballOwner != null && GameState.teams[Unit.ballOwner.team.index].attacking
                    && Unit.receiver != null && GameState.teams[Unit.receiver.team.index].attacking
                    || GameState.state != 0 && GameState.state == 3 && GameState.teams[GameState.lastTouchTeam].attacking)) {
                canEnd = true;
            }
            if (canEnd) {
                    if (Unit.ballOwner == null && Unit.focusTarget == null || Unit.ballOwner != null && Unit.ballOwner.action != 13)
{
                        GameState.triggerEvent(9, GameState.activeTeam, Level.ball.worldX, Level.ball.worldY);
                        announced = true;
                    }
            }
            // The clock holds at totalMinutes:00 even on frames where the end event is still
            // waiting for the ball to leave the zones.
            clockMinutes = totalMinutes;
            clockSeconds = 0;
        }

        // Turns period-local minutes into match minutes for drawing and notifyTime. Example:
        // minute 10 of period 2 becomes 55.
        if (matchPeriod == 2)
{
            clockMinutes += 45;
        }
        else if (matchPeriod == 4)
{
            clockMinutes += 15;
        }

        // Redraws when the seconds have moved 15 or more either way or wrapped to 0, so the clock
        // changes about every 15 game seconds.
        if (clockSeconds > lastSecondsLeft + 14 || clockSeconds == 0 || clockSeconds + 14 < lastSecondsLeft) {
            drawMatchClock();
            lastSecondsLeft = clockSeconds;
        }

        // Units are notified only during the first 15 seconds of each game minute.
        if(clockSeconds < 15)
        {
            if(matchType == 4)
            {
                GameState.awayTeam.keeper.notifyTime(clockMinutes);
                return;
            }
            for(int i = 10; i >= 0; i--)
            {
                if(matchType != 6 || GameState.scriptStep < 33 || GameState.homeTeam.players[i].enabled)
                    GameState.homeTeam.players[i].notifyTime(clockMinutes);
                if(matchType == 2 || matchType == 6 && i != 0 && GameState.state == 0 && (GameState.scriptStep < 33 || i != 9))
                {
                    if(i == 0)
                        GameState.awayTeam.keeper.notifyTime(clockMinutes);
                } else
                {
                    GameState.awayTeam.players[i].notifyTime(clockMinutes);
                }
            }

        }
    }

    private static void updateGame() {
        int i;
        // Levels are moved last to first, and only those in state 0 move.
        for (i = Level.entityCount - 1; i >= 0; i--) {
            Level entity;
            if ((entity = Level.entities[i]).state == 0)
{
                entity.move();
            }
        }

        Unit.updateAll();
        // Units are updated before the freeze check; while frozen only ball physics runs.
        if (GameState.isFrozen()) {
            Level.ball.updatePhysics();
            return;
        }

        GameState.updateRules();
        GameState.homeTeam.updateTactics();
        GameState.awayTeam.updateTactics();
        for (i = 10; i >= 0; i--) {
            if (matchType != 6 || GameState.scriptStep < 33 || GameState.homeTeam.players[i].enabled || GameState.scriptStep == 40)
{
                GameState.homeTeam.players[i].update();
            }
            // When an away player is skipped, index 0 still updates the keeper.
            if (matchType != 2 && (matchType != 6 || i == 0 || GameState.state != 0 || GameState.scriptStep >= 33 && i == 9
                    || GameState.showAttackers && (i == 10 || i == 9 || i == 8)))
{
               GameState.awayTeam.players[i].update();
            } else if (i == 0) {
               GameState.awayTeam.keeper.update();
            }
        }

        Level.ball.updatePhysics();
    }

    public static void resetCamera(boolean reset) {
        cameraFollowMode = 0;
        cameraReset = reset;
    }

    /**
     * maxStep is the number of frames the camera waits at the point before following cameraTarget.
     */
    public static void followSprite(boolean reset, Level target, int x, int y, int dist, int maxStep) {
        cameraTarget = target;
        holdTicks = maxStep;
        panCamera(reset, x, y, dist, -1);
        // This must come after panCamera, which clears followAfterPan.
        followAfterPan = true;
    }

    /**
     * When follow is true the target must be a Unit, since moveCamera casts it to read facing.
     */
    public static void followObject(boolean reset, Level target, boolean follow) {
        cameraFollowMode = 1;
        cameraReset = reset;
        cameraTarget = target;
        followTarget = follow;
    }

    /**
     * dir 0..7 leads by 29 and 20 pixels, clockwise from up-left. Any other value, such as -1,
     * adds no lead.
     */
    public static void panCamera(boolean reset, int x, int y, int dist, int dir) {
        switch(dir) {
        case 0:
            x -= 29;
            y -= 20;
            break;
        case 1:
            y -= 20;
            break;
        case 2:
            x += 29;
            y -= 20;
            break;
        case 3:
            x += 29;
            break;
        case 4:
            x += 29;
            y += 20;
            break;
        case 5:
            y += 20;
            break;
        case 6:
            x -= 29;
            y += 20;
            break;
        case 7:
            x -= 29;
            break;
        default:
            break;
        }

        cameraFollowMode = 2;
        cameraReset = reset;
        followAfterPan = false;
        // Subtracting 88 and 104 centres the 176x208 view on the point. Re-requesting the same
        // point keeps the current ease progress.
        if (desiredX == (x - 88) && desiredY == (y - 104))
{
            return;
        }

        desiredX = x - 88;
        desiredY = y - 104;
        desiredX = clamp(desiredX, 0, mapMaxX);
        desiredY = clamp(desiredY, 0, mapMaxY);
        // deltaX and deltaY are per-step moves in 8.8 fixed point. The longer axis moves dist
        // pixels, capped at the distance, and the shorter one is scaled to keep the path straight.
        // Example: distances 100 and 50 with dist 4 give 1024 and 512, which is 4 and 2 pixels per
        // step.
        int absX = Math.abs(desiredX - cameraX);
        int absY = Math.abs(desiredY - cameraY);
        if ((absX == 0) || (absY == 0)) {
            deltaX = clamp(dist, 0, absX) << 8;
            deltaY = clamp(dist, 0, absY) << 8;
        }
        else
{
            if (absX > absY) {
                deltaX = clamp(dist, 0, absX) << 8;
                deltaY = (deltaX * absY) / absX;
            }
            else {
                deltaY = clamp(dist, 0, absY) << 8;
                deltaX = (deltaY * absX) / absY;
            }
        }

        if (desiredX < cameraX)
{
            deltaX = -deltaX;
        }

        if (desiredY < cameraY)
{
            deltaY = -deltaY;
        }

        // Each position is recomputed from startCamX, startCamY and easeStep rather than accumulated.
        easeStep = 1;
        startCamX = cameraX;
        startCamY = cameraY;
    }

    public static void moveCamera(boolean snap) {
        if (cameraReset) {
            snap = true;
            cameraReset = false;
        }

        if (cameraFollowMode == 0)
{
            // The ball owner is followed unless it has held the ball 2 ticks or fewer in open
            // play. In that case the focus target or the ball is followed.
            if ((Unit.ballOwner == null) || ((Unit.holdTime <= 2) && (GameState.state == 0))) {
            if (Unit.focusTarget != null)
{
                if (Unit.ballOwner != null)
{
                    cameraTarget = Unit.ballOwner;
                }
                else
{
                    cameraTarget = Unit.focusTarget;
                }
                followTarget = true;
            }
            else
{
                    cameraTarget = Level.ball;
                    followTarget = false;
                }
            }
            else
{
                cameraTarget = Unit.ballOwner;
                followTarget = true;
            }
        }

        if (cameraFollowMode == 0 || cameraFollowMode == 1) {
            int targetX = cameraTarget.worldX;
            int targetY = cameraTarget.worldY;
            if (cameraFollowMode == 0)
{
                if (GameState.state == 5 || GameState.state == 0)
{
                    targetY = clamp(targetY, -74240, 74240);
                }

                // The camera stays still here, skipping the clamp and the scenery update below.
                if (GameState.state == 3 || (cameraFollowMode == 0 && (Math.abs(Level.ball.worldX) > 140288)))
{
                    return;
                }

                // cameraMoved records whether clamping y changed the target; a clamped target gets
                // no facing lead. In mode 1 it keeps its last value.
                if (targetY == cameraTarget.worldY && targetX == cameraTarget.worldX)
{
                    cameraMoved = false;
                }
                else
{
                    cameraMoved = true;
                }
            }

            projectToTile(targetX, targetY, 0);
            // In follow modes these become the per-frame speed limits used by clampDelta.
            deltaX = anchorX - cameraTarget.screenX;
            deltaY = anchorY - cameraTarget.screenY;
            desiredX = anchorX - 88;
            desiredY = anchorY - 104;
            // lead the view in the direction the followed unit faces
            if (followTarget && !cameraMoved) {
                switch (((Unit)cameraTarget).facing) {
                case 0:
                    desiredX -= 29;
                    desiredY -= 20;
                    break;
                case 1:
                    desiredY -= 20;
                    break;
                case 2:
                    desiredX += 29;
                    desiredY -= 20;
                    break;
                case 3:
                    desiredX += 29;
                    break;
                case 4:
                    desiredX += 29;
                    desiredY += 20;
                    break;
                case 5:
                    desiredY += 20;
                    break;
                case 6:
                    desiredX -= 29;
                    desiredY += 20;
                    break;
                case 7:
                    desiredX -= 29;
                    break;
                }
            }
        }

        // A snap also sets cameraDirty so updateDirtyRegion redraws every tile.
        if (snap) {
            cameraDirty = true;
            cameraX = desiredX;
            cameraY = desiredY;
            velocityX = 0;
            velocityY = 0;
        } else
        if (cameraFollowMode == 2) {
            cameraAtTarget = false;
            int i = startCamX + (deltaX * easeStep >> 8);
            int j = startCamY + (deltaY * easeStep >> 8);
            // Once isSameSideOfLine holds, the camera lands on the target instead of the
            // interpolated point. Arrival is reported on the next frame.
            if (isSameSideOfLine(desiredX, desiredY, cameraX, cameraY, i, j)) {
                cameraX = desiredX;
                cameraY = desiredY;
            } else
            if (cameraX == desiredX && cameraY == desiredY) {
                cameraAtTarget = true;
                // After arriving, a followSprite pan waits holdTicks frames before switching to
                // follow mode.
                if (followAfterPan && --holdTicks <= 0) {
                    if (stadiumIndex == 1 && GameState.state == 11) {
                        panCamera(true, 50, 500, 6, -1);
                    } else {
                        cameraFollowMode = 1;
                        followAfterPan = false;
                        if (GameState.state == 1)
                            cameraReset = true;
                    }
                }
            } else {
                cameraX = i;
                cameraY = j;
                easeStep++;
            }
        } else {
            int i = desiredX - cameraX;
            int j = desiredY - cameraY;
            int k = clampDelta(i, deltaX);
            int l = clampDelta(j, deltaY);
            // A step against the current velocity is dropped, so the camera stops for one frame
            // before reversing.
            if ((velocityX > 0 && k < 0) || (velocityX < 0 && k > 0))
                k = 0;
            if ((velocityY > 0 && l < 0) || (velocityY < 0 && l > 0))
                l = 0;
            cameraX += k;
            cameraY += l;
            velocityX = k;
            velocityY = l;
        }
        // Every mode ends clamped to the map.
        cameraX = clamp(cameraX, 0, mapMaxX);
        cameraY = clamp(cameraY, 0, mapMaxY);
        if(cameraX < 503)
        {
            Level.scenery.screenX = 95;
            Level.scenery.screenY = 496;
        } else
        if(cameraX < 1175)
        {
            Level.scenery.screenX = 913;
            Level.scenery.screenY = 770;
        } else
        if(cameraX < 1848)
        {
            Level.scenery.screenX = 1440;
            Level.scenery.screenY = 46;
        } else
        {
            Level.scenery.screenX = 2258;
            Level.scenery.screenY = 320;
        }
    }

    /**
     * Caps a move at |delta| plus 1 pixel, or plus 2 when the move is 16 or more; moves within
     * |delta| pass unchanged. Example: move 40 with delta 5 gives 7, and move -10 with delta 3
     * gives -4.
     */
    private static int clampDelta(int move, int delta) {
        if (Math.abs(move) > Math.abs(delta)) {
            move = (move < 0 ? -1 : 1) * ((Math.abs(move) < 16 ? 1 : 2) + Math.abs(delta));
        }
        return(move);
    }

    private static void initBuffers() {
        // The buffer is the 176x208 view plus one 16-pixel tile on each axis.
        backdropImage = createScaledImage(192, 224);
        offscreenGraphics = backdropImage.getGraphics();
        directGraphics = DirectUtils.getDirectGraphics(offscreenGraphics);
    }

    private static void updateDirtyRegion(int x, int y) {
        // Tile indices are inclusive, so a view spans 11 or 12 columns and 13 or 14 rows; 12 x 16
        // and 14 x 16 exactly fill the 192x224 buffer.
        int left = x >> 4;
        int top = y >> 4;
        int right = (x + 176) >> 4;
        int bottom = (y + 208) >> 4;
        if (cameraDirty) {
            cameraDirty = false;
            drawMapTiles(left, top, right, bottom);
            dirtyMinX = left;
            dirtyMinY = top;
            dirtyMaxX = right;
            dirtyMaxY = bottom;
        } else {
            if (dirtyMinX != left || dirtyMaxX != right) {
                int from;
                int to;
                // Only newly exposed columns are drawn: left..dirtyMinX-1 when the view moved
                // left, otherwise dirtyMaxX+1..right. Whole-view redraws rely on cameraDirty,
                // which a snap in moveCamera sets.
                if (dirtyMinX >= left && dirtyMaxX >= right) {
                    from = left;
                    to = dirtyMinX - 1;
                } else {
                    from = dirtyMaxX + 1;
                    to = right;
                }
                drawMapTiles(from, top, to, bottom);
                dirtyMinX = left;
                dirtyMaxX = right;
            }
            // Rows are drawn with the new column range after the column pass, so a diagonal scroll
            // draws the corner tiles twice but leaves none stale.
            if (dirtyMinY != top || dirtyMaxY != bottom) {
                int from;
                int to;
                if (dirtyMinY >= top && dirtyMaxY >= bottom) {
                    from = top;
                    to = dirtyMinY - 1;
                } else {
                    from = dirtyMaxY + 1;
                    to = bottom;
                }
                drawMapTiles(left, from, right, to);
                dirtyMinY = top;
                dirtyMaxY = bottom;
            }
        }
        // the backdrop buffer wraps around, so the view may need up to four blits
        int srcX = x % 192;
        int srcY = y % 224;
        int srcRight = (x + 176) % 192;
        int srcBottom = (y + 208) % 224;
        // srcRight exceeds srcX only when the view does not cross the buffer's right edge. They
        // are never equal, since 176 is not a multiple of 192. Example: x = 100 gives srcX 100 and
        // srcRight 84, so 92 columns come from 100..191 and the next 84 from 0..83, drawn at x 92.
        // With x = 16, srcRight is 0 and the second blit has zero width.
        if (srcRight > srcX) {
            if (srcBottom > srcY) {
                drawBackdrop(srcX, srcY, 176, 208, 0, 0);
            } else {
                drawBackdrop(srcX, srcY, 176, 208 - srcBottom, 0, 0);
                drawBackdrop(srcX, 0, 176, srcBottom, 0, 208 - srcBottom);
            }
        } else if (srcBottom > srcY) {
            drawBackdrop(srcX, srcY, 176 - srcRight, 208, 0, 0);
            drawBackdrop(0, srcY, srcRight, 208, 176 - srcRight, 0);
        } else {
            drawBackdrop(srcX, srcY, 176 - srcRight, 208 - srcBottom, 0, 0);
            drawBackdrop(srcX, 0, 176 - srcRight, srcBottom, 0, 208 - srcBottom);
            drawBackdrop(0, srcY, srcRight, 208 - srcBottom, 176 - srcRight, 0);
            drawBackdrop(0, 0, srcRight, srcBottom, 176 - srcRight, 208 - srcBottom);
        }
        Painter.setClip(0, 0, 176, 208);
        Painter.clipRect(0, 0, 176, 208);
    }

	public static int[] unlockedCupNames;

	public static Image[] images;

	private static short[] teamFlagPixels;
	private static boolean needRedraw;
	private static boolean needFlush;
	private static boolean alwaysRedraw;
	private static boolean frameDrawn;
	private static boolean frameSkipped;
	public static int activeLayer;
	private static int forwardSteps;

	/**
	 * Redraws map cells col..endCol by row..endRow into a wrapping target of 192 by 224 pixels (12
	 * by 14 tiles of 16), shown at double scale, so only changed cells need redrawing when
	 * scrolling.
	 */
	private static void drawMapTiles(int col, int row, int endCol, int endRow) {
		int cellOffset = row * 144 + col;
		// Skips from the cell after endCol to col on the next 144-wide map row; e.g. col 2, endCol
		// 11 draws 10 cells, then adds 134, for 144 in all.
		int nextRowGap = 144 - endCol + col - 1;

		int py = row << 4;
		py %= 224;
		int px = col << 4;
		px %= 192;

		for (int r = row; r <= endRow; ++r) {
			int tx = px;
			for (int c = col; c <= endCol; ++c) {
				int tile = mapData[cellOffset];

				// Bits 7 and 6 are the flip flags; the low 6 bits are the frame in a sheet 5 tiles
				// wide.
				int opt = tile & 252; // 0xFC
				int frameId = tile & 63; // 0x3F
				int dup = mapData[7344 + cellOffset]; // second layer tile, -1 when empty

				int flip = SpriteSheet.transformFlags((opt & 128) != 0, (opt & 64) != 0);
				// one flip bit per tile of the second layer
				int transform = mapData[14688 + (cellOffset >> 3)];

				// Splits the frame into sheet row and column; e.g. frame 12 gives row 2, column 2,
				// i.e. pixel (32, 32).
				int y = frameId / 5;
				frameId -= y * 5;
				int x = frameId << 4;
				y <<= 4;

				offscreenGraphics.setClip(tx * 2, py * 2, 32, 32);
				offscreenGraphics.clipRect(tx * 2, py * 2, 32, 32);

				// A flipped draw mirrors the whole sheet, so the source tile is measured from the
				// far edge; the sheet is held at double scale, hence the halving.
				if((flip & DirectGraphics.FLIP_HORIZONTAL) != 0 || flip == DirectGraphics.ROTATE_180) {
					x = (sceneBuffer.getWidth() / 2) - x - 16;
				}

				if((flip & DirectGraphics.FLIP_VERTICAL) != 0 || flip == DirectGraphics.ROTATE_180) {
					y = (sceneBuffer.getHeight() / 2) - y - 16;
				}

				if(flip == 0) {
					bufferGraphics.drawImage(sceneBuffer, -x * 2, -y * 2, Graphics.TOP | Graphics.LEFT);
				} else {
					bufferDirectGraphics.drawImage(sceneBuffer, -x * 2, -y * 2, Graphics.TOP | Graphics.LEFT, flip);
				}
				// The cell is first cut from the sheet into scratchTile and then copied, so the
				// flip applies to this one tile only.
				offscreenGraphics.drawImage(scratchTile, tx * 2, py * 2, Graphics.TOP | Graphics.LEFT);

				if (dup != -1) {
					boolean flipHorizontal = ((dup & 128) != 0);
					// Each byte of the flip table holds the vertical flag for 8 consecutive cells,
					// picked by offset mod 8.
					boolean flipVertical = (transform & 1 << cellOffset % 8) != 0;
					flip = SpriteSheet.transformFlags(flipHorizontal, flipVertical);
					// The second layer keeps its flag in bit 7 and the frame in the low 7 bits, on
					// a sheet 8 tiles wide; e.g. 19 gives row 2, column 3.
					dup &= 127;
					x = dup / 8;
					frameId = dup - x * 8;
					int xx = frameId << 4;
					int yy = x << 4;

					// The scan length is the layer width, and the offset is doubled because the
					// pixels are held at double scale.
					directGraphics.drawPixels(layerTiles[activeLayer], true
							, xx * 2 + yy * layerX[activeLayer] * 2,
							layerX[activeLayer], tx * 2, py * 2, 16 * 2, 16 * 2, flip, DirectGraphics.TYPE_USHORT_4444_ARGB);
				}
				cellOffset++;
				tx += 16;
				// Wraps the target column so drawing continues on the left edge of the ring.
				if (tx >= 192) {
					tx -= 192;
				}
			}
			cellOffset += nextRowGap;
			py += 16;
			if (py >= 224) {
				py -= 224;
			}
		}
	}

	private static void drawBackdrop(int camX, int camY, int w, int h, int x, int y) {
		if (GameState.state == 11) {
			Painter.setClip(0, 24, 176, 160);
			Painter.clipRect(0, 24, 176, 160);
		} else {
			Painter.setClip(0, 0, 176, 208);
		}
		Painter.clipRect(0, 0, 176, 208);
		// Intersects with the screen clip set above, so the backdrop never spills past the visible
		// area.
		Painter.clipRect(x, y, w, h);
		Painter.drawImage(backdropImage, x - camX, y - camY, 0);
	}

	/**
	 * Each map ends with width, height and a trailing value; the 3-element entries are empty 0 by
	 * 0 maps.
	 */
	private static void initTiles() {
		// Hardcoded tile vectors
		cardTiles[0] = new short[3];
		cardTiles[0][0] = cardTiles[0][1] = 0;
		cardTiles[0][2] = 1;

		cardTiles[1] = new short[133];
		cardTiles[1][130] = 13;
		cardTiles[1][131] = 10;
		cardTiles[1][132] = 1;

		int scrModOffs = 0;
		int tileWriteOffset = 0;
		// Takes every second cell of every second row from the first team's flag in teamFlagPixels, 26
		// wide (52 entries per two rows), giving 13 by 10, which is then doubled to 26 by 20.
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 13; col++) {
				cardTiles[1][tileWriteOffset++] = teamFlagPixels[scrModOffs++];
				scrModOffs++;
			}
			scrModOffs += 26;
		}
		cardTiles[1] = scaleTiles(cardTiles[1], 2);

		cardTiles[2] = new short[3];
		cardTiles[2][0] = cardTiles[2][1] = 0;
		cardTiles[2][2] = 1;
		cardTiles[4] = new short[3]; 
		cardTiles[4][0] = cardTiles[4][1] = 0;
		cardTiles[4][2] = 1;

		cardTiles[5] = new short[133];
		cardTiles[5][130] = 13;
		cardTiles[5][131] = 10;
		cardTiles[5][132] = 1;

		// Starts 20 rows down teamFlagPixels, at the second team's flag.
		scrModOffs = 20 * 26;
		tileWriteOffset = 0;
		for (int row = 0; row < 10; row++) {
			for (int col = 0; col < 13; col++) {
				cardTiles[5][tileWriteOffset++] = teamFlagPixels[scrModOffs++];
				scrModOffs++;
			}
			scrModOffs += 26;
		}
		cardTiles[5] = scaleTiles(cardTiles[5], 2);

		cardTiles[6] = new short[3];
		cardTiles[6][0] = cardTiles[6][1] = 0;
		cardTiles[6][2] = 1;
	}

	/**
	 * Nearest-neighbour upscale that keeps the trailer; e.g. 13 by 10 at factor 2 gives 520 cells
	 * plus 3. Overwrites mapWidth and mapHeight as a side effect.
	 */
	private static short[] scaleTiles(short[] tiles, int factor) {
		setMapSize(tiles);

		int newWidth = mapWidth * factor;
		int newHeight = mapHeight * factor;

		short[] scaled = new short[newWidth * newHeight + 3];
		scaled[newWidth * newHeight] = (short) newWidth;
		scaled[newWidth * newHeight + 1] = (short) newHeight;
		scaled[newWidth * newHeight + 2] = tiles[tiles.length - 1];

		for (int tileRow = 0; tileRow < mapHeight; tileRow++) {
			for (int tileCol = 0; tileCol < mapWidth; tileCol++) {
				int tileValue = tiles[tileCol + tileRow * mapWidth];
				int scaledX = tileCol * factor;
				int scaledY = tileRow * factor;

				for (int dy = 0; dy < factor; dy++) {
					for (int dx = 0; dx < factor; dx++) {
						scaled[scaledX + dx + (scaledY + dy) * newWidth] = (short) tileValue;
					}
				}
			}
		}
		return scaled;
	}

	/**
	 * Converts each non-empty layer to byte maps of palette indices, collecting up to 20 distinct
	 * opaque values, then builds 3 frames of 144 pixels for each value.
	 */
	private static void buildCellFrames(short[][] pictures) {
		int[] colorPalette = new int[20];
		int colorCount = 0;

		for (int layer = 0; layer < 8; layer++) {
			if (pictures[layer] == null)
				continue;

			setMapSize(pictures[layer]);

			pictureMaps[layer] = new byte[mapWidth * mapHeight + 3];
			pictureMaps[layer][mapWidth * mapHeight] = (byte) mapWidth;
			pictureMaps[layer][mapWidth * mapHeight + 1] = (byte) mapHeight;
			pictureMaps[layer][mapWidth * mapHeight + 2] = (byte) pictures[layer][pictures[layer].length - 1];

			for (int tileRow = 0; tileRow < mapHeight; tileRow++) {
				for (int tileCol = 0; tileCol < mapWidth; tileCol++) {
					int tileValue = pictures[layer][tileCol + tileRow * mapWidth];

					// Any of the top 4 bits set means opaque; an all-zero alpha nibble becomes -1,
					// an empty cell.
					if ((tileValue & 61440) != 0) { // 0xF000
						int paletteIndex;

						if (colorCount == 0) {
							colorPalette[0] = tileValue;
							paletteIndex = 0;
							pictureMaps[layer][tileCol + tileRow * mapWidth] = 0;
							colorCount = 1;
						} else {
							for (paletteIndex = 0; paletteIndex < colorCount; paletteIndex++) {
								if (colorPalette[paletteIndex] == tileValue)
									break;
							}

							// When 20 values are already held, a new value leaves its cell at 0
							// from array creation, i.e. palette entry 0.
							if (paletteIndex < 20) {
								if (paletteIndex >= colorCount) {
									colorPalette[paletteIndex] = tileValue;
									++colorCount;
								}
								pictureMaps[layer][tileCol + tileRow * mapWidth] = (byte) paletteIndex;
							}
						}
					} else {
						pictureMaps[layer][tileCol + tileRow * mapWidth] = -1;
					}
				}
			}
		}

		short[] frameBuffer = new short[cellIndices.length];
		// Needs cellIndices to hold at least 3 frames of 144 pixels.
		cellFrames = new short[colorCount * 3][144];

		for (int i = 0; i < colorCount; i++) {
			fillCellPixels(frameBuffer, colorPalette[i]);

			for (int frame = 0; frame < 3; frame++) {
				System.arraycopy(frameBuffer, frame * 144, cellFrames[i * 3 + frame], 0, 144);
			}
		}
	}

	/**
	 * Every 50 ticks reveals more cells of the next picture; the switch only happens once fillCells
	 * has revealed all of them.
	 */
	private static void advancePicture() {
		if (tickCount >= shuffleDeadline || (mapWidth == 0 || mapHeight == 0)) {
			int nextPicture = nextPictureIndex();
			if (fillCells(pictureMaps[nextPicture], pictureMaps[nextPicture][pictureMaps[nextPicture].length - 1])) {
				shuffleDeadline = tickCount + 50L;
				currentPicture = nextPicture;
				preparePicture(pictureMaps[currentPicture]);
			}
		}
	}

	private static void loadCells(byte[] picture) {
		preparePicture(picture);

		for (int row = 0; row < 20; row++) {
			for (int col = 0; col < 50; col++) {
				if (col < mapWidth && row < mapHeight) {
					setCell(col, row, picture[col + row * mapWidth]);
				} else {
					setCell(col, row, -1);
				}
			}
		}
	}

	public static void selectPictures(int startPicture, int count) {
		shuffleDeadline = tickCount + 50L;
		firstPicture = startPicture;
		pictureCount = count;
		currentPicture = firstPicture;
		loadCells(pictureMaps[currentPicture]);
	}

	private static void setMapSize(short[] tiles) {
		mapWidth = tiles[tiles.length - 3];
		mapHeight = tiles[tiles.length - 2];
	}

	private static void preparePicture(byte[] picture) {
		mapWidth = picture[picture.length - 3];
		mapHeight = picture[picture.length - 2];

		byte[] nextPicture = pictureMaps[nextPictureIndex()];
		if (nextPicture != null) {
			int nextWidth = nextPicture[nextPicture.length - 3];
			int nextHeight = nextPicture[nextPicture.length - 2];

			if (nextWidth < mapWidth) {
				nextWidth = mapWidth;
			}
			if (nextHeight < mapHeight) {
				nextHeight = mapHeight;
			}

			// Covers the larger of both maps so cells outside the next map also get cleared.
			cursorStep = nextWidth * nextHeight;
			for (int i = 0; i < cursorStep; i++) {
				// Packs x in the high byte and y in the low byte; e.g. width 13, i = 27 gives
				// 0x0102.
				shuffleOrder[i] = (short) (i % nextWidth << 8 | i / nextWidth & 255);
			}
		}
	}

	private static int nextPictureIndex() {
		return currentPicture < firstPicture + pictureCount - 1 ? currentPicture + 1 : firstPicture;
	}

	private static boolean fillCells(byte[] picture, int revealMode) {
		byte width = picture[picture.length - 3];
		byte height = picture[picture.length - 2];

		// Only a trailing value of 1 reveals cells, at most 30 per call; any other value never
		// completes.
		if (revealMode == 1) {
			for (int j = 0; j < 30; j++) {
				if (cursorStep <= 0) {
					return true;
				}
				int cellIndex = GameCanvas.randomInRange(0, cursorStep - 1);
				int x = shuffleOrder[cellIndex] >> 8 & 255;
				int y = shuffleOrder[cellIndex] & 255;
				if (x < width && y < height) {
					setCell(x, y, picture[x + y * width]);
				} else {
					setCell(x, y, -1);
				}
				// Removes the picked entry by shifting, so each cell is revealed once.
				for (int k = cellIndex + 1; k < cursorStep; k++) {
					shuffleOrder[k - 1] = shuffleOrder[k];
				}
				--cursorStep;
			}
		}
		return false;
	}

	private static void setCell(int x, int y, int tileIndex) {
		int tile = tileIndex;
		if (tileIndex != -1) {
			int col = GameCanvas.randomInRange(0, 2);
			// The tile index fits the low 5 bits; the random shade goes in bits 5 and up and picks
			// one of the 3 frames.
			tile = tileIndex | col << 5;
		}
		cellCodes[x + y * 50] = (byte) tile;
	}

	/**
	 * Draws the 50 by 20 cell grid as a slanted layout: each column steps 6 right and 2 up, each
	 * row by colOffset and rowOffset.
	 */
	private static void drawCells(int startX, int startY, boolean slide) {
		try {
			int lastTile = 0;

			int colOffset;
			int rowOffset;
			if (slide) {
				colOffset = 6;
				rowOffset = 2;
			} else {
				colOffset = 2;
				rowOffset = 3;
			}

			int currentX = startX;
			int currentY = startY;
			int index = 0;

			for (int row = 0; row < 20; row++) {
				int x = currentX;
				int y = currentY;

				for (int col = 0; col < 50; col++) {
					int tileCode = cellCodes[col + index];
					if (tileCode != -1) {
						int tileIndex = tileCode & 0x1F;
						int colIndex = (tileCode & 0xE0) >> 5;
						if (x + 9 < 0 || y + 24 >= 208) {
							// The advance at the loop bottom is bypassed by continue, so it is
							// repeated here.
							x += 6;
							y -= 2;
							continue;
						}

						// Past the right edge or above the top band, the rest of the row is off
						// screen too.
						if (x >= 176 || y + 4 < 24) {
							break;
						}

						if (slide) {
							int adjustedTile = (tileIndex >> 0) * 3 + 1;
							// The sliding view always uses the middle frame instead of the stored
							// shade.
							SpriteSheet.drawPixels(painter, cellFrames[adjustedTile], 0, 9, x, y, 18, 8, true);
						} else {
							int adjustedTile = (tileIndex >> 0) * 3 + colIndex;
							SpriteSheet.drawPixels(painter, cellFrames[adjustedTile], 0, 9, x, y, 18, 8, true);
						}
					}

					x += 6;
					y -= 2;
				}

				currentX += colOffset;
				currentY += rowOffset;
				index += 50;
			}
		} catch (Exception e) {
			// Silently ignore rendering errors
		}
	}

	private static void loadTileSet(String filename) throws Exception {
		DataInputStream input = new DataInputStream(openCompressedResource(filename));
		input.skipBytes(8);
		int originX = GameCanvas.readLittleUnsignedShort(input);
		int originY = GameCanvas.readLittleUnsignedShort(input);
		input.skipBytes(10);
		int flags = input.readUnsignedByte();
		int maxFrameMask = input.readUnsignedByte();
		// log is the number of bits for a palette index; e.g. 5 entries give log 3 and mask 7.
		int countTemp = maxFrameMask - 1;
		int divMask = 1;
		int log = 0;
		while (countTemp != 0) {
			countTemp >>= 1;
			divMask <<= 1;
			log++;
		}
		divMask--;

		short[] colorPalette = new short[maxFrameMask];
		short maxFrameSize = 0;

		for (int i = 0; i < maxFrameMask; i++) {
			int colorValue = GameCanvas.readLittleShort(input);
			short colorSize;

			if ((colorValue & 61440) == 0) {
				colorSize = -1;
			} else {
				colorSize = (short) ((colorValue & 240) >> 4);
				if (maxFrameSize < colorSize) {
					maxFrameSize = colorSize;
				}
			}
			colorPalette[i] = colorSize;
		}

		cellWeights = new int[colorPalette.length];

		for (int i = 0; i < colorPalette.length; i++) {
			if (colorPalette[i] == -1) {
				cellWeights[i] = -1;
			} else {
				// Scales the colour's bits 4 to 7 to 0..16 relative to the largest.
				cellWeights[i] = (colorPalette[i] << 4) / maxFrameSize;
			}
		}

		input.skipBytes(4);
		int i = 0;

		// Every source pixel becomes 2 by 2, so the buffer holds four times width times height.
		int maxIdx = (originX * originY * 2) * 2;
		int j = 0, k = 0;
		int rowIdx = originX * 2;

		cellIndices = new int[maxIdx];

		// run-length data, each pixel doubled in both directions
		while (i < maxIdx) {
			int frameCount = input.readUnsignedByte() & 255;
			// High bits hold the run length minus one, low bits the palette index; the loop below
			// runs cur + 1 times.
			int cur = frameCount >> log;
			int lastValue = frameCount & divMask;

			while (true) {
				if (cur-- < 0) {
					break;
				}
				cellIndices[i] = lastValue;
				cellIndices[i + rowIdx] = lastValue;
				++i;
				cellIndices[i] = lastValue;
				cellIndices[i + rowIdx] = lastValue;
				++i;
				++j;
				if (j == originX) {
					j = 0;
					// Skips the duplicate row already filled through rowIdx.
					i += rowIdx;
				}
			}
		}

		input.close();
	}

	private static void fillCellPixels(short[] pixels, int color) {
		for (int i = 0; i < pixels.length; i++) {
			int frameIdx = cellIndices[i];
			int frameCode = cellWeights[frameIdx];

			if (frameCode == -1) {
				pixels[i] = 0;
			} else {
				pixels[i] = (short) color;
			}
		}
	}

	public static void initParticles() {
		particleCount = 60;
		for (int i = 0; i < 60; i++) {
			// nextInt() % 100 ranges -99..99, so x starts in -174..174; size ends in 1..11 and
			// speed in -1..7.
			particleX[i] = (short) (random.nextInt() % 100 * 176 / 100);
			particleY[i] = (short) (random.nextInt() % 100 * 208 / 100);
			particleSize[i] = (byte) (6 + random.nextInt() % 100 * 6 / 100);
			particleSpeed[i] = (byte) (3 + random.nextInt() % 100 * 5 / 100);
			particleColors[i] = GameCanvas.randomInRange(0, 16777215);
		}

		// One special particle in each block of 20; specialTimers must already be allocated.
		if (specialParticles == null) {
			specialParticles = new int[3];
			for (int i = 0; i < 3; i++) {
				specialParticles[i] = GameCanvas.randomInRange(20 * i, 20 * (i + 1) - 1);
				specialTimers[i] = GameCanvas.randomInRange(0, 8);
				particleSize[specialParticles[i]] = 12;
			}
		}
	}

	private static void updateParticles() {
		particlesActive = true;

		if (specialParticles == null) {
			specialParticles = new int[3];
			int digits = 0;
			for (int i = 0; i < 3; i++) {
				specialParticles[i] = GameCanvas.randomInRange(20 * i, 20 * (i + 1) - 1);
				specialTimers[i] = GameCanvas.randomInRange(0, 8);
				particleSize[specialParticles[i]] = 12;
			}
		}

		int digits = 0;
		int direction = 0;

		if (driftTimer > 1) {
			--driftTimer;
		} else {
			// Drift is held for 121..279 calls; particleDrift lies in -9..9 and a negative value turns
			// the sprites around.
			driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
			particleDrift = random.nextInt() % 100 / 10;
		}

		if (particleDrift < 0) {
			direction = 1;
		}

		for (int i = 0; i < 60; ++i) {
			int specialIndex = -1;
			for (int j = 0; j < 3; j++) {
				if (i == specialParticles[j]) {
					specialIndex = j;
					break;
				}
			}

			if (i % 9 == 0) {
				// One random int supplies a digit for each of 9 particles; digits are negative
				// when it is, so slowdowns come more often than speedups.
				digits = random.nextInt();
			}

			// Size doubles as fall speed.
			particleY[i] += particleSize[i];
			if (particleY[i] > 208) {
				particleY[i] = 0;
				if (specialIndex != -1) {
					specialTimers[specialIndex] = 0;
				}
			}

			particleX[i] += particleSpeed[i] + particleDrift;
			if (particleX[i] > 176) {
				particleX[i] = 0;
			}
			if (particleX[i] < 0) {
				particleX[i] += 176;
			}

			int digit = digits % 10;
			digits /= 10;

			if (digit > 8) {
				particleSpeed[i]++;
			}
			if (digit < 2) {
				--particleSpeed[i];
			}
			if (particleSpeed[i] < 0) {
				particleSpeed[i] = 0;
			}
			if (particleSpeed[i] > 5) {
				particleSpeed[i] = 4;
			}

			if (specialIndex != -1) {
				SpriteSheet sprite = SpriteSheet.sheets[8];
				Painter painter = GameCanvas.painter;
				int frame = 8;

				if (specialTimers[specialIndex] < 9) {
					// The timer plays frames 0..8 once, then holds frame 8 until the particle
					// wraps to the top.
					frame = specialTimers[specialIndex]++;
				}

				sprite.drawFrame(painter, 0, frame, particleX[i], particleY[i], direction, 0, 0);
			} else {
				Painter.setColor(particleColors[i]);
				int w = GameCanvas.randomInRange(1, 4);
				int h = GameCanvas.randomInRange(1, 4);
				Painter.fillRect(particleX[i], particleY[i], w, h);
			}
		}
	}

	private static void updateBackground() {
		if (driftTimer > 1) {
			--driftTimer;
		} else {
			driftTimer = 200 + random.nextInt() % 100 * 80 / 100;
			particleDrift = random.nextInt() % 100 / 10;
		}

		Painter.setColor(0xFFFFFFFF);

		int xStep, yStep, hFade;

		if (screenId != 50 || replayPlaying) {
			xStep = 1;
			yStep = 1;
			hFade = particleDrift;
		} else if (currentCursor != replayEnd && currentCursor != replayStart && forwardSteps > 0) {
			if (isKeyDown(64) || isKeyPressed(64)) {
				xStep = -1;
				yStep = -1;
				hFade = -particleDrift;
			} else if (!isKeyDown(4) && !isKeyPressed(4)) {
				xStep = 0;
				yStep = 0;
				hFade = 0;
			} else {
				xStep = 1;
				yStep = 1;
				hFade = particleDrift;
			}
		} else {
			xStep = 0;
			yStep = 0;
			hFade = 0;
		}

		int rectSize = 1;

		// particleCount must not exceed 60; the loops keep each point inside the window at
		// cameraX, cameraY so it scrolls with the view.
		for (int i = 0; i < particleCount; i++) {
			if (particleSpeed[i] > 0) {
				particleX[i] += xStep;
			} else {
				particleX[i] -= xStep;
			}

			particleX[i] += (short) (hFade >> 1);
			particleY[i] += yStep;

			while (particleY[i] < cameraY) {
				particleY[i] += 208;
			}
			while (particleY[i] > cameraY + 208) {
				particleY[i] -= 208;
			}
			while (particleX[i] > cameraX + 176) {
				particleX[i] -= 176;
			}
			while (particleX[i] < cameraX) {
				particleX[i] += 176;
			}

			Painter.fillRect(particleX[i] - cameraX, particleY[i] - cameraY, rectSize, rectSize);

			// A second, larger dot offset by (28, 36) doubles the density without more state.
			int x2 = particleX[i] + 28;
			int y2 = particleY[i] + 36;

			if (x2 > cameraX + 176) {
				x2 -= 176;
			}

			if (y2 > cameraY + 208) {
				y2 -= 208;
			}

			Painter.fillRect(x2 - cameraX, y2 - cameraY, rectSize + 1, rectSize + 1);
		}
	}

	private static void updateScrollSprites() {
		Painter.setColor(-2368549);
		int halfStep = particleCount >> 1;
		int xStep, yStep;

		if (screenId != 50 || replayPlaying) {
			xStep = -9;
			yStep = 15;
		} else if (currentCursor != replayEnd && currentCursor != replayStart && forwardSteps > 0) {
			if (isKeyDown(64) || isKeyPressed(64)) {
				xStep = 9;
				yStep = -15;
			} else if (isKeyDown(4) || isKeyPressed(4)) {
				xStep = -9;
				yStep = 15;
			} else {
				xStep = 0;
				yStep = 0;
			}
		} else {
			xStep = 0;
			yStep = 0;
		}

		// Draws each streak 3 left and 8 down from its point.
		for (int i = 0; i < halfStep; i++) {
			particleX[i] += xStep;
			particleY[i] += yStep;
			while (particleY[i] < cameraY) {
				particleY[i] += 208;
			}
			while (particleY[i] > cameraY + 208) {
				particleY[i] -= 208;
			}
			while (particleX[i] > cameraX + 176) {
				particleX[i] -= 176;
			}
			while (particleX[i] < cameraX) {
				particleX[i] += 176;
			}

			Painter.drawLine(particleX[i] - cameraX,
					particleY[i] - cameraY, particleX[i] - cameraX - 3,
					particleY[i] - cameraY + 8);
		}
	}

	// == Resource Data ======================================
	public static short[] imageData;
	public static byte[] resourceData;
	private static boolean loaded;
	public static int[][] grid;
	public static int menuIndex;
	private static int counter;
	private static int targetX;
	private static int targetY;

	// == Messages ===========================================
	private static boolean resumeRequested;
	public static int commentId;
	public static int textIndex;
	public static boolean panelMode;
	public static int selectedTeam;
	public static int keyCode;
	public static int keyState;
	public static int menuTimer;
	private static boolean keyUp;
	private static boolean keyDown;
	private static boolean keyLeft;
	private static boolean keyRight;
	private static boolean keyFire;
	public static int scrollOffset;
	public static int scrollTarget;
	public static int scrollSpeed;
	public static int radarMode;
	public static int cutsceneType;
	public static boolean refreshRequested;

	// == Crowd Animation ====================================
	public static int crowdState;
	public static int crowdLevel;
	public static int crowdTarget;
	private static int ballAnimCounter;

	// == Effects And HUD ====================================
	public static boolean specialShotActive;
	private static boolean drawHud;
	public static String commentText;
	public static boolean trailEnabled;
	public static int cutsceneTime;
	public static int cutsceneStart;
	public static boolean showPathMarker;
	public static int roundCount;
	public static int pointerX;
	public static int pointerY;
	public static int pointerState;

	/**
	 * Builds a draw list sorted by screen y so nearer entities overlap farther ones, then draws it
	 * and advances animations. Entities with state 2 skip the list and are drawn at once,
	 * under everything sorted.
	 */
	private static void drawEntities() {
		beginReplayFrame();
		Level.drawCount = 0;
		// Stays 0 unless a ball passes the filter, and is written back to the ball after the loop
		// either way.
		int savedX = 0;
		int savedY = 0;
		for (int index = 0; index < Level.entityCount; index++) {
			Level entity;
			if ((entity = Level.entities[index]).state != 3
					&& (entity != Level.celebrationLeft && entity != Level.celebrationRight || GameState.state == 11)
					&& (entity != Level.referee || GameState.subPhase == 12 || GameState.subPhase == 2) && (entity.kind != 12 || GameState.state == 9 && matchPeriod == 100
					|| GameState.state == 13 || GameState.subPhase == 1 || GameState.subPhase == 2 || GameState.subPhase == 12) && (entity.kind != 13 || (GameState.state == 11
					|| GameState.state == 13 || GameState.state == 1 || GameState.state == 9
					|| (GameState.subPhase == 2 || GameState.subPhase == 12) && (GameState.subPhase != 2 || GameState.activeTeam != GameState.homeTeam.index || GameState.restartTaker != null))
					&& (GameState.state != 11 || cutsceneType != 1))) {
				entity.updateScreenPosition(cameraX, cameraY);
				if (entity.visible || entity.kind == 2) {
					if (entity.state == 2) {
						entity.draw(renderer, cameraX, cameraY);
					} else {
						if (entity.kind == 2) {
							savedX = entity.screenX;
							savedY = entity.screenY;
							entity.screenX = Level.ballScreenX;
							entity.screenY = Level.ballScreenY;
							// Lifting the ball one pixel also sorts it ahead of entities on the
							// same row.
							if (Unit.ballRaised) {
								entity.screenY--;
							}
						}
						if (matchType == 2 && entity.kind == 0) {
							Unit unit = (Unit) entity;
							if (entity == Level.referee || unit.team.index == 1 && unit.actionTimer != 0) {
								continue;
							}
						}
						// insert into the draw list, sorted by screen y
						int position;
						// Stops at the first entry with screenY greater or equal, so a new entity
						// goes before equal ones and is drawn beneath them.
						for (position = 0; position < Level.drawCount && Level.drawList[position].screenY < entity.screenY; position++) {}
						for (int shift = Level.drawCount; shift > position; shift--) {
							Level.drawList[shift] = Level.drawList[shift - 1];
						}
						Level.drawList[position] = entity;
						Level.drawCount++;
					}
				}
			}
		}
		// Sorting used Level.ballScreenX/Y. This puts back the ball's own projected position.
		Level.ball.screenX = savedX;
		Level.ball.screenY = savedY;
		// Past 135168 either way the ball is near a goal, where y-sorting alone can layer ball and
		// goal wrongly. Only the last goal found in the list is compared.
		if (Level.ball.worldX > 135168 || Level.ball.worldX < -135168) {
			int goalIndex = -1;
			int ballIndex = -1;
			for (int index = 0; index < Level.drawCount; index++) {
				Level entity;
				if ((entity = Level.drawList[index]).kind == 3) {
					goalIndex = index;
				} else if (entity.kind == 2) {
					ballIndex = index;
				}
			}
			if (goalIndex != -1 && ballIndex != -1) {
				// Goal drawn first but ball behind it: the ball moves into the goal's slot and
				// everything from there shifts right, so the ball is drawn first.
				if (goalIndex < ballIndex) {
					if (!Level.isBallInFrontOfGoal()) {
						for (int shift = ballIndex; shift > goalIndex; shift--) {
							Level.drawList[shift] = Level.drawList[shift - 1];
						}
						Level.drawList[goalIndex] = Level.ball;
					}
				} else if (Level.isBallInFrontOfGoal()) {
					for (int shift = ballIndex; shift < goalIndex; shift++) {
						Level.drawList[shift] = Level.drawList[shift + 1];
					}
					Level.drawList[goalIndex] = Level.ball;
				}
			}
		}
		if (showPathMarker) {
			int markerWorldX = GameState.homeTeam.attacking ? 135168 : -135168;
			// Linear over 61 frames. With start 0, end 6100 and 30 frames elapsed, y = 3000. Past
			// 61 frames the marker keeps moving beyond pathEndY.
			int markerWorldY = Unit.pathStartY + (Unit.pathEndY - Unit.pathStartY) * (cutsceneTime - cutsceneStart) / 61;
			Level.marker.setAnimation(GameState.homeTeam.attacking ? 33 : 34, true);
			projectToTile(markerWorldX, markerWorldY, 0);
			Level.marker.screenX = anchorX;
			Level.marker.screenY = anchorY;
			Level.marker.draw(renderer, cameraX, cameraY);
		}
		for (int index = 0; index < Level.drawCount; index++) {
			if (Level.drawList[index].kind == 2 && (Level.trailAllowed && trailEnabled && Unit.controlled.team.mode == 0 || specialShotActive)) {
				Level.drawingTrail = true;
				Level ball;
				// The trail overwrites the ball's position and animation, so both are saved here
				// and restored after the loop.
				int worldX = (ball = Level.drawList[index]).worldX;
				int worldY = ball.worldY;
				int worldZ = ball.worldZ;
				int animFrame = ball.animFrame;
				int animTick = ball.frameIndex;
				// draw the ball's trail from its stored past positions
				for (int step = 0; step < Level.trailLength && Level.shotType != 7; step++) {
					int trailIndex = step;
					ball.worldX = Level.trailPositions[trailIndex * Level.trailStride];
					ball.worldY = Level.trailPositions[trailIndex * Level.trailStride + 1];
					ball.worldZ = Level.trailPositions[trailIndex * Level.trailStride + 2];
					if (Level.shotType == 9 && (Unit.controlled.powerFlags & 4) != 0 || Level.shotType == 1 && (Unit.controlled.powerFlags & 2) != 0
							|| Level.shotType == 2 && (Unit.controlled.powerFlags & 2) != 0 || Unit.receiver != null && (Unit.receiver.powerFlags & 0x10) != 0 || specialShotActive) {
						// Powered shots use a second set of animations starting at 5, others start
						// at 1. With trailLength 3, step 0 gets 7 or 3 and step 2 gets 5 or 1.
						ball.setAnimation(5 + Level.trailLength - step - 1, true);
					} else {
						ball.setAnimation(1 + Level.trailLength - step - 1, true);
					}
					ball.updateScreenPosition(cameraX, cameraY);
					ball.draw(renderer, cameraX, cameraY);
				}
				ball.worldX = worldX;
				ball.worldY = worldY;
				ball.worldZ = worldZ;
				// Animation 0 is the ball's normal look. Frame and tick are set after it, since
				// setAnimation may reset them.
				ball.setAnimation(0, true);
				ball.animFrame = animFrame;
				ball.frameIndex = animTick;
				ball.updateScreenPosition(cameraX, cameraY);
				Level.drawingTrail = false;
			}
			Level.drawList[index].draw(renderer, cameraX, cameraY);
		}
		if (specialShotActive) {
			Level.specialEffect.draw(renderer, cameraX, cameraY);
			Level.specialEffect.advanceFrame();
			if (Level.specialEffect.finished) {
				specialShotActive = false;
			}
		}
		if (drawingMatch) {
			for (int index = 0; index < Level.entityCount; index++) {
				Level entity;
				if ((entity = Level.entities[index]).kind == 2) {
					int speed;
					if ((speed = Math.abs(entity.velocityX) + Math.abs(entity.velocityY) + Math.abs(entity.velocityZ)) > 1024) {
						speed = 1024;
					}
					// the faster the ball moves, the more often it is animated
					int interval = 10 - (speed >> 6);
					// The counter also climbs while the ball is slow, so a ball that speeds up
					// animates on the next frame.
					if (ballAnimCounter++ >= interval && interval < 8) {
						ballAnimCounter = 0;
						entity.advanceFrame();
					}
				} else if (entity.state != 3) {
					entity.advanceFrame();
				}
			}
		}
		endReplayFrame();
	}

	/**
	 * Each of the 10 slots holds 4 ints. [0] packs flip in bits 6-7 and sprite index in bits 0-5,
	 * and is negative when the slot is free. [1] is the frame, [2] and [3] are world x and y.
	 */
	private static void drawParticles() {
		SpriteSheet sprite;
		int frames = (sprite = SpriteSheet.sheets[10]).animLengths[0] & 0xff;
		for (int slot = 0; slot < 10; slot++) {
			int base = slot * 4;
			if (particleSlots[base] >= 0) {
				int x = particleSlots[base + 2] - cameraX;
				int y = particleSlots[base + 3] - cameraY;
				// Culls against the 176x208 screen with a 20 pixel margin. Off-screen particles
				// don't advance their frame.
				if (x + 20 >= 0 && x - 20 <= 176 && y + 20 >= 0 && y - 20 <= 208) {
					int flip = (particleSlots[base + 0] & 0xc0) >> 6;
					int spriteIndex = particleSlots[base + 0] & 0x3f;
					// Plays once and holds the last frame.
					if (particleSlots[base + 1] < frames - 1) {
						particleSlots[base + 1]++;
					}
					sprite.drawFrame(renderer, spriteIndex, particleSlots[base + 1], x, y, flip, 0, 0);
				}
			}
		}
	}

	/**
	 * Freeing a slot only needs field [0] set to -1. Player links are cleared too, so no player
	 * points at a freed slot. Assumes 11 players per team.
	 */
	private static void clearParticles() {
		for (int slot = 0; slot < 10; slot++) {
			particleSlots[slot * 4] = -1;
		}
		for (int player = 0; player < 11; player++) {
			GameState.homeTeam.players[player].particleSlot = -1;
			GameState.awayTeam.players[player].particleSlot = -1;
		}
	}

	private static void drawMenuIcon() {
		SpriteSheet.sheets[4].drawFrame(renderer, 23, 0, 4, 201, 2, 0, 0);
	}

	private static void drawFrame() {
		if (radarMode != 0) {
			// Crowd cycle: -1 idle, 0 rising to crowdTarget, 1 holding, 2 falling back to 2.
			// Starting and stopping are only tried on every 50th frame.
			if (crowdState == -1 && tickCount % 50L == 0L && randomInRange(0, 100) < 10) {
				crowdState = 0;
				crowdTarget = randomInRange(40, 60);
			}
			if (crowdState == 1 && tickCount % 50L == 0L && randomInRange(0, 100) < 5) {
				crowdState = 2;
			}
			if (crowdState == 0) {
				if (crowdLevel < crowdTarget) {
					crowdLevel++;
				} else {
					crowdState = 1;
				}
			} else if (crowdState == 2) {
				if (crowdLevel > 2) {
					crowdLevel--;
				} else {
					crowdState = -1;
				}
			}
			if (GameState.state != 11 && GameState.state != 12 && GameState.state != 13 && GameState.state != 14 && (GameState.state != 1 || GameState.subPhase > 4)
					&& (GameState.state != 9 || !isTransitioning())) {
				if (refreshRequested) {
					drawScoreBoard();
					refreshRequested = false;
				}
				if (radarMode == 1) {
					paintHud();
				} else if (radarMode == 2) {
					paintHud();
				}
			}
		}
		if (GameState.state != 11 && GameState.state != 12 && GameState.state != 14 && GameState.state != 9 && (GameState.state != 1 || GameState.subPhase != 0) && matchType != 6) {
			drawMenuIcon();
		}
		drawShotMeter();
		if (matchType == 6) {
			Painter.setClip(0, 0, 176, 208);
			Painter.setColor(0);
			Painter.fillRect(0, 197, 176, 11);
			drawLocalizedText(renderer, 179, 8, 200, 2, 0, 0);
			drawLocalizedText(renderer, mainMenuChoice < 2 ? 43 : 44, 168, 200, 2, 2, 0);
		}
		if (matchType != 2 && matchType != 6) {
			drawHud = false;
			switch (GameState.state) {
				case 1:
					if (GameState.subPhase == 2) {
						drawMessage(116, 3);
					} else {
						if (GameState.subPhase <= 4 && GameState.timer > 20) {
							Painter.setClip(0, 0, 176, 208);
							Painter.clipRect(0, 0, 176, 208);
							drawTransition();
							drawScore(renderer);
						}
						if (GameState.timer <= 85) {
							drawPreMatch(0);
							if (GameState.timer == 85) {
								commentText = null;
								commentId = 242;
								// Rows are 6 bytes, one per combined score counting from one goal.
								// A 2-1 score reads the row at 12.
								int resultIndex = (GameState.homeTeam.score + GameState.awayTeam.score - 1) * 6;
								if (goalLog[resultIndex] != goalLog[resultIndex + 2]) {
									commentId = 250;
								} else {
									// Picks one of a few commentary lines that follow 242.
									commentId += randomInRange(0, 3);
								}
								commentText = getString(commentId);
								resetScroll();
								updateStatusText();
							}
						} else if (GameState.timer < 200) {
							drawScrollBox(138, 32, 55, 16753664);
							if (introStep > 4 && introStep < 50) {
								if (introStep < 30) {
									Painter.setClip(0, 141, 176, 27);
									Painter.clipRect(0, 141, 176, 27);
									Painter.setColor(16753664);
									Painter.fillRect(0, 141, 176, 27);
									textY = 143;
									drawWrappedText(commentText, 50, 143, 9, 1, 0, 0, 3);
								} else {
									Painter.setClip(0, 141, 176, 27);
									Painter.clipRect(0, 141, 176, 27);
									drawIconRow(hintIndex, 50, 148);
									drawText(renderer, lastMessage, 73, 151, 2, 0, 0);
								}
								drawItem(5, 119, 0);
							}
						}
					}
					drawHud = true;
					break;
				case 2:
					if (GameState.subPhase == 5) {
						drawKickoffBanner();
					}
					drawHud = true;
					break;
				case 3:
					if ((GameState.subPhase == 5 || GameState.subPhase == 12) && !GameState.transitioning) {
						drawMessage(169, 9);
					}
					if (GameState.subPhase == 0 && GameState.timer > 10) {
						drawIntro(117);
					}
					drawHud = true;
					break;
				case 4:
					if ((GameState.subPhase == 5 || GameState.subPhase == 12) && !GameState.transitioning) {
						messageText = new StringBuffer().append(getString(162)).append(' ').append(getString(163)).toString();
						drawMessageScreen();
					}
					if (GameState.subPhase == 0 && GameState.timer > 10) {
						drawIntro(114);
					}
					drawHud = true;
					break;
				case 5:
					if ((GameState.subPhase == 5 || GameState.subPhase == 12) && !GameState.transitioning) {
						drawMessage(115, 2);
					}
					if (GameState.subPhase == 0 && GameState.timer > 10) {
						drawIntro(115);
					}
					drawHud = true;
					break;
				case 6:
					if ((GameState.subPhase == 1 || GameState.subPhase == 12) && !GameState.transitioning) {
						drawMessage(116, 3);
					}
					if (GameState.subPhase == 0 && GameState.timer > 15) {
						drawIntro(119);
					}
					drawHud = true;
					break;
				case 7:
					if ((GameState.subPhase == 1 || GameState.subPhase == 12 || GameState.subPhase == 2) && !GameState.transitioning) {
						drawMessage(116, 3);
					}
					if (GameState.subPhase == 0 && GameState.timer > 15) {
						drawIntro(120);
					}
					drawHud = true;
					break;
				case 8:
					if (GameState.subPhase == 0 && GameState.timer > 10) {
						Painter.setColor(0);
						drawIntro(118);
					}
					if (GameState.subPhase == 2 && !GameState.transitioning) {
						drawMessageScreen();
					}
					if (GameState.subPhase == 5 && GameState.activeTeam == 1) {
						Level player = GameState.homeTeam.players[0];
						if (GameState.direction == -1) {
							// The marker sits 1280 left of the player, or 1280 right when the
							// active team doesn't attack right. The second projection overwrites
							// the first.
							projectToTile(player.worldX - 1280, player.worldY - 7680, 0);
							if (matchPeriod != 99 && !Unit.controlled.team.attacking) {
								projectToTile(player.worldX + 1280, player.worldY - 7680, 0);
							}
							Level.marker.screenX = anchorX;
							Level.marker.screenY = anchorY;
							// Set only on change, so the animation isn't restarted every frame.
							if (Level.marker.animationId != 37) {
								Level.marker.setAnimation(37, true);
							}
							Level.marker.draw(renderer, cameraX, cameraY);
							Level.marker.advanceFrame();
						} else if (GameState.direction == 1) {
							projectToTile(player.worldX - 1280, player.worldY + 5120, 0);
							if (matchPeriod != 99 && !Unit.controlled.team.attacking) {
								projectToTile(player.worldX + 1280, player.worldY + 5120, 0);
							}
							Level.marker.screenX = anchorX;
							Level.marker.screenY = anchorY;
							if (Level.marker.animationId != 38) {
								Level.marker.setAnimation(38, true);
							}
							Level.marker.draw(renderer, cameraX, cameraY);
							Level.marker.advanceFrame();
						}
					}
					if (matchPeriod == 99 && GameState.kickCount != 0 && GameState.subPhase == 0) {
						Painter.setClip(0, 0, 176, 208);
						Painter.clipRect(0, 0, 176, 208);
						panelMode = true;
						drawButton(30, 140, 116, 36, 0, 6710886, 1);
						drawButton(30, 176, 116, 13, 0, 0, 1);
						panelMode = false;
						Painter.setClip(0, 0, 176, 208);
						Painter.clipRect(0, 0, 176, 208);
						Painter.setColor(3355443);
						Painter.drawLine(56, 158, 144, 158);
						for (int column = 0; column < 5; column++) {
							Painter.drawLine(56 + 18 * column, 141, 56 + 18 * column, 175);
						}
						drawIconRow(0, 35, 144);
						drawFrame(renderer, 35, 144);
						drawIconRow(1, 35, 162);
						drawFrame(renderer, 35, 162);
						drawLocalizedText(renderer, 118, 88, 181, 2, 1, 0);
						// penalty results grid, two rows of five
						for (int shot = 0; shot < (GameState.kickCount - 1) % 10 + 1; shot++) {
							Level.marker.setAnimation(GameState.penaltyResults[shot] ? 32 : 31, false);
							// Consecutive shots alternate between the two rows, and each pair
							// takes the next 18 pixel column.
							Level.marker.sprite.drawSprite(renderer, 65 + 18 * (shot / 2), 149 + 18 * (shot % 2), false, false, Level.marker.frameIndex, 0);
						}
					}
					break;
				case 9:
					if (isTransitioning()) {
						drawTransition();
					}
					if (GameState.timer == 1) {
						drawHud = true;
					}
					if (mode == 5) {
						updateDirtyRegion(cameraX, cameraY);
						drawEntities();
					}
					if (GameState.timer < 55) {
						drawKickoffBanner();
						break;
					}
					if (GameState.timer == 55) {
						resetScroll();
						break;
					}
					drawScrollBox(161, 32, 80, 16753664);
					if (introStep > 4 && introStep < 75) {
						drawWrappedText(commentText, 50, 166, 9, 1, 0, 0, -1);
						drawItem(5, 141, 0);
					}
					break;
				case 11:
				case 12:
				case 13:
					if (GameState.state == 11 || GameState.state == 13) {
						// With cutsceneType 0 the goal frames show for timer 1 to 139, otherwise
						// for 81 to 219.
						int delay = cutsceneType == 0 ? 0 : 80;
						if (GameState.state == 11) {
							advancePicture();
							drawCells(533 - cameraX, 141 - cameraY, false);
						} else if (GameState.timer > delay && GameState.timer < 140 + delay) {
							// Each goal frame gets the other palette, and flipped swaps which
							// frame gets which.
							if (flipped) {
								selectPictures(1, 2);
							} else {
								selectPictures(5, 2);
							}
							drawCells(685 - cameraX, 350 - cameraY, true);
							if (flipped) {
								selectPictures(5, 2);
							} else {
								selectPictures(1, 2);
							}
							drawCells(861 - cameraX, 291 - cameraY, true);
						}
						drawHeader(122, true);
						Painter.setClip(0, 24, 176, 160);
						Painter.clipRect(0, 24, 176, 160);
						drawTransition();
					}
					drawPreMatch(GameState.state - 11);
					break;
				case 14:
					advancePicture();
					drawCells(533 - cameraX, 141 - cameraY, false);
					Painter.setClip(0, 0, 176, 208);
					Painter.clipRect(0, 0, 176, 208);
					drawTransition();
					drawHeader(122, true);
					// Holds for at least 60 frames unless a key in mask 8448 is pressed.
					if (GameState.timer < 60 && !isKeyPressed(8448)) {
						break;
					}
					setCrowdState(2);
					playSound(51);
					resetScroll();
					GameState.state = 1;
					GameState.subPhase = 4;
					// Returns without the closing clip reset below.
					return;
				default:
					drawHud = true;
					break;
			}
			if (drawHud) {
				Painter.setClip(0, 0, 176, 208);
				Painter.clipRect(0, 0, 176, 208);
				if (matchPeriod != 99) {
					if ((Level.shotType == 1 || Level.shotType == 10) && !Level.markerHidden) {
						projectToTile(Level.markerX, Level.markerY, 0);
						Level.marker.screenX = anchorX;
						Level.marker.screenY = anchorY;
						Level.marker.setAnimation(20, true);
						Level.marker.draw(renderer, cameraX, cameraY);
					}
					paintTransition();
					drawScore(renderer);
					drawPowerGauge();
					updateTimeNotice();
				} else {
					drawPowerGauge();
				}
			} else if (GameState.state == 8 && GameState.subPhase > 3) {
				Painter.setClip(0, 0, 176, 208);
				Painter.clipRect(0, 0, 176, 208);
				if (matchPeriod != 99) {
					paintTransition();
					drawScore(renderer);
				}
				drawPowerGauge();
			} else if ((GameState.state == 7 || GameState.state == 3 || GameState.state == 6 || GameState.state == 5 || GameState.state == 4) && GameState.subPhase > 5) {
				paintTransition();
				drawScore(renderer);
				drawPowerGauge();
			}
			Painter.setClip(0, 0, 176, 208);
			Painter.clipRect(0, 0, 176, 208);
			return;
		}
	}

	private static void drawTransition() {
		if (GameState.transitioning) {
			Painter.setColor(0, 0, 0);
			int timer = GameState.transitionTimer;
			int offset = 0;
			if (timer > 0) {
				// squares grow and shrink over a 16-frame cycle
				int size = timer % 16 < 8 ? timer % 16 * 2 : 32 - timer % 16 * 2;
				// 12x14 cells of 16 pixels cover 192x224, past the 176x208 screen.
				for (int column = 0; column < 12; column++) {
					for (int row = 0; row < 14; row++) {
						Painter.fillRect(column * 16 + 8 - (size >> 1), row * 16 + 8 - (size >> 1), size, size);
					}
				}
			}
			GameState.updateTransition();
		}
	}

	private static void drawShotMeter() {
		if (Unit.shotPhase == 5 && Unit.shotPower >= 3 || Unit.shotPhase == 2 || Unit.shotPhase == 3 || Unit.shooter != null && (Unit.shooter.action == 3 || Unit.shooter.action == 4)
				|| tickCount < Unit.meterHideTime) {
			// During shooter actions 3 and 4 the meter is hidden once the shooter is beyond 49152
			// on the side away from the goal its team attacks.
			if (Unit.shooter != null && (Unit.shooter.action == 3 || Unit.shooter.action == 4)) {
				if (!Unit.shooter.team.attacking) {
					if (Unit.shooter.worldX >= 49152) {
						return;
					}
				} else if (Unit.shooter.worldX <= -49152) {
					return;
				}
			}
			Painter.setClip(meterX, meterY, 62, 8);
			Painter.clipRect(meterX, meterY, 62, 8);
			// The clip shows only the meter band of the shared HUD image, which is drawn shifted
			// up by 11.
			SpriteSheet.drawPixels(renderer, hudImage, 0, hudImageWidth, meterX, meterY - 11, hudImageWidth, hudImageHeight, true);
			int filled;
			// Power 12 fills all 58 pixels. At power 6, 29 pixels stay lit and the remaining 29
			// are blacked out inside the 2 pixel border.
			if ((filled = 58 * Unit.shotPower / 12) < 58) {
				Painter.setClip(meterX + filled + 2, meterY + 2, 58 - filled, 2);
				Painter.clipRect(meterX + filled + 2, meterY + 2, 58 - filled, 2);
				Painter.setColor(0);
				Painter.fillRect(meterX + filled + 2, meterY + 2, 58 - filled, 2);
			}
			if (Unit.shotMarker != 0) {
				int markerOffset;
				if ((markerOffset = 58 * Unit.shotMarker / (Unit.shotPhase == 2 ? 12 : 12)) > 58) {
					markerOffset = 58;
				}
				int markerLineX = meterX + markerOffset + 2;
				Painter.setClip(0, 0, 176, 208);
				Painter.clipRect(0, 0, 176, 208);
				// Alternates red and yellow each frame so the marker flashes.
				Painter.setColor(tickCount % 2L == 0L ? 16711680 : 16776960);
				Painter.drawLine(markerLineX, meterY - 1, markerLineX, meterY + 2 + 5);
			}
		}
	}

	private static void drawScore(Painter target) {
		Painter.setClip(9, 7, 48, 11);
		Painter.clipRect(9, 7, 48, 11);
		// Same shared HUD image, shifted so the clip shows only the score band.
		SpriteSheet.drawPixels(target, hudImage, 0, hudImageWidth, 9, -15, hudImageWidth, hudImageHeight, true);
		// Swapping sides swaps flags and scores together, so each number stays beside its team's
		// flag.
		int leftFlag = flipped ? 0 : 1;
		drawSmallIcon(target, leftFlag, 13, 9);
		drawSmallIcon(target, 1 - leftFlag, 45, 9);
		drawText(target, new StringBuffer().append(flipped ? GameState.homeTeam.score : GameState.awayTeam.score).append(getString(390)).append(flipped ? GameState.awayTeam.score : GameState.homeTeam.score)
				.toString(), 32, 9, 2, 1, 0);
	}
    private static Image boardImage;
    public static Graphics drawContext;

    public static int categoryA;

    public static int hudOffsetX;
    public static int hudOffsetY;
    public static int pitchLeft;
    public static int pitchTop;
    public static int pitchRight;
    public static int pitchBottom;

    private static boolean panelEnabled;
    public static int animPhase;
    public static int stateTimer;

    public static void drawScoreBoard() {
        Graphics screen = Painter.getGraphics();
        scoreGraphics.setClip(0, 0, 96, 22);
        scoreGraphics.clipRect(0, 0, 96, 22);
        SpriteSheet.drawPixels(scoreGraphics, hudImage, 0, hudImageWidth, 0, -22, hudImageWidth, hudImageHeight, true);
        if (smallIconStrip != null) {
            scoreGraphics.setClip(8, 2, 18, 14);
            scoreGraphics.clipRect(8, 2, 18, 14);
            scoreGraphics.drawImage(smallIconStrip, 4, 2, 0);
            scoreGraphics.setClip(72, 2, 18, 14);
            scoreGraphics.clipRect(72, 2, 18, 14);
            scoreGraphics.drawImage(smallIconStrip, 36, -5, 0);
        }
        // The score is drawn as home goals, then string 390, then away goals.
        drawText(bufferB2.attach(scoreGraphics), new StringBuffer().append(GameState.homeTeam.score).append(getString(390)).append(GameState.awayTeam.score).toString(), 23, 2, 2, 1, 0);
        painter.attach(screen);
        drawMatchClock();
    }

    private static void drawMatchClock() {
        radarGraphics.setClip(0, 0, 66, 44);
        radarGraphics.clipRect(0, 0, 66, 44);
        radarGraphics.setColor(0);
        radarGraphics.fillRect(0, 0, 66, 22);
        radarGraphics.setColor(0xFFFFFF);
        radarGraphics.drawRect(0, 0, 64, 20);
        if (timeUp) {
            radarGraphics.setColor(0x471C3);
            radarGraphics.fillRect(0, 22, 66, 22);
            radarGraphics.setColor(0);
            radarGraphics.drawRect(0, 22, 64, 20);
            textBuilder.delete(0, textBuilder.length());
            // The minute shown is displayMinutes - 1, floored at 0, and it always gets a leading
            // '0'. Seconds are padded to two digits, so displayMinutes 3 with displaySeconds 7
            // draws "02:07".
            textBuilder.append(new StringBuffer().append('0').append(String.valueOf(displayMinutes - 1 < 0 ? 0 : displayMinutes - 1)).append(':').toString());
            if (displaySeconds < 10) {
                textBuilder.append('0');
            }
            textBuilder.append(displaySeconds);
            drawGraphicsText(radarGraphics, textBuilder.toString(), 16, 13, 2, 1, 0);
        }
        textBuilder.delete(0, textBuilder.length());
        // The clock limit is 45 when matchPeriod is 1 and 90 otherwise. Once clockMinutes reaches
        // the limit, the clock freezes at "45:00" or "90:00". Below the limit it draws
        // clockMinutes:clockSeconds, zero-padded, for example "07:05".
        if (clockMinutes >= (matchPeriod == 1 ? 45 : 90)) {
            textBuilder.append(new StringBuffer().append(String.valueOf(matchPeriod == 1 ? 45 : 90)).append(':').append(String.valueOf(0)).append(String.valueOf(0)).toString());
        } else {
            if (clockMinutes < 10) {
                textBuilder.append('0');
            }
            textBuilder.append(clockMinutes);
            textBuilder.append(':');
            if (clockSeconds < 10) {
                textBuilder.append('0');
            }
            textBuilder.append(clockSeconds);
        }
        drawGraphicsText(radarGraphics, textBuilder.toString(), 16, 2, 2, 1, 0);
    }

    private static void updateTimeNotice() {
        Painter.setClip(133, 7, 33, 11);
        Painter.clipRect(133, 7, 33, 11);
        Painter.drawImage(radarImage, 133, 7, 0);
        if (timeUp) {
            // slideOffset grows by 2 per call, and the clip top is capped at 11 above y 29. The
            // second copy therefore rises from y 27 to y 18 and then stays there.
            slideOffset += 2;
            Painter.setClip(133, 29 - (slideOffset > 11 ? 11 : slideOffset), 33, 11);
            Painter.clipRect(133, 29 - (slideOffset > 11 ? 11 : slideOffset), 33, 11);
            Painter.drawImage(radarImage, 133, 7, 0);
        }
        // The notice is only drawn while alertShown is false, and only over the five values before
        // each limit: 40..44 and 85..89.
        if ((clockMinutes > 39 && clockMinutes < 45 || clockMinutes > 84 && clockMinutes < 90) && !alertShown) {
            statusText = new StringBuffer().append(getString(404)).append(displayMinutes).append(getString(405)).toString();
            drawTitleBar();
        }
    }

    private static void drawKickoffBanner() {
        if (GameState.timer < 35) {
            // Over ticks 0..4 the banner slides in from x 238 at 30 per tick. Over ticks 5..14 it
            // holds at x 88, and over ticks 15..20 it slides out to x -62. Ticks 21..34 keep that
            // last position, off screen to the left.
            if (GameState.timer < 5) {
                slideX = 238 - GameState.timer * 30;
            } else if (GameState.timer < 15) {
                slideX = 88;
            } else if (GameState.timer < 21) {
                slideX = 88 - (GameState.timer - 15) * 30;
            }
            // This makes the banner blink while it holds, skipping two of every four ticks.
            if (GameState.timer > 5 && GameState.timer < 15 && GameState.timer % 4 < 2) {
                return;
            }
            Painter.setClip(slideX - 46, 80, 92, 18);
            Painter.clipRect(slideX - 46, 80, 92, 18);
            SpriteSheet.drawPixels(painter, netSprite, 0, netWidth, slideX - 46, 80, netWidth, netHeight, true);
        } else {
            drawVersus();
        }
    }

    private static void drawPowerGauge() {
        if (matchType == 3 || matchType == 6) {
            return;
        }
        Painter.setClip(13, 196, 60, 9);
        Painter.clipRect(13, 196, 60, 9);
        SpriteSheet.drawPixels(painter, hudImage, 0, hudImageWidth, 12, 195, hudImageWidth, hudImageHeight, true);
        // A gauge above 107 starts a flash lasting 300 ticks of tickCount. The fill alternates
        // between two colours on even and odd ticks, and when the flash ends the gauge is reset to
        // 0.
        if (!flashing && GameState.homeTeam.gauge > 107) {
            flashing = true;
            deadline = tickCount + 300L;
        }
        if (flashing) {
            if (tickCount < deadline) {
                Painter.setClip(13, 196, 60, 9);
                Painter.clipRect(13, 196, 60, 9);
                if (tickCount % 2L == 0) {
                    Painter.setColor(0x4C6FE0);
                } else {
                    Painter.setColor(0x1269D);
                }
                Painter.fillRect(13, 196, 60, 9);
            } else {
                flashing = false;
                GameState.homeTeam.gauge = 0;
            }
        } else {
            // The gauge maps 0..110 onto 60 pixels, so gauge 55 gives 30. The black fill covers
            // the unfilled right part, and at 110 nothing is covered.
            gaugeFillWidth = GameState.homeTeam.gauge * 60 / 110;
            if (gaugeFillWidth < 60) {
                Painter.setClip(13 + gaugeFillWidth, 196, 60 - gaugeFillWidth, 9);
                Painter.clipRect(13 + gaugeFillWidth, 196, 60 - gaugeFillWidth, 9);
                Painter.setColor(0);
                Painter.fillRect(13 + gaugeFillWidth, 196, 60 - gaugeFillWidth, 9);
            }
        }
        drawFrame(12, 195, 62, 11);
        String text = pendingText;
        boolean highlighted = false;
        if (Unit.focused != null) {
            highlighted = Unit.focused.status > 0;
        } else if (Unit.controlled != null && Unit.controlled.team.mode == 0) {
            highlighted = Unit.controlled.status > 0;
        }
        if (GameState.state == 1 && GameState.subPhase < 4) {
            int index;
            // The entry index is the total goals minus one, capped at 99. Each entry takes six
            // bytes, with byte 2 used as the team index and byte 1 as the player index, so
            // goalLog must hold at least 597 bytes. Only player indexes below 11 select a
            // player.
            if ((index = GameState.homeTeam.score + GameState.awayTeam.score - 1) > 99) {
                index = 99;
            }
            text = scorerName(index, goalLog[index * 6 + 2]);
            if (goalLog[index * 6 + 1] < 11) {
                highlighted = GameState.teams[goalLog[index * 6 + 2]].players[goalLog[index * 6 + 1]].status == 1;
            }
        }
        drawText(painter, text, 43, 197, 2, 1, highlighted ? 1 : 0);
    }

    private static void drawOverlaySprite() {
        if (panelEnabled && panelVisible) {
            Level.panelSprite.screenX = cameraX + 88;
            Level.panelSprite.screenY = 46 + cameraY;
            Level.panelSprite.advanceFrame();
            Level.panelSprite.draw(painter, cameraX, cameraY);
            // The panel hides itself once its sprite animation has finished.
            if (Level.panelSprite.finished) {
                panelVisible = false;
            }
        }
    }

    /**
     * Sets the text to show.
     * @param value the text to show
     */
    public static void setPendingText(String value) {
        pendingText = value;
    }

    private static void drawIconSprite(Graphics g, int index, int x, int y) {
        g.setClip(x * 2, y * 2, 26, 20);
        g.clipRect(x * 2, y * 2, 26, 20);
        // Each icon is 26 x 20 = 520 shorts, and icon index 0 starts after the first block. For
        // example, index 2 starts at offset 1560.
        SpriteSheet.drawPixels(g, flagStrip, (index + 1) * 10 * 13 * 2 * 2, 26, x, y, 26, 20, true);
    }

    private static void drawIconSpriteOn(Painter p, int index, int x, int y) {
        Painter.setClip(x, y, 13, 10);
        Painter.clipRect(x, y, 13, 10);
        SpriteSheet.drawPixels(p, flagStrip, (index + 1) * 10 * 13 * 2 * 2, 26, x, y, 26, 20, true);
    }

    private static void copyIconRow(int srcRow, int destRow) {
        // Rows 0 and 20 copy to offsets 0 and 520, which exactly fill the 1040-short teamFlagPixels
        // array.
        System.arraycopy(flagStrip, (srcRow + 1) * 10 * 13 * 2 * 2, teamFlagPixels, destRow * 13 * 2, 520);
    }

    private static void drawTimerBar(Painter p, int x, int y, int color) {
        Painter.getGraphics().setClip(x * 2, y * 2, 28, 21);
        Painter.getGraphics().clipRect(x * 2, y * 2, 28, 21);
        Painter.setColor(color);
        Painter.getGraphics().drawLine(x * 2 + 1, y * 2 + 20, x * 2 + 26, y * 2 + 20);
        Painter.getGraphics().fillRect(x * 2 + 26, y * 2 + 1, 4, 20);
    }

    private static void drawFramedIcon(Painter p, int index, int x, int y) {
        drawIconSpriteOn(p, index, x, y);
        drawFrame(p, x, y);
    }

    private static void drawFrame(Painter p, int x, int y) {
        Painter.getGraphics().setClip(x * 2 - 1, y * 2 - 1, 28, 22);
        Painter.getGraphics().clipRect(x * 2 - 1, y * 2 - 1, 28, 22);
        Painter.setColor(0);
        Painter.getGraphics().drawRect(x * 2 - 1, y * 2 - 1, 27, 21);
    }

    private static void drawArrowIcon(Graphics g, int index, int x, int y) {
        g.setClip(x * 2, y * 2, 18, 14);
        g.clipRect(x * 2, y * 2, 18, 14);
        g.drawImage(crestImage, x * 2, (y - (index + 1) * 7) * 2, 0);
    }

    private static void drawSmallIcon(Painter p, int index, int x, int y) {
        Painter.setClip(x, y, 9, 7);
        Painter.clipRect(x, y, 9, 7);
        Painter.drawImage(smallIconStrip, x, y - index * 7, 0);
    }

    private static void drawIconRow(int index, int x, int y) {
        Painter.setClip(x, y, 13, 10);
        Painter.clipRect(x, y, 13, 10);
        Painter.drawImage(teamIconStrip, x, y - index * 10, 0);
    }

    private static void createTeamIcons() {
        // With matchType 2 neither image is rebuilt, so smallIconStrip keeps whatever it held
        // before. drawScoreBoard checks it for null.
        if (matchType == 2) {
            return;
        }
        teamIconStrip = createScaledImage(13, 20);
        drawContext = teamIconStrip.getGraphics();
        teamFlagPixels = new short[1040];
        // With competitionMode 0, cursorPos values are used as icon indexes directly. Otherwise
        // they are first mapped through indexMap.
        if (competitionMode == 0) {
            drawIconSprite(drawContext, cursorPos[0], 0, 0);
            drawIconSprite(drawContext, cursorPos[1], 0, 10);
        } else {
            drawIconSprite(drawContext, indexMap[cursorPos[0]], 0, 0);
            drawIconSprite(drawContext, indexMap[cursorPos[1]], 0, 10);
        }
        if (competitionMode == 0) {
            copyIconRow(cursorPos[0], 0);
            copyIconRow(cursorPos[1], 20);
        } else {
            copyIconRow(indexMap[cursorPos[0]], 0);
            copyIconRow(indexMap[cursorPos[1]], 20);
        }
        // smallIconStrip stacks two 9 x 7 icons. drawSmallIcon and drawScoreBoard pick the lower
        // one by shifting the image up by 7 pixels.
        smallIconStrip = createScaledImage(9, 14);
        drawContext = smallIconStrip.getGraphics();
        drawContext.setColor(3804419);
        drawContext.setClip(0, 0, 9, 14);
        drawContext.clipRect(0, 0, 9, 14);
        drawContext.fillRect(0, 0, 9, 14);
        if (competitionMode == 0) {
            drawArrowIcon(drawContext, cursorPos[0], 0, 0);
            drawArrowIcon(drawContext, cursorPos[1], 0, 7);
        } else {
            drawArrowIcon(drawContext, indexMap[cursorPos[0]], 0, 0);
            drawArrowIcon(drawContext, indexMap[cursorPos[1]], 0, 7);
        }
    }

    private static void drawMarkerPair(int x, int y, int offset, int kind) {
        y += 5;
        // These screens always use animation 5. All others use 3 + kind.
        if (screenId == 102 || screenId == 107 || screenId == 125 || screenId == 120 || screenId == 104) {
            Level.markerSprite.setAnimation(5, false);
        } else {
            Level.markerSprite.setAnimation(3 + kind, false);
        }
        Level.markerSprite.advanceFrame();
        // With kind 1, the two copies are placed left and right of x. Otherwise they are placed
        // above and below y.
        if (kind == 1) {
            Level.markerSprite.sprite.drawSprite(painter, x - offset, y, true, false, Level.markerSprite.frameIndex, 0);
            Level.markerSprite.sprite.drawSprite(painter, x + offset, y, false, false, Level.markerSprite.frameIndex, 0);
        } else {
            Level.markerSprite.sprite.drawSprite(painter, x, y - offset, false, false, Level.markerSprite.frameIndex, 0);
            Level.markerSprite.sprite.drawSprite(painter, x, y + offset, false, true, Level.markerSprite.frameIndex, 0);
        }
    }

    private static void drawPreMatch(int layer) {
        if (layer == 2) {
            return;
        }
        if (layer != 0) {
            drawHeader(122, false);
            if (GameState.timer > 5 && GameState.timer < 266 || GameState.timer > 286 && GameState.timer < 546) {
                Painter.setClip(0, 0, 176, 208);
                Painter.clipRect(0, 0, 176, 208);
                Painter.setColor(0xFFA400);
                Painter.fillRect(0, 154, 176, 24);
                Painter.setColor(0);
                Painter.getGraphics().drawRect(-1, 308, 354, 47);
            }
            if (GameState.timer > 5 && GameState.timer < 280) {
                scrollLine(50, 166, 0, 3, 0xFF);
            }
            if (GameState.timer - 280 == 0) {
                resetScroll();
            }
            if (GameState.timer > 286) {
                scrollLine(50, 166, 0, 3, 0xFF);
            }
        }
        // Layers 1 and 2 only draw while timer is in 10..270 or 291..549. In the second window the
        // layer is forced to 2, so a caller never reaches layer 2 directly: a layer of 2 passed in
        // returns at the top.
        if ((GameState.timer < 10 || GameState.timer > 270) && layer != 0) {
            if (GameState.timer <= 290 || GameState.timer >= 550) {
                return;
            }
            layer = 2;
        }
        if (layer == 0) {
            if (GameState.timer < 10 || GameState.timer >= 90) {
                if (GameState.timer == 90) {
                    resetScroll();
                    return;
                }
                if (GameState.timer > 90) {
                    drawScrollBox(142, 32, 80, 0xFFA400);
                    if (introStep > 4 && introStep < 75) {
                        int shift = introStep - 4;
                        int span = 62 / (activeFrame == 228 ? 3 : 4);
                        Painter.setClip(0, 144, 176, 30);
                        Painter.clipRect(0, 144, 176, 30);
                        Painter.setColor(0xFFA400);
                        Painter.fillRect(0, 154, 176, 30);
                        textY = 147;
                        // scroll the message upward line by line, pausing on each line
                        drawWrappedText(message, 50, 147 - (shift <= 10 ? 0 : (shift - 10) % span < 9 ? (shift - 10) % span + (shift - 10) / span * 9 : (shift - 10) / span * 9 + 9), 9, 1, 0, 0, 3);
                        drawItem(5, 121, 0);
                    }
                }
                return;
            }
            introStep++;
            // While timer is in 10..89, each call advances introStep. left reaches 88 by step 2,
            // and right stays 0 until step 46, is 44 at step 47 and 88 from step 48. The lines are
            // drawn only while the two differ.
            int left = (introStep > 2 ? 2 : introStep) * 44;
            int right;
            if (introStep < 47) {
                right = 0;
            } else if (introStep < 49) {
                right = (introStep - 2 - 45 + 1) * 44;
            } else {
                right = 88;
            }
            if (left != right) {
                Painter.setColor(-40448);
                Painter.drawLine(176 - left, 100, 176 - right, 100);
                Painter.setColor(-19712);
                Painter.drawLine(right, 106, left, 106);
                Painter.setColor(0);
                Painter.drawLine(176 - left, 101, 176 - right, 101);
                Painter.drawLine(right, 107, left, 107);
            }
            if (introStep > 2) {
                if (introStep < 46) {
                    Painter.setClip(72, 98, 36, 15);
                    Painter.clipRect(72, 98, 36, 15);
                    SpriteSheet.drawPixels(painter, netSprite, 0, netWidth, -20, 98, netWidth, netHeight, true);
                }
                if (introStep > 7 && introStep < 47) {
                    // The team names slide in at 12 pixels per step over steps 8..16, hold at x
                    // 120 over steps 17..26, then continue out from 120 over steps 27..46.
                    int x;
                    if (introStep < 17) {
                        x = (introStep - 2 - 5) * 12;
                    } else if (introStep < 27) {
                        x = 120;
                    } else {
                        x = (introStep - 2 - 15) * 12;
                    }
                    drawText(painter, titles[GameState.homeTeam.index], x - 100, 85, 0, 0, 0);
                    drawIconRow(GameState.homeTeam.index, x - 100 - 18, 84);
                    drawText(painter, titles[GameState.awayTeam.index], 176 - x + 100, 117, 0, 2, 0);
                    drawIconRow(GameState.awayTeam.index, (176 - x + 100) + 5, 116);

                }
                return;
            }
        } else {
            int side = flipped ? layer - 1 : 2 - layer;
            setBounds(16, 40, 144, 92);
            drawPanel(side, 0, 0, 176, 220);
            int phaseTime;
            // phaseTime counts from the start of each window, which is timer 10 or timer 290.
            // Ticks 0..17 show the title, and ticks 18..35 show the description.
            if ((phaseTime = layer == 1 ? GameState.timer - 10 : GameState.timer - 280 - 10) >= 0 && phaseTime < 18) {
                drawText(painter, titles[side], 70, 154 + glyphHeights[1] + 8, 2, 0, 0);
            }
            if (phaseTime >= 18 && phaseTime < 36) {
                drawText(painter, new StringBuffer().append(getString(121)).append(": ").append(descriptions[side]).toString(), 70, 154 + glyphHeights[1] + 8, 2, 0, 0);
            }
            for (int i = 0; i < 11; i++) {
                Unit unit;
                // formationX is halved around -16 and scaled by 32 (shift 5) before projection. The x
                // value is negated.
                int cx = -16 + ((unit = GameState.teams[side].players[i]).formationX + 16) / 2;
                // Each player is highlighted for 20 ticks. At phaseTime 76 it is player 2. Integer
                // division truncates toward zero, so phaseTime 17..35 also gives 0 and player 0
                // already blinks, but its label waits until phaseTime reaches 36.
                int highlightIndex = (phaseTime - 36) / 20;
                projectPoint(side, -(cx << 5), unit.formationY << 5);
                drawFormationFigure(projectedX, projectedY, unit.role, highlightIndex == i && (side == 0 ? GameState.timer % 10 < 5 : (GameState.timer - 280) % 10 < 5));
                if (highlightIndex == i && phaseTime >= 36) {
                    drawText(painter, new StringBuffer().append(getString(123 + unit.role)).append(getString(386)).append(names[side][i]).toString(), 70, 154 + glyphHeights[1] + 8, 2, 0, 0);
                }
            }
            if (GameState.state - 11 > 0 && phaseTime < 250) {
                drawIconRow(side, 50, 161);
                Painter.setClip(50, 160, 14, 11);
                Painter.clipRect(50, 160, 14, 11);
                Painter.setColor(0);
                Painter.getGraphics().drawRect(100, 321, 26, 20);
                drawItem(5, 129, 0);
            }
        }
    }

    private static void drawFormationFigure(int x, int y, int role, boolean active) {
        Level fig = Level.unitSprite;
        // Mode 2 always uses the big sprite with a looping animation, whatever the value of
        // active.
        if (mode == 2) {
            (fig = Level.bigUnitSprite).setAnimation(6 + role, true);
        } else if (role == 0) {
            fig.setAnimation(active ? 1 : 6, false);
        } else if (role == 1) {
            fig.setAnimation(active ? 4 : 9, false);
        } else if (role == 2) {
            fig.setAnimation(active ? 3 : 8, false);
        } else {
            fig.setAnimation(active ? 2 : 7, false);
        }
        // Animation only advances for the active item. In mode 2 it also needs screen 105, and it
        // advances on two of every four animTick values.
        if (active && (mode != 2 || animTick % 4 > 1 && screenId == 105)) {
            fig.advanceFrame();
        }
        fig.sprite.drawSprite(painter, x, y, false, false, fig.frameIndex, 0);
    }

    private static int drawLocalizedText(Painter p, int index, int x, int y, int font, int anchor, int color) {
        return drawText(p, getString(index), x, y, font, anchor, color);
    }

    private static int drawText(Painter p, String text, int x, int y, int font, int anchor, int color) {
        // Null text draws nothing and reports 0.
        if (text == null) {
            return 0;
        }
        return drawText(p, text, 0, text.length(), x, y, font, anchor, color);
    }

    private static int drawGraphicsText(Graphics g, String text, int x, int y, int font, int anchor, int color) {
        if (text == null) {
            return 0;
        }
        return drawTextGraphics(g, text, 0, text.length(), x, y, font, anchor, color);
    }

    private static int countLines(String text) {
        int lines = 1;
        int pos = -1;
        // Counts '^' line breaks. The search starts at index 1 and resumes two characters past
        // each hit, so a '^' at index 0 or right after another '^' is not counted. For example,
        // "a^b^c" gives 3 lines.
        while ((pos = text.indexOf('^', pos + 2)) > 0) {
            lines++;
        }
        return lines;
    }

    private static void drawMessageBox() {
        drawHeader(mainMenuChoice < 2 ? 43 : 44, false);
        messageBoxTick++;
        // messageBoxTick cycles through 0..15.
        if (messageBoxTick > 15) {
            messageBoxTick = 0;
        }
        String raw;
        String wrapped;
        countLines(wrapped = fitText(raw = getString(GameState.messageId), 50, 173));
        // The box height is 10 pixels per wrapped line plus 5, so a 3-line message gives 35.
        int boxHeight = countLines(wrapped) * 10 + 5;
        if (introStep < 44) {
            drawScrollBox(163 - boxHeight + 22, boxHeight, 50, 0xFFA400);
            if (introStep >= 44) {
                introStep = 43;
            }
        }
        drawTextLines(GameState.messageId, 50, 168 - boxHeight + 22, 10, 1, 0, 0, -1);
        drawItem(5, 138 - boxHeight + 22, 0);
    }

    private static void drawHeader(int textId, boolean hasBigHeader) {
            Painter.setClip(0, 0, 176, 208);
            Painter.clipRect(0, 0, 176, 208);
            Painter.setColor(0);
            Painter.fillRect(0, 0, 176, 24);
            // The top band is always 24 pixels high. The bottom band is 24 pixels with a big
            // header and 11 otherwise.
            Painter.fillRect(0, 208 - (hasBigHeader ? 24 : 11), 176, hasBigHeader ? 24 : 11);
            // With matchType 6 and either of these two messages, two fixed strings replace
            // textId: one right-aligned at x 168 and one at x 8.
            if (matchType == 6 && (GameState.messageId == 289 || GameState.messageId == 278)) {
                drawLocalizedText(painter, 137, 168, 200, 1, 2, 0);
                drawLocalizedText(painter, 136, 8, 200, 1, 0, 0);
                return;
            }
            if (textId != -1) {
                // With matchType 6 the header text is right-aligned at x 168. Otherwise it is
                // left-aligned at x 8.
                drawLocalizedText(painter, textId, matchType == 6 ? 168 : 8, 200, 1, matchType == 6 ? 2 : 0, 0);
            }
    }

    private static void drawPhaseHeader() {
        if (GameState.state == 11 || GameState.state == 14) {
            drawHeader(-1, true);
            return;
        }
        if (GameState.state == 12) {
            drawHeader(-1, false);
        }
    }
    public static short[] headList;

    public static Graphics drawGraphics;
    public static int barPhase;


    public static int gridOffset;

    private static short[] replayFrame;
    private static int replayFrameLength;
    private static boolean blinkPhase;

    /**
     * Draws a 61-pixel scroll bar: the strip background, black over the parts outside the visible
     * window, and a bouncing 7x7 indicator. The pressing test also guarantees Unit.endX !=
     * Unit.startX for the divisions below.
     */
    private static void paintTransition() {
        pressing = (GameState.state == 0 && matchPeriod != 99
                        || GameState.timerOn)
                        && (Unit.map == null || Unit.map.layer.count == 0)
                        && Unit.assister != null && Unit.assister.isReady()
                        && Unit.startX != Unit.endX;
        if (! pressing) {
                if (GameState.state == 0) {
                    // When hidden in phase 0, the indicator restarts at the bar middle (30 of 61),
                    // moving toward the higher end.
                    indicatorDir = true;
                    animTimer = animSlot+30;
                }
                return;
            }
        cellSize = 61;
        // Maps world range -9216..9216 onto the bar. With startX -36864 and endX 36864, span =
        // 18432*61/73728 = 15 and left = animSlot + 27648*61/73728 = animSlot + 22.
        int span = 18432 * cellSize
                        / (Unit.endX - Unit.startX);
        int left = animSlot + (-9216 - Unit.startX)
                        * cellSize / (Unit.endX - Unit.startX);
        // Trim the window to the bar: not past animSlot+61, not before animSlot, and at least 2
        // pixels wide.
        int width = left + span <= animSlot + 61 ? span : animSlot + 61 - left;
        if (left < animSlot) {
                width += left - animSlot;
                left = animSlot;
            }
        if (width < 2)
                width = 2;
        if (left - animSlot > 61)
                left = 61 + animSlot;
        // The strip is at x animSlot, y hudX, sized hudY by hudW; drawing the sheet 17 higher puts
        // its row 17 on the strip top.
        painter.setClip(animSlot, hudX, hudY, hudW);
        painter.clipRect(animSlot, hudX, hudY, hudW);
        SpriteSheet.drawPixels(painter, hudImage, 0,
                    hudImageWidth, animSlot,
                    hudX - 17,
                    hudImageWidth, hudImageHeight, true);
        painter.setClip(0, 0, 176, 208);
        painter.clipRect(0, 0, 176, 208);
        painter.setColor(0);
        painter.fillRect(animSlot + 1, hudX + 1,
                    left - animSlot, 3);
        painter.fillRect(left + width, hudX + 1,
                    animSlot + hudY - left - width - 1,
                    3);
        // The indicator stays put while Unit.step is 3 or the assister is in state 4, in phase 0 or
        // subPhase 10. Otherwise it moves 9 pixels per frame and reverses at either end.
        if ((Unit.step == 3 || Unit.assister != null
                && Unit.assister.state == 4)
                && (GameState.state == 0 || GameState.subPhase == 10))
                ;
        else
            {
                animTimer += indicatorDir ? 9 : -9;
                if (animTimer >= animSlot + 61) {
                        animTimer = animSlot + 61;
                        indicatorDir = false;
                    } else if (animTimer <= animSlot) {
                        animTimer = animSlot;
                        indicatorDir = true;
                    }
            }
        // A 7x7 clip centred on animTimer shows the sheet cell at (49, 23).
        painter.setClip(animTimer - 3, hudX - 1, 7, 7);
        painter.clipRect(animTimer - 3, hudX - 1, 7, 7);
        SpriteSheet.drawPixels(painter, hudImage, 0,
                    hudImageWidth, animTimer - 3 - 49,
                    hudX - 1 - 23,
                    hudImageWidth, hudImageHeight, true);
    }

    /**
     * Draws characters start up to end (exclusive) of text in font sprite 14 + font with
     * colour color. Bit 2 of anchor right-aligns at x, bit 1 centres, and bit 4 centres
     * vertically on y. Alignment uses the whole string's width, which is also stored in gridOffset
     * and returned.
     */
    private static int drawText(Painter p, String text, int start, int end, int x, int y, int font, int anchor, int color) {
        // After hasStarted, text is clipped to the column clipX..clipX+clipWidth; before that, to
        // the whole 176x208 screen.
        if (hasStarted) {
            p.setClip(clipX, 0, clipWidth, 208);
            p.clipRect(clipX, 0, clipWidth, 208);
        } else {
            p.setClip(0, 0, 176, 208);
            p.clipRect(0, 0, 176, 208);
        }
        SpriteSheet sprite = SpriteSheet.sheets[14 + font];
        sprite.currentVariant = color;
        int height = glyphHeights[font]
                    - glyphOffsets[font];
        int widthAll = gridOffset = measureText(text,
                    font);
        if ((anchor & 2) != 0)
            x -= widthAll;
        else if ((anchor & 1) != 0)
            x -= widthAll >> 1;
        if ((anchor & 4) != 0)
            y -= height >> 1;
        // Font 2 sets glyphs one pixel tighter; measureText applies the same -1.
        int spacing = font == 2 ? -1 : 0;
        for (int i = start; i < end; i++) {
                char ch = text.charAt(i);
                if (ch != '~' && ch != '$' && ch != '|')
                    {
                        int glyph;
                        if ((glyph = glyphIndex(text.charAt(i))) == -1) {
                                // A character with no glyph leaves a 4-pixel gap.
                                x += 4;
                            }
                        else {
                                int glyphWidth = glyphAdvance(sprite,
                                            glyph);
                                sprite.drawParts(p, glyph, x, y, 0, 0, 0);
                                x += glyphWidth + spacing;
                            }
                    }
                else {
                        // '|', '~' and '$' are inline markers, not glyphs: they draw without
                        // moving the pen. The clip is saved because the icon path widens it to the
                        // full screen.
                        int savedClipX = p.getClipX();
                        int savedClipY = p.getClipY();
                        int savedClipWidth = p.getClipWidth();
                        int savedClipHeight = p.getClipHeight();
                        if (ch == '|')
                                drawCursor(x, y + 2, 0xffa400,
                                            0xff7100);
                        else {
                                p.setClip(0, 0, 176, 208);
                                // '~' draws icon frame 13 3 pixels right and 10 lower (translate 7
                                // plus 3); '$' draws frame 33 9 pixels right.
                                if (ch == '~')
                                    p.translate(0, 7);
                                Level.hud.sprite
                                            .drawFrame(p,
                                                        ch=='~' ? 13 : 33,
                                                        0,
                                                        x
                                                                    + (ch=='~'
                                                                                ? 3 : 9),
                                                        y+(ch=='~'?3:0), 0, 0, 0);
                                if (ch == '~')
                                    p.translate(0, -7);
                            }
                        p.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    }
            }
        return gridOffset;
    }

    /**
     * Same as drawText on a Graphics target, except '~' is lowered by the 7-pixel translate only.
     */
    private static int drawTextGraphics(Graphics g, String text, int start, int end, int x, int y, int font, int anchor, int color) {
        if (hasStarted) {
            g.setClip(clipX, 0, clipWidth, 208);
            g.clipRect(clipX, 0, clipWidth, 208);
        } else {
            g.setClip(0, 0, 176, 208);
            g.clipRect(0, 0, 176, 208);
        }
        SpriteSheet sprite = SpriteSheet.sheets[14 + font];
        sprite.currentVariant = color;
        int height = glyphHeights[font]
                    - glyphOffsets[font];
        int widthAll = gridOffset = measureText(text,
                    font);
        if ((anchor & 2) != 0)
            x -= widthAll;
        else if ((anchor & 1) != 0)
            x -= widthAll >> 1;
        if ((anchor & 4) != 0)
            y -= height >> 1;
        int spacing = font == 2 ? -1 : 0;
        for (int i = start; i < end; i++) {
                char ch = text.charAt(i);
                if (ch != '~' && ch != '$' && ch != '|') {
                        int glyph;
                        if ((glyph = glyphIndex(text.charAt(i))) == -1) {
                                x += 4;
                            }
                        else {
                                int glyphWidth = glyphAdvance(sprite,
                                            glyph);
                                sprite.drawParts(g, glyph, x, y, 0, 0, 0);
                                x += glyphWidth + spacing;
                            }
                    }
                else {
                        int savedClipX = g.getClipX();
                        int savedClipY = g.getClipY();
                        int savedClipWidth = g.getClipWidth();
                        int savedClipHeight = g.getClipHeight();
                        if (ch == '|')
                                drawCursor(x, y + 2, 0xffa400,
                                            0xff7100);
                        else {
                                g.setClip(0, 0, 176, 208);
                                if (ch == '~')
                                    g.translate(0, 7);
                                Level.hud.sprite.drawFrame(g, ch=='~' ? 13 : 33, 0,
                                            x
                                                        + (ch=='~'
                                                                    ? 3 : 9),
                                            y, 0, 0, 0);
                                if (ch == '~')
                                    g.translate(0, -7);
                            }
                        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    }
            }
        return gridOffset;
    }

    /**
     * Letters of either case map to 0..25 and digits to 26..35, matching the start of the table;
     * other characters are looked up by position. Failing that, the code minus 32 is tried, which
     * maps Latin-1 lower-case accented letters to capitals (U+00E4 to U+00C4). -1 means no glyph.
     */
    private static int glyphIndex(char ch) {
        int glyph;
        if (ch >= 'A' && ch <= 'Z')
            glyph = ch - 65 + 0;
        else if (ch >= 'a' && ch <= 'z')
            glyph = ch - 97 + 0;
        else if (ch >= '0' && ch <= '9')
            glyph = ch - 48 + 26;
        else
            glyph = ("ABCDEFGHIJKLMNOPQRSTUVW" +
                           "XYZ0123456789,.;:!?+-/>" +
                           "\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf" +
                           "\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce" +
                           "\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9" +
                           "\u00d1\u00c7\u00d2\u00c2\u00a9@&").indexOf(ch);
        if (glyph == -1)
            glyph = ("ABCDEFGHIJKLMNOPQRSTUVW" +
                           "XYZ0123456789,.;:!?+-/>" +
                           "\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf" +
                           "\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce" +
                           "\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9" +
                           "\u00d1\u00c7\u00d2\u00c2\u00a9@&").indexOf(ch -
                                       32);
        return glyph;
    }


    /**
     * Width in pixels of the whole string in font f. Characters without a glyph, including the
     * '~', '$' and '|' markers, count 5.
     */
    private static int measureText(String s, int font) {
        int w = 0;
        int length = s.length();
        SpriteSheet sheet = SpriteSheet.sheets[14 + font];
        int extra = font == 2 ? -1: 0;
        for (int i = 0; i < length; i++) {
                char ch;
                int glyph;
                if ((glyph = glyphIndex(ch = s.charAt(i))) == -1)
                    w += 5;
                else
                    w += glyphAdvance(sheet, glyph) + extra;
            }
    return w;
    }

    /**
     * Each frame has 4 bytes in partData; the first, read unsigned, picks the advance width.
     */
    private static int glyphAdvance(SpriteSheet sheet, int glyph) {
        int category = (sheet.partData[sheet.partStarts[glyph]
                    << 2]) & 0xFF;
        return (sheet.frameWidths[category]);
    }

    // true while frames are not being recorded
    private static boolean isRecordingOff() {
        // Recording runs only in mode 4, during phase 0, subPhase 11, or phase 1 subPhase 0 with
        // 14 seconds or fewer left.
        if (mode == 4
                        && (GameState.state == 0
                                    || GameState.subPhase == 11
                                    || GameState.state == 1
                                               && GameState.subPhase == 0
                                               && GameState.timer <= 14))
            return false;
        return true;
    }

    private static void beginReplayFrame() {
        if (isRecordingOff())
            return;
        // A frame is [length, cameraX, cameraY, 4 words per event, length]; events start at index
        // 3.
        replayFrameLength = 3;
        replayFrame[1] = (short) cameraX;
        replayFrame[2] = (short) cameraY;
    }

    public static void recordSprite(int sheet, int x, int y, boolean flipX, boolean flipY, int partIndex, int variant) {
        if (isRecordingOff())
            return;
        // The first word holds the sprite index in the high byte plus variant in the low byte,
        // which must stay within 0..255 or it carries into the index. The next two words hold a
        // value shifted left one bit with a flag in bit 0, so x and y must fit in -16384..16383.
        replayFrame[replayFrameLength++] = (short) ((sheet << 8) + variant);
        replayFrame[replayFrameLength++] = (short) ((x << 1) + (flipX ? 1
                    : 0));
        replayFrame[replayFrameLength++] = (short) ((y << 1) + (flipY
                    ? 1 : 0));
        replayFrame[replayFrameLength++] = (short) partIndex;
    }

    private static void endReplayFrame() {
        if (isRecordingOff())
            return;
        int freeWords;
        // Free words between the write position and the oldest frame. When the gap wraps, replayEnd
        // 1200 and replayStart 100 give 1290 - 1200 + 100 = 190. Equal positions count as all 1290
        // free only until the first frame is written.
        if (replayStart >= replayEnd
                    && replayWritten)
            freeWords = replayStart - replayEnd;
        else
            freeWords = 1290 - replayEnd + replayStart;
        // Reserve the trailing length word; a frame with one event is 3 + 4 + 1 = 8 words.
        replayFrameLength++;
        // drop the oldest frames until the new one fits
        while (freeWords <= replayFrameLength) {
                // Stepping by each stored length keeps replayStart on a frame start. The strict <=
                // leaves at least one word free after the write, so once frames exist replayEnd
                // never lands on replayStart.
                freeWords += replayBuffer[replayStart];
                replayStart += replayBuffer[replayStart];
                if (replayStart >= 1290)
                    replayStart -= 1290;
            }
        replayFrame[0] = (short) replayFrameLength;
        // The length sits at both ends: forward replay reads it at the frame start, backward
        // replay at the word just before the cursor.
        replayFrame[replayFrameLength - 1] = (short) replayFrameLength;
        // Strict < sends an exact fit to the split branch with an empty second copy, so replayEnd
        // wraps to 0 and stays within 0..1289. replayEnd 1285 with length 8 copies 5 words to the
        // end and 3 to the start, leaving replayEnd at 3.
        if (replayEnd + replayFrameLength < 1290) {
                System.arraycopy(replayFrame, 0, replayBuffer, replayEnd,
                            replayFrameLength);
                replayEnd += replayFrameLength;
            } else {
                int off = 1290 - replayEnd;
                System.arraycopy(replayFrame, 0, replayBuffer, replayEnd, off);
                System.arraycopy(replayFrame, off, replayBuffer, 0, replayFrameLength
                            - off);
                replayEnd = replayFrameLength - off;
            }
        // The free-space calculation above uses this flag to treat equal positions as an empty
        // ring only before the first write.
        replayWritten = true;
    }

    /**
     * Replays one recorded frame per call. It steps forward while replayPlaying is set or on mask
     * 4, and backward on mask 64; 68 is the two masks together. It returns true only when forward
     * replay reaches the write position, which also clears replayPlaying. Any exception is caught
     * and gives false.
     */
    private static boolean stepReplay() {
        try {
                if (!replayPlaying
                            && !isKeyPressed(68)
                            && !isKeyDown(68))
                    return false;
                if (replayPlaying) {
                        // short pause between replayed frames
                        long waitUntil = System.currentTimeMillis() + 80L;
                        // This busy wait blocks the calling thread for the full 80 ms.
                        while (System.currentTimeMillis() < waitUntil) {
                            }
                    }
                if (!replayPlaying
                            && (isKeyPressed(4) || isKeyDown(4))
                            || replayPlaying) {
                        if (currentCursor == replayEnd) {
                                replayPlaying = false;
                                return true;
                            }
                        replayFrameLength = replayBuffer[currentCursor];
                        // Counts forward steps, so backward stepping cannot go back more frames
                        // than were stepped forward.
                        forwardSteps++;
                        if (currentCursor + replayFrameLength < 1290) {
                                System.arraycopy(replayBuffer,
                                            currentCursor, replayFrame, 0,
                                            replayFrameLength);
                            } else {
                                // The frame runs past the ring end: head words come from the end,
                                // the rest from index 0.
                                int head = 1290 - currentCursor;
                                System.arraycopy(replayBuffer,
                                            currentCursor, replayFrame, 0,
                                            head);
                                System.arraycopy(replayBuffer, 0,
                                            replayFrame, head, replayFrameLength
                                            - head);
                            }
                        currentCursor += replayFrameLength;
                        if (currentCursor >= 1290)
                            currentCursor -= 1290;
                    } else if (!replayPlaying
                                && (isKeyPressed(64)
                                           || isKeyDown(64))) {
                        // Backward stepping stops at the oldest frame or once forwardSteps reaches
                        // zero.
                        if (currentCursor == replayStart)
                            return false;
                        if (forwardSteps <= 0)
                            return false;
                        forwardSteps--;
                        int prev;
                        if ((prev = currentCursor - 1) < 0)
                            prev += 1290;
                        // The word before the cursor is the previous frame's trailing length, so
                        // its start is found without scanning.
                        replayFrameLength = replayBuffer[prev];
                        if (currentCursor - replayFrameLength >= 0) {
                                System.arraycopy(replayBuffer,
                                            currentCursor - replayFrameLength,
                                            replayFrame, 0, replayFrameLength);
                            } else {
                                // Wrapped frame: its last currentCursor words sit at the ring
                                // start and go to the end of replayFrame. With cursor 3 and length
                                // 8, ring words 0..2 fill slots 5..7 and ring 1285..1289 fill
                                // slots 0..4.
                                System.arraycopy(replayBuffer, 0,
                                            replayFrame, replayFrameLength
                                                        - currentCursor,
                                            currentCursor);
                                System.arraycopy(replayBuffer, 1290
                                            - (replayFrameLength - currentCursor),
                                            replayFrame, 0, replayFrameLength
                                            - currentCursor);
                            }
                        currentCursor -= replayFrameLength;
                        if (currentCursor < 0)
                            currentCursor += 1290;
                    }
                // Decoding mirrors recordSprite and stops before the trailing length word;
                // arithmetic >> keeps negative values negative.
                updateDirtyRegion(replayFrame[1], replayFrame[2]);
                for (int i = 3; i < replayFrameLength - 1; i += 4) {
                        int sheet = replayFrame[i] >> 8;
                        int variant = replayFrame[i] & 0xff;
                        int x = replayFrame[i + 1] >> 1;
                        int y = replayFrame[i + 2] >> 1;
                        boolean flipX = (replayFrame[i + 1] & 1) == 1;
                        boolean flipY = (replayFrame[i + 2] & 1) ==
                                       1;
                        short partIndex = replayFrame[i + 3];
                        SpriteSheet.sheets[sheet].drawSprite(painter, x, y,
                                    flipX, flipY, partIndex, variant);
                    }
            } catch (Exception exception) {
            }
        return false;
    }

    /**
     * Draws the frame already in replayFrame, with the same decoding as replay.
     */
    private static void drawReplayFrame() {
        updateDirtyRegion(replayFrame[1], replayFrame[2]);
        for (int i = 3; i < replayFrameLength - 1; i += 4) {
                int sheet = replayFrame[i] >> 8;
                int variant = replayFrame[i] & 0xff;
                int x = replayFrame[i + 1] >> 1;
                int y = replayFrame[i + 2] >> 1;
                boolean flipX = (replayFrame[i + 1] & 1) == 1;
                boolean flipY = (replayFrame[i + 2] & 1) == 1;
                short partIndex = replayFrame[i + 3];
                SpriteSheet.sheets[sheet].drawSprite(painter, x, y, flipX, flipY,
                            partIndex, variant);
            }
    }

    public static void resetKeys() {
        keysDown = 0;
        keysPressed = 0;
        keysReleased = 0;
        doubleTapKeys = 0;
        armedTapKeys = 0;
        tapTicks = 0;
        keyMask = 0;
        for (int i = 0; i < 6; i++) {
                keyQueue[i] = 0;
                keyQueueStamps[i] = 0L;
            }
        keyQueueHead = 0;
        keyQueueTail = 0;
    }

    /**
     * Six slots with one kept empty to tell full from empty, so at most five states wait. When the
     * queue is full the new state is dropped and false returned.
     */
    private static boolean queueKey(int keys) {
        if ((keyQueueTail + 1) % 6 == keyQueueHead)
            return false;
        keyQueue[keyQueueTail] = keys;
        keyQueueTail = (byte) ((keyQueueTail + 1) %
                               6);
        return true;
    }

    private static int pollKey() {
        // An empty queue yields the live keyMask, so a held key keeps reading as down.
        if (keyQueueTail == keyQueueHead)
            return keyMask;
        int key = keyQueue[keyQueueHead];
        keyQueueHead = (byte) ((keyQueueHead + 1) % 6);
        return key;
    }

    /**
     * Edge detection: keysDown holds the previous state, keysPressed gets the bits that went down
     * and keysReleased the bits that went up. tapTicks counts calls since the last armed press.
     */
    private static void updateKeyEdges() {
        int keys = pollKey();
        keysPressed = keys & ~keysDown;
        keysReleased = keysDown & ~keys;
        keysDown = keys;
        tapTicks++;
        if (keysPressed != 0) {
                // A press arms a double tap. Pressing the same keys again before tapTicks
                // reaches 5 (10 for mask 256) sets doubleTapKeys and disarms. Different keys or a
                // late press re-arm instead.
                if (armedTapKeys == 0
                            || (keysPressed != 256 || tapTicks >= 10)
                                       && tapTicks >= 5
                            || armedTapKeys != keysPressed) {
                        tapTicks = 0;
                        doubleTapKeys = 0;
                        armedTapKeys = keysPressed;
                    } else {
                        // Set for this call only; the next call clears or replaces it.
                        doubleTapKeys = keysPressed;
                        armedTapKeys = 0;
                    }
            } else if (doubleTapKeys != 0)
            doubleTapKeys = 0;
    }

    public static boolean isKeyDown(int mask) {
        if (mode == 2
                && screenId == 50) {
                if ((mask & 1) != 0)
                    mask |= 0x4000;
                if ((mask & 4) != 0)
                    mask |= 0x8000;
                if ((mask & 0x10) != 0)
                    mask |= 0x10000;
                if ((mask & 0x40) != 0)
                    mask |= 0x20000;
            }
        if ((keysDown & mask) != 0)
            return true;
        else
            return false;
    }

    public static boolean anyKeyPressed() {
        if (keysPressed != 0)
            return true;
        else
            return false;
    }

    public static boolean isKeyTapped(int mask) {
        if ((doubleTapKeys & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * Keypad masks 1, 4, 0x10 and 0x40 also match 0x4000, 0x8000, 0x10000 and 0x20000, so digits
     * 2, 6, 8 and 4 also match the up, right, down and left arrows. This applies except in mode 4
     * during phase 0; isKeyDown does it only in mode 2 on screen 50.
     */
    public static boolean isKeyPressed(int mask) {
        if (mode != 4
                    || GameState.state != 0) {
                if ((mask & 1) != 0)
                    mask |= 0x4000;
                if ((mask & 4) != 0)
                    mask |= 0x8000;
                if ((mask & 0x10) != 0)
                    mask |= 0x10000;
                if ((mask & 0x40) != 0)
                    mask |= 0x20000;
            }
        if (mode == 2
                    && (keysPressed & mask) != 0) {
                if ((keysPressed & 0x3100) != 0)
                    playSound(-1);
                else if ((keysPressed & 0x3c055) != 0)
                    playSound(-1);
            }
        if ((keysPressed & mask) != 0)
            return true;
        else
            return false;
    }

    public static boolean isKeyReleased(int mask) {
        if (mode != 4
                    || GameState.state != 0) {
                if ((mask & 1) != 0)
                    mask |= 0x4000;
                if ((mask & 4) != 0)
                    mask |= 0x8000;
                if ((mask & 0x10) != 0)
                    mask |= 0x10000;
                if ((mask & 0x40) != 0)
                    mask |= 0x20000;
            }
        if ((keysReleased & mask) != 0)
            return true;
        else
            return false;
    }

    /**
     * While any key was down at the last edge update, further presses only change keyMask and are
     * not queued or timestamped.
     */
    public final void keyPressed(int keyCode) {
        keyMask |= keyToMask(keyCode);
        if (keysDown == 0) {
                // 245760 is 0x3C000, the four arrow bits; a press with no arrow held clears
                // Unit.selectedId.
                if (Unit.selectedId != -1 && (keyMask & 245760) == 0)
                    Unit.selectedId = -1;
                queueKey(keyMask);
                int bit = highestBit(keyMask);
                keyPressTime[bit] = tickCount;
            }
    }

    /**
     * Releases are queued whatever is held, unlike presses.
     */
    public final void keyReleased(int k) {
        keyMask &= ~keyToMask(k);
        queueKey(keyMask);
    }

    /**
     * Ticks since keyPressed last stamped the slot highestBit picks for mask.
     */
    public static long keyHoldTime(int mask) {
        return tickCount - keyPressTime[highestBit(mask)];
    }

    /**
     * Codes -1..-4 are the FullCanvas arrow keys and -5..-7 its soft keys; 35 and 42 are '#' and
     * '*', and 48..57 the digits '0'..'9'. Key 5 and -5 share mask 256, and unknown codes give 0.
     */
    private static int keyToMask(int k) {
        switch (k) {
                case -7:
                    return 4096;
                case -6:
                    return 8192;
                case -5:
                    return 256;
                case -4:
                    return 32768;
                case -3:
                    return 131072;
                case -2:
                    return 65536;
                case -1:
                    return 16384;
                case KEY_POUND:
                    return 512;
                case KEY_STAR:
                    return 2048;
                case KEY_NUM0:
                    return 1024;
                case KEY_NUM1:
                    return 128;
                case KEY_NUM2:
                    return 1;
                case KEY_NUM3:
                    return 2;
                case KEY_NUM4:
                    return 64;
                case KEY_NUM5:
                    return 256;
                case KEY_NUM6:
                    return 4;
                case KEY_NUM7:
                    return 32;
                case KEY_NUM8:
                    return 16;
                case KEY_NUM9:
                    return 8;
            }
        return 0;
    }

    /**
     * Lowers each channel by 128, flooring at 0: 0xffa400 becomes 0x7f2400.
     */
    private static int clampColor(int c) {
        int r;
        int nr;
        if ((r = (c >> 16) & 0xff) > 128)
            nr = r - 128;
        else
            nr = 0;
        int g;
        int ng;
        if ((g = (c >> 8) & 0xff) > 128)
            ng = g - 128;
        else
            ng = 0;
        int b;
        int nb;
        if ((b = c & 0xff) > 128)
            nb = b - 128;
        else
            nb = 0;
        return nr << 16 | ng << 8 | nb;
    }

    /**
     * Minimap in the 66x42 box at (95, 161). Positions are shifted right 12 bits, placed around
     * the centre circle at (128, 182), minus 1. worldX 8192 and worldY -4096 put a player at (129,
     * 180).
     */
    private static void paintHud() {
        painter.setColor(0xffffff);
        painter.setClip(0, 0, 176, 208);
        painter.clipRect(0, 0, 176, 208);
        painter.drawRect(95, 161, 66, 42);
        painter.drawLine(128, 161, 128, 203);
        painter.drawRect(95, 171, 10, 22);
        painter.drawRect(151, 171, 10, 22);
        painter.fillArc(122, 176, 12, 12, 0, 360);
        for (int i = 0; i < 11; i++) {
                Unit unit = GameState.homeTeam.players[i];
                Level entity = unit;
                // Units with non-zero status are not drawn.
                if (unit.status != 0 || entity == null)
                    continue;
                int x = 128 + (entity.worldX >> 12) - 1;
                int y = 176 + 6 + (entity.worldY >> 12) - 1;
                painter.setColor(awayShade);
                painter.drawRect(x - 1, y - 1, 2, 2);
                painter.setColor(awayColor);
                painter.drawLine(x, y, x, y);
            }
        for (int i = 0; i < 11; i++) {
                Unit unit = GameState.awayTeam.players[i];
                Level entity = unit;
                if (unit.status != 0 || entity == null)
                    continue;
                int x = 128 + (entity.worldX >> 12) - 1;
                int y = 176 + 6 + (entity.worldY >> 12) - 1;
                painter.setColor(homeShade);
                painter.drawRect(x - 1, y - 1, 2, 2);
                painter.setColor(homeColor);
                painter.drawLine(x, y, x, y);
            }
        // blinkPhase flips on every call, so the focus and ball markers alternate colour each
        // frame.
        if (blinkPhase) {
                blinkPhase = false;
                painter.setColor(0xffdc86);
            } else {
                blinkPhase = true;
                painter.setColor(0xe99e3e);
            }
        Level ball = Level.ball;
        int markerX;
        int markerY = (176 + 6) + (ball.worldY >> 12) - 1;
        painter.fillRect(markerX = 128 + (ball.worldX >> 12) - 1, markerY, 4, 4);
        painter.setColor(0xc95102);
        painter.drawRect(markerX - 1, markerY - 1, 5, 5);
        if (Unit.controlled != null) {
                if (blinkPhase)
                    painter.setColor(0x4492ee);
                else
                    painter.setColor(0x4476ee);
                painter.fillRect(markerX = 128 + (Unit.controlled.worldX >> 12) - 1,
                            markerY = (176 + 6) + (Unit.controlled.worldY >> 12)
                            - 1, 4, 4);
                painter.setColor(0x4ecc);
                painter.drawRect(markerX - 1, markerY - 1, 5, 5);
            }
    }
	private static short[] groundTiles;
	public static int lastPhase;
	public static byte[] recordBytes;
	private static int readInt(byte[] data, int offset) {
		return ((data[offset] & 0xFF) << 24) | ((data[offset+1] & 0xFF) << 16) | 
        ((data[offset+2] & 0xFF) << 8)  | (data[offset+3] & 0xFF);
	}
	private static short readShort(byte[] data, int offset) {
		return (short)(((data[offset] & 0xFF) << 8) | (data[offset+1] & 0xFF));
	}
	private static int readIntLE(byte[] data, int offset) {
		return ((data[offset+3] & 0xFF) << 24) | ((data[offset+2] & 0xFF) << 16) | 
        ((data[offset+1] & 0xFF) << 8) | (data[offset] & 0xFF);
	}
	// index of the highest set bit (floor of log2) by binary search
	private static int highestBit(int n) {
        int pos;
        int step;
        if (n >= 0x10000) {
            pos = 16;
            step = 0x1000000;
        } else {
            pos = 0;
            step = 0x100;
        }
        if (n >= step) {
            pos += 8;
            step <<= 4;
        } else {
            step >>= 4;
        }
        if (n >= step) {
            pos += 4;
            step <<= 2;
        } else {
            step >>= 2;
        }
        if (n >= step) {
            pos += 2;
            step <<= 1;
        } else {
            step >>= 1;
        }
        if (n >= step) pos += 1;
        return pos;
    }
	public static int clamp(int v, int min, int max) {
		return v > max ? max : (v < min ? min : v);
	}
	public static int randomInRange(int a, int b) {
		if(b==a){
			return a;
		}
		if(b<a){
			int n=a;
			a=b;
			b=n;
		}
		// Both ends inclusive and may come in either order: (1,100) yields 1..100.
		return Math.abs(random.nextInt())%(b-a+1)+a;
	}
	public static int approxLength(int x, int y) {
        if (x < 0) x = -x;
        if (y < 0) y = -y;
        int minor = x > y ? y : x;
        // Octagonal estimate x+y-5/8*min: (300,400) gives 700-150-75+37 = 512 against a true 500.
        return x + y - (minor >> 1) - (minor >> 2) + (minor >> 3);
    }
    public static int approxDistance(int dx, int dy) {
        if (dx < 0) dx = -dx;
        if (dy < 0) dy = -dy;
        // Inputs are 8.8 fixed point; (d>>8)*d is d squared in 8.8. dx=768, dy=1024 (3.0, 4.0) sum
        // to 6400 (25.0), giving about 1280 (5.0).
        return isqrt((dx >> 8) * dx + (dy >> 8) * dy);
    }
    public static int projectedDistance( int x, int y){
    	int v;
    	// Second axis is scaled by 1.75 via v+v/2+v/4; each product is divided separately,
    	// truncating toward zero.
    	return approxLength(818*y/672 + 1345*x/1056, (v = 274*y/672 + -450*x/1056) + (v >> 1) + (v >> 2));
    }
    // true when (x1,y1) projects onto the segment between (x2,y2) and (x3,y3)
    public static boolean isSameSideOfLine(int x1, int y1, int x2, int y2, int x3, int y3) {
    	int dx = x2 - x3;
    	int dy = y2 - y3;
    	int c = x3*x1 - x2*x1 + y3*y1 - y2*y1;
    	// Strict comparisons: a projection landing exactly on an endpoint, or a zero-length
    	// segment, gives false.
    	return (dx*x2+dy*y2+c>0)^(dx*x3+dy*y3+c>0);
    }
    public static boolean isPointNearSegment(int x0, int y0, int x1, int y1, int x2, int y2, int distance) {
        if ((x0 == x1 && y0 == y1) || (x0 == x2 && y0 == y2)) {
            return true;
        }
        int dx = x1 - x2;
        int dy = y1 - y2;
        int c = x2 * x0 - x1 * x0 + y2 * y0 - y1 * y0;
        // Same projection test as isSameSideOfLine; a nearby point beyond either end returns false
        // unless it equals an endpoint.
        if ((dx * x1 + dy * y1 + c > 0) 
         ^ (dx * x2 + dy * y2 + c > 0)) {
            // Cross product equals segment length times perpendicular distance, so this tests
            // perpendicular distance <= distance; approxLength makes the tolerance vary by a few
            // percent with direction.
            return Math.abs(-dy * x0 + dx * y0 + x2 * y1 - x1 * y2) <= distance * approxLength(dx, dy);
        }
        return false;
    }
	// Newton iteration for the square root of an 8.8 fixed-point value
	public static int isqrt(int n) {
        if (n == 0) return 0;
        int guess = n;
        while (true) {
            int newGuess = (guess + n / guess * 256) >> 1;
            int diff = guess >= newGuess ? guess - newGuess : newGuess - guess;
            if (diff < 256) return guess;
            guess = newGuess;
        }
    }
	private static void loadPageData()  {
		DataInputStream dataInstance = null;
		try{
			dataInstance = new DataInputStream(openCompressedResource("/f7"));
			lastPhase=dataInstance.readByte();
			recordBytes=new byte[lastPhase*2+65*lastPhase];
			dataInstance.readFully(recordBytes);
			dataInstance.close();
		}catch(Exception e){}
	}
	public static void incrementMatchStat(int side, int stat){
		matchStats[side][stat]++;
	}
	// appends the 6-byte record of the goal just scored
	public static void recordGoal(int side){
		goalCount++;
        Unit unit;
        if(matchPeriod==99){
            unit=GameState.penaltyTaker;
        } else if (Unit.scorer!=null){
        	unit=Unit.scorer;
        } else {
        	unit=Unit.lastToucher;
        }
        // Slot is total goals minus one, so the goal must already be counted; goalCount still
        // advances when the 100-slot log is full.
        int offset=GameState.homeTeam.score+GameState.awayTeam.score-1;
        if (offset>=100){
        	return;
        }
        // Bytes: 0 scoring side, 1 scorer code, 2 scorer team, 3 minute, 4 second, 5 assister code.
        goalLog[offset*6]=(byte)side;
        goalLog[offset*6+2]=(byte)unit.team.index;
        if(matchPeriod==3||matchPeriod==4){
        	goalLog[offset*6+3]=(byte)(clockMinutes+90);
        } else {
        	if(matchPeriod==99){
            	goalLog[offset*6+3]=-1;
            } else {
            	goalLog[offset*6+3]=(byte)clockMinutes;
            }
        }
        goalLog[offset*6+4]=(byte)clockSeconds;
        int[] limits={45, 90, 15, 30};
        // Periods 1-4 cap the minute at 45/90/15/30, periods 3 and 4 adding 90, and zero the
        // seconds: period 3 at minute 20 stores 105 and 0.
        if(matchPeriod>=1&&matchPeriod<=4){
            if(clockMinutes>=limits[matchPeriod-1]){
                goalLog[offset*6+3]=(byte)(limits[matchPeriod-1]+((matchPeriod>=3)?90:0));
                goalLog[offset*6+4]=0;
            }
        }
        if(unit.team.index==0) {
        	// Stays -1 when there is no assister or the assister is the unit itself.
        	goalLog[offset*6+5]=-1;
        	for(int i=0;i<16;i++) {
        		// Compares references, so a match needs the very String objects held in names[0];
        		// the stored byte is offset 8, the record's own index i.
        		if(classNames[unit.nameIndex]==names[0][i])
        			goalLog[offset*6+1]=recordData[0+i*12+8];
        		if(Unit.assister!=null&&classNames[Unit.assister.nameIndex]==names[0][i])
        			if(Unit.assister!=unit)
        				goalLog[offset*6+5]=recordData[0+i*12+8];
        	}
        } else {
        	goalLog[offset*6+1]=(byte)unit.nameIndex;
        }
	}
	private static void loadResources() {
		teamData = new byte[23690];
		readResource("/"+'d',teamData);
		loadShortNames();
	}
	private static void loadShortNames() {
		if(itemNames==null)
			itemNames = new String[94];
		// 94 entries of 14 bytes start at offset 94 and end at 1410, where the 7-byte unit records
		// begin.
		for(int i=0;i<94;i++) {
			itemNames[i] = new String(teamData,94+14*i+3,3);
		}
	}
	private static void loadLongNames() {
		if(longNames==null)
			longNames = new String[competitionSize];
		for(int i=0;i<competitionSize;i++) {
			// Entries mapped to -1 keep a null name.
			if(indexMap[i]!=-1) {
				int pos = 0+94+14*indexMap[i];
				int nameLength = 0;
				short nameOffset = readShort(teamData,pos);
				pos += 2;
				nameLength = teamData[pos];
				longNames[i] = readString(nameOffset,nameLength);
			}
		}
	}
	private static void loadTeamRatings() {
		if(teamData==null)
			loadResources();
		for(int i=0;i<competitionSize;i++) {
			// No -1 check here: every indexMap entry must be a valid entry index.
			standings[i][0] = teamData[indexMap[i]];
		}
	}
	private static void loadTeam(int side, int team, int kit) {
		int pos = 0+94+14*team;
		int nameLength = 0;
		int packed = 0;
		short nameOffset = readShort(teamData,pos);
		pos += 2;
		nameLength = teamData[pos];
		pos += 1;
		titles[side] = readString(nameOffset,nameLength);
		pos += 3;
		packed = teamData[pos];
		pos += 1;
		byte colorAHigh = (byte)((packed&0xFF)>>4);
		byte colorALow = (byte)(packed&0xF);
		packed = teamData[pos];
		pos += 1;
		byte colorBHigh = (byte)((packed&0xFF)>>4);
		byte colorBLow = (byte)(packed&0xF);
		packed = teamData[pos];
		pos += 1;
		byte colorCHigh = (byte)((packed&0xFF)>>4);
		byte colorCLow = (byte)(packed&0xF);
		packed = teamData[pos];
		pos += 1;
		byte overrideHigh = (byte)((packed&0xFF)>>4);
		byte overrideLow = (byte)(packed&0xF);
		// Entry layout: 0-1 string offset, 2 length, 3-5 short name, 6-9 nibble pairs (kit 0
		// high, kit 1 low), 10 the team's power (GameState.init), 11-13 score fields.
		if(side==0) {
			leftIndex = teamData[pos];
			pos += 1;
			GameState.homeTeam.init(leftIndex);
		} else {
			rightIndex = teamData[pos];
			pos += 1;
			GameState.awayTeam.init(rightIndex);
		}
		if(kit==0) {
			sortKeys[side]=colorAHigh;
			SpriteSheet.buildColorTable(side,19,colorAHigh,colorBHigh,colorCHigh,19,19,true,timeOfDay==1,overrideHigh,0);
		}else{
			sortKeys[side]=colorALow;
			SpriteSheet.buildColorTable(side,19,colorALow,colorBLow,colorCLow,19,19,true,timeOfDay==1,overrideLow,0);
		}
		loadUnitStats(side,team);
		packed = teamData[pos];
		pos += 1;
		// Two-bit fields are inverted, 0 becoming 3; slot 4 takes bits 4-5 and slot 5 bits 6-7.
		roundScores[side][0]=(byte)(3-((packed>>6)&3));
		roundScores[side][1]=(byte)(3-((packed>>4)&3));
		roundScores[side][2]=(byte)(3-((packed>>2)&3));
		roundScores[side][3]=(byte)(3-(packed&3));
		packed = teamData[pos];
		pos += 1;
		roundScores[side][4]=(byte)(3-((packed>>4)&3));
		roundScores[side][5]=(byte)(3-((packed>>6)&3));
		packed = teamData[pos];
		pos += 1;
		roundScores[side][6]=(byte)((packed>>4)&15);
		roundScores[side][7]=(byte)(packed&15);
		byte[][] slotColors=new byte[22][3];
		int count=0;
		for(int i=0;i<16;i++) {
			// 16 records of 12 bytes per side, so side 1 starts at 192.
			int index = side*16*12+i*12;
			byte style=(byte)((recordData[index+9]&0xFF)>>2&3);
			byte colorD=(byte)(12+(((recordData[index+9]&0xFF)>>6)&3));
			byte colorE=(byte)(15+(((recordData[index+9]&0xFF)>>4)&3));
			if(style==2)
				colorE=colorD;
			byte entry30Row=0;
			if((recordData[index+6]&32)!=0)
				entry30Row=5;
			else if((recordData[index+6]&16)!=0)
				entry30Row=4;
			else if((recordData[index+6]&2)!=0)
				entry30Row=3;
			else if((recordData[index+6]&4)!=0)
				entry30Row=2;
			else if(recordData[index+0]==0)
				entry30Row=1;
			if(i==0) {
				// Uses 6 instead of 9 when the team's value is already 9, keeping the two
				// distinct.
				byte baseColor=9;
				if(baseColor==((kit==0)?colorAHigh:colorALow))
					baseColor=6;
				SpriteSheet.buildColorTable(2+side,baseColor,baseColor,baseColor,baseColor,colorD,colorE,style==1,timeOfDay==1,overrideHigh,entry30Row);
			}
			int found=0;
			for(int j=1;j<count;j++) {
				if(slotColors[j][0]==colorE&&slotColors[j][1]==colorD&&slotColors[j][2]==entry30Row) {
					found = 1;
					// Overwrites the packed byte from loadUnitStats with a sprite slot, so stats
					// must be loaded first; slots run from 6+22*side.
					recordData[index+9] = (byte)(6+22*side+j);
					break;
				}
			}
			if(found==0) {
				slotColors[count][0]=colorE;
				slotColors[count][1]=colorD;
				slotColors[count][2]=entry30Row;
				if(kit==0)
					SpriteSheet.buildColorTable(6+22*side+count,19,colorAHigh,colorBHigh,colorCHigh,colorD,colorE,style==1,timeOfDay==1,overrideHigh,entry30Row);
				else
					SpriteSheet.buildColorTable(6+22*side+count,19,colorALow,colorBLow,colorCLow,colorD,colorE,style==1,timeOfDay==1,overrideLow,entry30Row);
				recordData[index+9] = (byte)(6+22*side+count);
				count++;
			}
		}
	}
	private static String readUnitName(int team, int player) {
		// Length is the high nibble, at most 15 characters.
		int pos = 1410+(team*16+player)*7;
		short nameOffset = readShort(teamData,pos);
		pos += 2;
		return readString(nameOffset,(teamData[pos]&0xFF)>>4);
	}
	private static int findUnitSlot(int team) {
		// Highest slot of 0..10 whose byte-4 low nibble is 4; 8 when none.
		for(int i=10;i>=0;i--) {
			int pos = 1410+(team*16+i)*7+2;
			if((teamData[pos+2]&0xF)==4)
				return i;
		}
		return 8;
	}
	private static void loadUnitStats(int side, int team) {
		for(int i=0;i<16;i++) {
			int index = side*16*12+i*12;
			// Layout: 0-1 string offset, 2 length and stat nibble, 3 four inverted 2-bit fields, 4
			// two more plus a nibble, 5 and 6 raw bytes.
			int pos = 1410+(team*16+i)*7;
			short nameOffset = readShort(teamData,pos);
			pos += 2;
			byte rawByte = teamData[pos];
			pos += 1;
			int packed = rawByte&0xFF;
			names[side][i] = readString(nameOffset,packed>>4);
			rawByte = teamData[pos];
			pos += 1;
			recordData[index+2] = (byte)(3-(((rawByte&0xFF)>>6)&3));
			recordData[index+3] = (byte)(3-(((rawByte&0xFF)>>4)&3));
			recordData[index+1] = (byte)(3-(((rawByte&0xFF)>>2)&3));
			recordData[index+0] = (byte)(3-(rawByte&3));
			rawByte = teamData[pos];
			pos += 1;
			recordData[index+10] = (byte)(3-(((rawByte&0xFF)>>6)&3));
			recordData[index+11] = (byte)(3-(((rawByte&0xFF)>>4)&3));
			recordData[index+7] = (byte)(packed&0xF);
			recordData[index+9] = teamData[pos];
			pos += 1;
			if(screenId==103 || screenId==110 || screenId==104) {
				randomizeStat(side,i);
			}
			recordData[index+5] = (byte)(rawByte&0xF);
			rawByte = teamData[pos];
			pos += 1;
			recordData[index+6] = rawByte;
			recordData[index+8] = (byte)i;
		}
	}
	private static void randomizeStat(int id, int index) {
		int recordOffset = id*16*12+index*12;
		int i=0;
		// Probabilities: 50% give 1, 20% give 0, 30% give 2.
		if((i=randomInRange(1,100)) <= 50) {
			recordData[recordOffset+4] = 1;
		} else if(i <= 70) {
			recordData[recordOffset+4] = 0;
		} else {
			recordData[recordOffset+4] = 2;
		}
	}
	private static int readResource(String name, byte[] buffer) {
		InputStream iStream = null;
		int bytesRead = -1;
		try{
			iStream=openCompressedResource(name);
			bytesRead = iStream.read(buffer);
			iStream.close();
		}catch(Exception e){
			bytesRead = -1;
		}
		return bytesRead;
	}
	private static String readString(int offset, int length) {
		char[] chars = new char[length];
		int i;
		for(i=0;i<length;i++)
			chars[i] = (char)(teamData[offset+11938+i]&0xFF);
		return new String(chars,0,i);
	}
	private static void loadSounds(){
		try{
			DataInputStream dis=new DataInputStream(openCompressedResource("/"+'s'));
			byte[] buf=new byte[4];
			dis.read(buf);
			// Little-endian count, then that many offsets; blob i is offset i+1 minus offset i, so
			// count 6 gives 5 blobs, three sounds and two music tracks. Needs at least 4 offsets.
			int num=readIntLE(buf,0);
			buf=new byte[num*4];
			dis.readFully(buf, 0, num*4);
			int soundNum=num-1;
			sounds=new Sound[3];
			musicData=new byte[soundNum-3][];
			for(int i=0;i<soundNum;i++){
				int len=readIntLE(buf,(i+1)*4)-readIntLE(buf,i*4);
				if(i<3){
					byte[] b=new byte[len];
					dis.read(b, 0, len);
					sounds[i]=new Sound(b,5);
					sounds[i].setGain(255);
				}else{
					musicData[i-3]=new byte[len];
					dis.read(musicData[i-3], 0, len);
				}
			}
			dis.close();
		}catch(Exception e){}
	}
	public static void playSound(int soundIndex){
		if(soundIndex==-1)
			return;
		if(!audioReady){
			return;
		}
		if(soundIndex<0||soundIndex>10){
			return;
		}
		try{
			// 0-2 are short sounds, 3 is AMR, 4-10 MIDI, all mapped to musicData[index-3]. The
			// same clip still playing is not restarted.
			if(soundIndex<3){
				if(currentSound<3){
					if(sounds[soundIndex] == null || (currentSound == soundIndex && sounds[currentSound] != null && sounds[currentSound].getState() == Sound.SOUND_PLAYING)){
						return;
					}
				}
				stopSound();
				currentSound=soundIndex;
				sounds[currentSound].play(1);
				Thread.sleep(20);
			} else {
				if(currentSound>=3&&currentSound==soundIndex&&musicPlayer!=null&&musicPlayer.getState()==Player.STARTED){
					return;
				}
				stopSound();
				InputStream is=new ByteArrayInputStream(musicData[soundIndex - 3]);
				if(soundIndex<4){
					musicPlayer=Manager.createPlayer(is, "audio/amr");
				}else{
					musicPlayer=Manager.createPlayer(is, "audio/midi");
				}
				musicPlayer.realize();
				is.close();
				currentSound=soundIndex;
				musicPlayer.start();
				Thread.sleep(20);
			}
		}catch(Exception e){ 
			e.printStackTrace();
		}
	}
	private static void stopSound() throws Exception{
		if(currentSound < 0){
			return;
		}
		if(currentSound<3){
			if(sounds[currentSound].getState() == Sound.SOUND_PLAYING){
				sounds[currentSound].stop();
			}
			currentSound=-1;
			return;
		}
		currentSound=-1;
		if(musicPlayer.getState()==Player.STARTED) {
			musicPlayer.stop();
		}
		// Stopping leaves the player prefetched, so it is then deallocated, and closed, since the
		// next clip gets a new player.
		if(musicPlayer.getState()==Player.PREFETCHED) {
			musicPlayer.deallocate();
		}
		musicPlayer.close();
	}
	public static int pickByDifficulty(int easy, int normal, int hard){
		// Any difficultyLevel other than 0 or 1 selects hard.
		if(difficultyLevel==0)
            return easy;
        else if(difficultyLevel==1)
            return normal;
        else
            return hard;
	}

  // Plays slot i against slot j, logs the match in roundFixtures and returns the result for i (3
  // win, 2 draw, 1 loss).
  private static byte playFixture(int i, int j) {
    if (i != playerTeam && j != playerTeam) {
      int[] ratings;
      (ratings = new int[2])[0] = standings[i][0];
      ratings[1] = standings[j][0];
      int average = (ratings[0] + ratings[1]) / 2;
      byte stronger = (byte) (ratings[0] >= ratings[1] ? 0 : 1);
      int strongerGoals;
      // The stronger side's goals come from its lead over the mean rating: ratings 80 and 60 give
      // mean 70 and (80 - 70) / 3 = 3. A 0 is raised to 1 before the random shift of -2..2, which
      // is then clamped at 0.
      if ((strongerGoals = (ratings[stronger] - average) / 3) == 0) {
        strongerGoals = 1;
      }

      if ((strongerGoals += randomInRange(-2, 2)) < 0) {
        strongerGoals = 0;
      }

      int weakerGoals = randomInRange(0, 2);
      // From round 3 on, a level score gives the stronger side one more goal, so simulated matches
      // there never draw.
      if (round > 2 && weakerGoals == strongerGoals) {
        ++strongerGoals;
      }

      short goalDifference = readShort(standings[i], 5);
      int updated;
      if (stronger == 0) {
        updated = goalDifference + (strongerGoals - weakerGoals);
      } else {
        updated = goalDifference + (weakerGoals - strongerGoals);
      }

      // The goal difference is kept as a 16-bit value, high byte in column 5 and low byte in
      // column 6, the offset readShort is given.
      standings[i][5] = (byte) ((updated & '\uff00') >> 8);
      standings[i][6] = (byte) (updated & 255);
      standings[i][7] += stronger == 0 ? strongerGoals : weakerGoals;
      goalDifference = readShort(standings[j], 5);
      if (stronger == 0) {
        updated = goalDifference + (weakerGoals - strongerGoals);
      } else {
        updated = goalDifference + (strongerGoals - weakerGoals);
      }

      standings[j][5] = (byte) ((updated & '\uff00') >> 8);
      standings[j][6] = (byte) (updated & 255);
      standings[j][7] += stronger == 0 ? weakerGoals : strongerGoals;
      // ^ binds looser than >, so flipped inverts the comparison. This reads the record about to
      // be overwritten, so it must stay ahead of the four writes below.
      boolean tieBreak = roundFixtures[historyLength * 4 + 2] + roundFixtures[historyLength * 4 + 3] > (byte) strongerGoals + (byte) weakerGoals ^ flipped;
      roundFixtures[historyLength * 4] = (byte) i;
      roundFixtures[historyLength * 4 + 1] = (byte) j;
      roundFixtures[historyLength * 4 + 2] = (byte) (stronger == 0 ? strongerGoals : weakerGoals);
      roundFixtures[historyLength * 4 + 3] = (byte) (stronger == 0 ? weakerGoals : strongerGoals);
      ++historyLength;
      // In this mode the winner follows i's running goal difference rather than this match; a zero
      // total falls back to tieBreak, and no draw is returned.
      if (competitionType == 3 && round >= 3 && secondLeg) {
        return (byte) (readShort(standings[i], 5) > 0 || (readShort(standings[i], 5) == 0 && tieBreak) ? 3 : 1);
      } else if (strongerGoals > weakerGoals) {
        return (byte) (stronger == 0 ? 3 : 1);
      } else {
        return strongerGoals == weakerGoals ? 2 : (byte) (stronger == 0 ? 1 : 3);
      }
    } else {
      // When the selected slot plays, the score comes from GameState instead of being simulated,
      // and column 7 grows by playerGoals or opponentGoals rather than by goals.
      roundFixtures[historyLength * 4] = (byte) i;
      roundFixtures[historyLength * 4 + 1] = (byte) j;
      short goalDifference = readShort(standings[i], 5);
      int updated;
      if (i == playerTeam) {
        roundFixtures[historyLength * 4 + 2] = (byte) GameState.homeTeam.score;
        roundFixtures[historyLength * 4 + 3] = (byte) GameState.awayTeam.score;
        updated = goalDifference + (GameState.homeTeam.score - GameState.awayTeam.score);
      } else {
        roundFixtures[historyLength * 4 + 3] = (byte) GameState.homeTeam.score;
        roundFixtures[historyLength * 4 + 2] = (byte) GameState.awayTeam.score;
        updated = goalDifference + (GameState.awayTeam.score - GameState.homeTeam.score);
      }

      standings[i][5] = (byte) ((updated & '\uff00') >> 8);
      standings[i][6] = (byte) (updated & 255);
      standings[i][7] += i == playerTeam ? playerGoals : opponentGoals;
      goalDifference = readShort(standings[j], 5);
      if (i == playerTeam) {
        updated = goalDifference + (GameState.awayTeam.score - GameState.homeTeam.score);
      } else {
        updated = goalDifference + (GameState.homeTeam.score - GameState.awayTeam.score);
      }

      standings[j][5] = (byte) ((updated & '\uff00') >> 8);
      standings[j][6] = (byte) (updated & 255);
      standings[j][7] += i == playerTeam ? opponentGoals : playerGoals;
      ++historyLength;
      if (competitionType == 3 && round >= 3 && secondLeg) {
        // The tie goes on aggregate, then away goals, then the shoot-out (isPlayerAhead).
        return (byte) (isPlayerAhead() == (i == playerTeam) ? 3 : 1);
      } else {
        // 4 - matchResult mirrors the result for the other side: 3 becomes 1, 2 stays 2.
        return (byte) (i == playerTeam ? matchResult : 4 - matchResult);
      }
    }
  }

  private static void playCupRound() {
    historyLength = 0;

    int index;
    byte result;
    // roundFixtures holds 16 records of four bytes: slot i, slot j, goals for i, goals for j; -1
    // marks an unused field.
    for (index = 0; index < 64; ++index) {
      roundFixtures[index] = -1;
    }

    if (round < 3) {
      // Group stage: two matches per group of four; column 1 holds points, 2..4 wins/draws/losses.
      for (index = 0; index < competitionSize / 4; ++index) {
        // Pairings per group of four: round 0 plays 0-1 and 2-3, round 1 plays 0-2 and 1-3, round
        // 2 plays 0-3 and 1-2, so after three rounds every pair has met once. listCupFixtures
        // uses the same formulas and must stay in step.
        result = playFixture(index * 4, index * 4 + round + 1);
        // Result 3, 2 or 1 lands in column 2, 3 or 4 for i, and in column 4, 3 or 2 for j, so a
        // win for one side is a loss for the other.
        ++standings[index * 4][5 - result];
        ++standings[index * 4 + round + 1][1 + result];
        if (result == 3) {
          standings[index * 4][1] += 3;
        } else if (result == 2) {
          ++standings[index * 4][1];
          ++standings[index * 4 + round + 1][1];
        } else {
          standings[index * 4 + round + 1][1] += 3;
        }

        result = playFixture(index * 4 + (4 - round) / 2, index * 4 + 3 - round / 2);
        ++standings[index * 4 + (4 - round) / 2][5 - result];
        ++standings[index * 4 + 3 - round / 2][1 + result];
        if (result == 3) {
          standings[index * 4 + (4 - round) / 2][1] += 3;
        } else if (result == 2) {
          ++standings[index * 4 + (4 - round) / 2][1];
          ++standings[index * 4 + 3 - round / 2][1];
        } else {
          standings[index * 4 + 3 - round / 2][1] += 3;
        }
      }

      // Groups are ranked by points, then goal difference, both descending; the top two of each go
      // into cupBracket from offset 0 or 16, by the parity of groupFormat.
      if (round == 2 && competitionType != 3 || round == 0 && competitionType == 3 && secondLeg) {
        for (index = 0; index < competitionSize / 4; ++index) {
          byte points[] = new byte[4];
          short goalDiffs[] = new short[4];

          int first;
          for (first = 0; first < 4; ++first) {
            points[first] = standings[index * 4 + first][1];
            goalDiffs[first] = readShort(standings[index * 4 + first], 5);
          }

          byte order[] = new byte[]{0, 1, 2, 3};

          byte held;
          for (first = 0; first < 4; ++first) {
            for (int second = first + 1; second < 4; ++second) {
              if (points[first] < points[second] || points[first] == points[second] && goalDiffs[first] < goalDiffs[second]) {
                held = points[first];
                points[first] = points[second];
                points[second] = held;
                held = order[first];
                order[first] = order[second];
                order[second] = held;
                short heldDiff = goalDiffs[first];
                goalDiffs[first] = goalDiffs[second];
                goalDiffs[second] = heldDiff;
              }
            }
          }

          if (index * 4 <= playerTeam && playerTeam <= index * 4 + 3) {
            // A full tie with second place goes in favour of the selected slot.
            if (order[3] + index * 4 == playerTeam) {
              if (points[3] == points[1] && goalDiffs[3] == goalDiffs[1]) {
                held = order[3];
                order[3] = order[1];
                order[1] = held;
              }
            } else if (order[2] + index * 4 == playerTeam) {
              if (points[2] == points[1] && goalDiffs[2] == goalDiffs[1]) {
                held = order[2];
                order[2] = order[1];
                order[1] = held;
              }
            }

            // eliminated ends true only when the selected slot finishes outside the top two of its
            // group.
            if (order[0] + index * 4 != playerTeam && order[1] + index * 4 != playerTeam) {
              eliminated = true;
            } else {
              eliminated = false;
            }
          }

          cupBracket[groupFormat % 2 * 16 + index * 2] = (byte) (order[0] + index * 4);
          cupBracket[groupFormat % 2 * 16 + index * 2 + 1] = (byte) (order[1] + index * 4);
        }

        // With competitionSize 32, for k < 4 the runner-up at 2k + 1 trades places with the winner
        // of group k + 4 at 2k + 8.
        for (index = 0; index < competitionSize / 8; ++index) {
          byte held = cupBracket[groupFormat % 2 * 16 + index * 2 + 1];
          cupBracket[groupFormat % 2 * 16 + index * 2 + 1] = cupBracket[groupFormat % 2 * 16 + index * 2 + competitionSize / 4];
          cupBracket[groupFormat % 2 * 16 + index * 2 + competitionSize / 4] = held;
        }
      }
    } else if (round < 7) {
      // eliminated stays true unless cursorPos[0] wins one of this round's matches.
      eliminated = true;

      // Rounds 3 to 6 play 2^(6 - round) matches: 8, 4, 2, 1. This round's pairs start at
      // bracketRoundStarts[round - 3] in cupBracket; winners go from bracketRoundStarts[round - 2].
      for (index = 0; index < power(2, 6 - round); ++index) {
        result = playFixture(cupBracket[bracketRoundStarts[round - 3] + index * 2], cupBracket[bracketRoundStarts[round - 3] + index * 2 + 1]);
        // Any result other than 3, including a draw involving the selected slot, advances slot j.
        if (result == 3) {
          cupBracket[bracketRoundStarts[round - 2] + index] = cupBracket[bracketRoundStarts[round - 3] + index * 2];
          if (cupBracket[bracketRoundStarts[round - 3] + index * 2] == cursorPos[0]) {
            eliminated = false;
          }
        } else {
          cupBracket[bracketRoundStarts[round - 2] + index] = cupBracket[bracketRoundStarts[round - 3] + index * 2 + 1];
          if (cupBracket[bracketRoundStarts[round - 3] + index * 2 + 1] == cursorPos[0]) {
            eliminated = false;
          }
        }
      }
    }

  }

  /**
   * Lists this round's fixtures without scores, leaving the goal fields at -1, and stores
   * cursorPos[0]'s opponent in cursorPos[1]; flipped is !secondLeg when cursorPos[0] is listed first
   * and secondLeg otherwise.
   */
  private static void listCupFixtures() {
    historyLength = 0;

    int index;
    for (index = 0; index < 64; ++index) {
      roundFixtures[index] = -1;
    }

    if (round < 3) {
      for (index = 0; index < competitionSize >> 2; ++index) {
        roundFixtures[historyLength * 4] = (byte) (index * 4);
        roundFixtures[historyLength * 4 + 1] = (byte) (index * 4 + round + 1);
        ++historyLength;
        roundFixtures[historyLength * 4] = (byte) (index * 4 + (4 - round) / 2);
        roundFixtures[historyLength * 4 + 1] = (byte) (index * 4 + 3 - round / 2);
        ++historyLength;
      }

      // Two fixtures per group were written, so competitionSize / 2 records are searched.
      for (index = 0; index < competitionSize >> 1; ++index) {
        if (roundFixtures[index << 2] == cursorPos[0]) {
          cursorPos[1] = roundFixtures[(index << 2) + 1];
          flipped = !secondLeg;
          break;
        }

        if (roundFixtures[(index << 2) + 1] == cursorPos[0]) {
          cursorPos[1] = roundFixtures[index << 2];
          flipped = secondLeg;
          break;
        }
      }
    } else if (round < 7) {
      for (index = 0; index < power(2, 6 - round); ++index) {
        roundFixtures[historyLength * 4] = cupBracket[bracketRoundStarts[round - 3] + index * 2];
        roundFixtures[historyLength * 4 + 1] = cupBracket[bracketRoundStarts[round - 3] + index * 2 + 1];
        if (roundFixtures[historyLength * 4] == cursorPos[0]) {
          cursorPos[1] = roundFixtures[historyLength * 4 + 1];
          flipped = !secondLeg;
        } else if (roundFixtures[historyLength * 4 + 1] == cursorPos[0]) {
          cursorPos[1] = roundFixtures[historyLength * 4];
          flipped = secondLeg;
        }

        ++historyLength;
      }
    }

  }

  /**
   * An exponent of 0 or below returns 1.
   */
  private static int power(int base, int exponent) {
    int result = 1;

    for (int i = 0; i < exponent; ++i) {
      result *= base;
    }

    return result;
  }

  private static void resetCup() {
    round = 0;

    for (int cell = 0; cell < standings.length; ++cell) {
      for (int column = 0; column < 8; ++column) {
        standings[cell][column] = 0;
      }

      // Only the first standings.length entries of cupBracket are reset.
      cupBracket[cell] = -1;
    }

  }

  /**
   * With selectLocked, from and to are slots whose indexMap entries are exchanged, and
   * playerTeam follows its slot; otherwise from is a value removed from every slot holding it
   * and placed at to. Column 0 of a filled target is refreshed from teamData.
   */
  private static void swapSlots(byte from, byte to) {
    int cleared = 0;
    byte previous = indexMap[to];
    if (selectLocked) {
      // Exchanging two empty slots changes nothing.
      if (indexMap[to] == -1 && indexMap[from] == -1) {
        return;
      }

      indexMap[to] = indexMap[from];
      indexMap[from] = previous;
      if (indexMap[from] != -1) {
        standings[from][0] = teamData[indexMap[from]];
      }

      if (playerTeam == from || playerTeam == to) {
        playerTeam = playerTeam == from ? to : from;
      }
    } else {
      for (int slot = 0; slot < competitionSize; ++slot) {
        if (indexMap[slot] == from) {
          indexMap[slot] = -1;
          previous = (byte) cleared;
          if (slot == playerTeam) {
            playerTeam = to;
          }

          if (indexMap[to] != -1) {
            --emptyCount;
          }
        }
      }

      indexMap[to] = from;
      if (emptyCount == 0) {
        playerTeam = to;
      }

      if (previous == -1) {
        ++emptyCount;
      }
    }

    if (indexMap[to] != -1) {
      standings[to][0] = teamData[indexMap[to]];
    }

    lastMove = -1;
  }

  /**
   * Without refill, slot n maps to n for all 32 slots and the selected slot is read from teamGrid
   * at the cursor; with refill, each empty slot among the first slotCount gets a random teamGrid
   * entry not already placed. emptyCount is reset to competitionSize either way.
   */
  private static void initSlots(boolean refill, int slotCount) {
    int slot;
    if (!refill) {
      for (slot = 0; slot < 32; ++slot) {
        indexMap[slot] = (byte) slot;
      }

      playerTeam = cursorPos[0] = teamGrid[cursorRow][cursorCol];
    } else {
      for (slot = 0; slot < slotCount; ++slot) {
        if (indexMap[slot] == -1) {
          int available = 0;

          for (int column = listStart; column <= listLength; ++column) {
            for (int row = 0; row < 4; ++row) {
              if (teamGrid[row][column] != -1) {
                ++available;
              }
            }
          }

          int pick = randomInRange(0, available - 1);
          int candidate = teamGrid[pick / (listLength - listStart + 1)][listStart + pick % (listLength - listStart + 1)];

          // Step forward from a random entry until one is found that is not already placed.
          while (true) {
            boolean taken = false;

            for (int other = 0; other < slotCount; ++other) {
              if (indexMap[other] == candidate || candidate == -1) {
                taken = true;
                ++pick;
                pick %= available;
                candidate = teamGrid[pick / (listLength - listStart + 1)][listStart + pick % (listLength - listStart + 1)];
                break;
              }
            }

            if (!taken) {
              indexMap[slot] = (byte) candidate;
              if (emptyCount == 0) {
                playerTeam = randomInRange(0, slotCount - 1);
              }
              break;
            }
          }
        }
      }
    }

    loadTeamRatings();
    loadLongNames();
    emptyCount = competitionSize;
  }

  private static void clearScores() {
    for (int i = 0; i < squadAssists.length; ++i) {
      squadAssists[i] = 0;
    }

    for (int i = 0; i < squadGoals.length; ++i) {
      squadGoals[i] = 0;
    }

    for (int i = 0; i < squadRatings.length; ++i) {
      squadRatings[i] = 0;
    }

    for (int i = 0; i < teamForm.length; ++i) {
      teamForm[i] = 0;
    }

  }

  /**
   * Builds three tables of [key, tag] rows sorted by key, descending; a tag's high byte is a slot
   * index and its low byte a code.
   */
  private static void buildSortedEntries() {
    // Above competitionType 3 only the half of the slots chosen by selectedItem is listed, and the
    // selected slot gets its extra rows only if it lies in that half.
    int teamCount = competitionType <= 3 ? competitionSize : competitionSize >> 1;
    int groupSize = competitionType <= 3 ? 0 : competitionSize >> 1;
    int ownIndex = playerTeam;
    boolean ownGroup = true;
    if (groupSize != 0) {
      ownIndex = playerTeam % groupSize;
      ownGroup = selectedItem == playerTeam / groupSize;
    }

    // The extra rows read squadAssists[0..15], squadGoals[0..15] and squadRatings[0..10], so those
    // arrays need that length when ownGroup is true.
    int firstLength = (teamCount << 1) + (ownGroup ? 14 : 0);
    int secondLength = teamCount + (ownGroup ? 15 : 0);
    int thirdLength = 10 + (ownGroup ? 11 : 0);
    sortedEntries = new short[3][][];
    sortedEntries[0] = new short[firstLength][2];
    sortedEntries[1] = new short[secondLength][2];
    sortedEntries[2] = new short[thirdLength][2];

    // Entries from the selected slot on are shifted by one; the selected slot's own entries follow at the end.
    for (int entry = 0; entry < firstLength; ++entry) {
      if (entry >> 1 < ownIndex || !ownGroup) {
        if (entry % 2 == 0) {
          // Column 7 is split over two rows: 8 gives 8 / 3 + 8 % 3 = 4 and 8 / 3 = 2.
          sortedEntries[0][entry][0] = (short) (standings[selectedItem * groupSize + (entry >> 1)][7] / 3 + standings[selectedItem * groupSize + (entry >> 1)][7] % 3);
          sortedEntries[0][entry][1] = 10;
        } else {
          sortedEntries[0][entry][0] = (short) (standings[selectedItem * groupSize + (entry >> 1)][7] / 3);
          sortedEntries[0][entry][1] = 9;
        }

        sortedEntries[0][entry][1] = (short) (sortedEntries[0][entry][1] | entry >> 1 << 8);
      } else if (entry >> 1 >= ownIndex && entry < (teamCount << 1) - 2) {
        if (entry % 2 == 0) {
          sortedEntries[0][entry][0] = (short) (standings[selectedItem * groupSize + (entry + 2 >> 1)][7] / 3 + standings[selectedItem * groupSize + (entry + 2 >> 1)][7] % 3);
          sortedEntries[0][entry][1] = 10;
        } else {
          sortedEntries[0][entry][0] = (short) (standings[selectedItem * groupSize + (entry + 2 >> 1)][7] / 3);
          sortedEntries[0][entry][1] = 9;
        }

        sortedEntries[0][entry][1] = (short) (sortedEntries[0][entry][1] | entry + 2 >> 1 << 8);
      } else if (entry >= (teamCount << 1) - 2) {
        sortedEntries[0][entry][1] = (short) (entry - ((teamCount << 1) - 2));
        sortedEntries[0][entry][1] = (short) (sortedEntries[0][entry][1] | ownIndex << 8);
        sortedEntries[0][entry][0] = squadAssists[entry - (teamCount << 1) + 2];
      }
    }

    for (byte entry = 0; entry < secondLength; ++entry) {
      if (entry >= ownIndex && ownGroup) {
        if (entry >= ownIndex && entry < teamCount - 1) {
          sortedEntries[1][entry][1] = (short) findUnitSlot(entry + 1);
          sortedEntries[1][entry][1] = (short) (sortedEntries[1][entry][1] | entry + 1 << 8);
          // The second table's key halves the first table's even row, rounding up: 5 gives 3.
          sortedEntries[1][entry][0] = (short) (sortedEntries[0][entry << 1][0] / 2 + sortedEntries[0][entry << 1][0] % 2);
        } else if (entry >= teamCount - 1) {
          sortedEntries[1][entry][1] = (short) (entry - (teamCount - 1));
          sortedEntries[1][entry][1] = (short) (sortedEntries[1][entry][1] | ownIndex << 8);
          sortedEntries[1][entry][0] = squadGoals[entry - (teamCount - 1)];
        }
      } else {
        sortedEntries[1][entry][1] = (short) findUnitSlot(entry);
        sortedEntries[1][entry][1] = (short) (sortedEntries[1][entry][1] | entry << 8);
        sortedEntries[1][entry][0] = (short) (sortedEntries[0][entry << 1][0] / 2 + sortedEntries[0][entry << 1][0] % 2);
      }
    }

    for (int table = 0; table < 3; ++table) {
      if (table == 2) {
        int source = 0;

        for (byte entry = 0; entry < thirdLength; ++entry) {
          if (entry < 10) {
            sortedEntries[2][entry][0] = (short) (teamForm[entry] + 800);
            if (entry == 5) {
              source = 0;
            }

            // Tables 0 and 1 were already sorted by earlier passes of this loop, so table 2 copies
            // the tags of their top five rows each, skipping any row whose high byte is ownIndex.
            while ((sortedEntries[entry < 5 ? 0 : 1][source][1] & '\uff00') >> 8 == ownIndex) {
              ++source;
            }

            sortedEntries[2][entry][1] = sortedEntries[entry < 5 ? 0 : 1][source][1];
            ++source;
          } else {
            sortedEntries[2][entry][1] = (short) (entry - 10);
            sortedEntries[2][entry][1] = (short) (sortedEntries[2][entry][1] | ownIndex << 8);
            sortedEntries[2][entry][0] = squadRatings[entry - 10];
          }
        }
      }

      // The exchange sort swaps whole rows, so each key keeps its tag.
      for (int first = 0; first < sortedEntries[table].length; ++first) {
        for (int second = first + 1; second < sortedEntries[table].length; ++second) {
          if (sortedEntries[table][first][0] < sortedEntries[table][second][0]) {
            short[] held = sortedEntries[table][first];
            sortedEntries[table][first] = sortedEntries[table][second];
            sortedEntries[table][second] = held;
          }
        }
      }
    }

  }

  private static void drawStats()
  {
    // For competitionType up to 3, mapStride is 0, so indexMap is indexed by teamSlot alone.
    int teamStride = (competitionType <= 3) ? competitionSize : (competitionSize >> 1);
    int mapStride = (competitionType <= 3) ? 0 : (competitionSize >> 1);

    // Dialog
    drawConfirmDialog(37, 55, getString(142 + infoPage - 1), 1, 1, false, false);
    drawButton(5, 75, 165, 95, 17, 0xD7EBB0, 1);
    drawTextKey(181, 5, 157, 165, 13);

    // Entry background
    if (competitionType > 3)
    {
      Level.bannerSprite.advanceFrame();
      drawMarkerPair(88, 118, 71, 1);
    }
    drawMarkerPair(88, 119, 53, 0);

    String columnTitles[] = {
        getString(140), getString(141), getString(145 + infoPage - 1)
    };

    for (int i = 0; i < columnTitles.length; i++)
    {
      drawText(painter, columnTitles[i], 47 + i * 45, 80 + 1, 2, 1, 0);
    }

    for (int i = 0; i < 4; i++)
    {

      // Column 1 packs two bytes. For example, 0x0305 gives teamSlot 3 in the high byte and
      // playerIndex 5 in the low byte.
      int teamSlot = (sortedEntries[infoPage - 1][i + currentRow][1] & 0xFF00) >> 8;

      if (selectedItem * teamStride + teamSlot != playerTeam || animTick % 10 < 5)
      {

        drawFramedIcon(painter, indexMap[selectedItem * mapStride + teamSlot], 18 + 1 + 1, 93 + 1 + i * 15);
      }

      // Rank
      drawText(painter, "" + (i + 1 + currentRow), 48 + 1 + 1, 95 + 1 + i * 15, 2, 1, 0);
      // Name
      byte teamId = indexMap[selectedItem * mapStride + teamSlot];
      int playerIndex = sortedEntries[infoPage - 1][i + currentRow][1] & 0xFF;
      drawText(painter, "" + readUnitName(teamId, playerIndex), 91 + 1 + 1, 95 + 1 + i * 15, 2, 1, 0);

      String scoreText = "" + sortedEntries[infoPage - 1][i + currentRow][0];

      // Time taken
      if (infoPage == 3)
      {
        int hundredths = sortedEntries[infoPage - 1][i + currentRow][0] % 100;
        scoreText = "" + (sortedEntries[infoPage - 1][i + currentRow][0] / 100) + "." + (hundredths < 10 ? "0" : "") + hundredths;
      }
      drawText(painter, scoreText, 136 + 1 + 1, 95 + 1 + i * 15, 2, 1, 0);

    }

  }

  private static void drawRanking()
  {
    byte order[] = null;
    int teamCount = (competitionMode == 1) ? 4 : (competitionSize >> 1);
    order = new byte[teamCount];

    // Indexes for the sort
    for (int i = 0; i < teamCount; i++)
    {
      order[i] = (byte) i;
    }
    byte points[] = new byte[teamCount];
    short scores[] = new short[teamCount];
    for (int i = 0; i < teamCount; i++)
    {
      // Each group's entries start at selectedItem * teamCount in standings.
      points[i] = standings[selectedItem * teamCount + i][1];
      scores[i] = readShort(standings[selectedItem * teamCount + i], 5);
    }

    // Sorts by points, descending, and ties by score, descending; the indexes are swapped along
    byte savedPoints;
    byte savedIndex;
    int savedScore;
    for (int i = 0; i < teamCount; i++)
    {
      for (int j = i + 1; j < teamCount; j++)
      {
        // Is a swap needed?
        if ((points[i] < points[j]) || (points[i] == points[j] && scores[i] < scores[j]))
        {
          // Swap
          savedPoints = points[i];
          points[i] = points[j];
          points[j] = savedPoints;

          savedIndex = order[i];
          order[i] = order[j];
          order[j] = savedIndex;

          savedScore = scores[i];
          scores[i] = scores[j];
          scores[j] = (short) savedScore;

        }
      }
    }

    // Background
    drawConfirmDialog(37, 55, getString((competitionType > 3) ? 20 : 108) + " " + (char) ('A' + selectedItem), 1, 1, false, false);
    // Reset the clip
    Painter.setClip(0, 0, 176, 208);
    Painter.setClip(0, 0, 176, 208);
    // Button frame
    drawButton(5, 75, 165, 95, 17, 0xD7EBB0, 1);
    if (screenId == 126)
    {
      Painter.setColor(0x000000);
      Painter.fillRect(6, 93, 164, 31);
      Painter.setColor(0xffff00);
      Painter.fillRect(7, 94, 162, 29);
    }
    // Whether the key is shown
    if (round > 0)
    {
      drawTextKey(181, 5, 157, 165, 13);
    }

    if (teamCount != 4)
    {
      Level.bannerSprite.advanceFrame();
      drawMarkerPair(88, 119, 53, 0);
    }
    // Entry background
    drawMarkerPair(88, 118, 71, 1);
    Painter.setColor(0x000000);
    for (int i = 0; i < 6; i++)
    {
      drawLocalizedText(painter, 102 + i, 47 + i * 20, 80 + 1, 2, 1, 0);
    }
    // Keep the selected entry in view
    if (competitionMode == 2)
    {
      if (animTick == 1)
      {
        for (int i = 0; i < teamCount; i++)
        {
          if (playerTeam == order[i])
          {
            currentRow = i;
            break;
          }
        }
        if (currentRow > teamCount - 4)
        {
          currentRow = teamCount - 4;
        }

      }
    }
    for (int i = 0; i < 4; i++)
    {
      int entryY = 96 + i * 15 + 3;
      // Makes the selected entry blink: its icon shows on 5 of every 10 ticks.
      if (selectedItem * teamCount + order[i + currentRow] != playerTeam || animTick % 10 < 5)
      {
        drawFramedIcon(painter, indexMap[selectedItem * teamCount + order[i + currentRow]], 18 + 1 + 1, entryY - 3);
      }
      // Rank
      drawText(painter, "" + (i + 1 + currentRow), 45 + 1 + 1, entryY - 1, 2, 1, 0);
      {
        for (int j = 0; j < 4; j++)
        {
          drawText(painter, "" + standings[selectedItem * teamCount + order[i + currentRow]][1 + j],
                   47 + (1 + j) * 20, entryY - 1, 2, 1, 0);
        }

        short readValue = readShort(standings[selectedItem * teamCount + order[i + currentRow]], 5);
        drawText(painter, "" + readValue, 136 + 10, entryY - 1, 2, 1, 0);
      }

    }

  }

  private static void drawBracket()
  {
    // The odd board size uses half as many rows, 4 instead of 8, at double spacing (36 instead of
    // 18), and reads cupBracket from offset 16.
    int oddFormat = groupFormat % 2;
    int firstY = 34 + 8 * (1 + oddFormat);
    for (int i = 0; i < 8 / (1 + oddFormat); i++)
    {
      int entryY = firstY + i * (18 + oddFormat * 18);
      int columnX = 1 + 7 + oddFormat * 8;

      // Restore the full 176x208 screen clip before drawing so text is not cut short by a clip
      // left from earlier drawing.
      Painter.setClip(0, 0, 176, 208);
      Painter.setClip(0, 0, 176, 208);
      drawText(painter, itemNames[indexMap[cupBracket[oddFormat * 16 + i]]], columnX - 2, entryY + 3, 2, 0, 0);
      if (cupBracket[oddFormat * 16 + i] != cursorPos[0] || animTick % 10 < 5)
      {

        drawFramedIcon(painter, indexMap[cupBracket[oddFormat * 16 + i]], columnX + 18, entryY);
      }

      columnX = 1 + 167 - oddFormat * 8;
      Painter.setClip(0, 0, 176, 208);
      Painter.setClip(0, 0, 176, 208);
      // Right-column entries follow the left ones in cupBracket, 8 / (1 + oddFormat) places on.
      drawText(painter, itemNames[indexMap[cupBracket[oddFormat * 16 + i + 8 / (1 + oddFormat)]]], columnX - 14, entryY + 3, 2, 0, 0);
      if (cupBracket[oddFormat * 16 + i + 8 / (1 + oddFormat)] != cursorPos[0] || animTick % 10 < 5)
      {
        drawFramedIcon(painter, indexMap[cupBracket[oddFormat * 16 + i + 8 / (1 + oddFormat)]], columnX - 30, entryY);
      }
    }

    Painter.setClip(0, 0, 176, 208);
    Painter.setClip(0, 0, 176, 208);

    // Draws the bracket from the outermost level (i = 4, 16 line segments) in to the final (i = 1,
    // 2 segments). Board size 1 has no outermost level.
    for (int i = 4; i > 0; i--)
    {
      if (!(groupFormat == 1 && i == 4))
      {

        for (int j = 0; j < 2 << (i - 1); j++)
        {
          int dirLeftMask = j % 2;
          int dirLeft = dirLeftMask * 2 - 1;

          // Levels already reached are drawn yellow, or red when they hold cursorPos[0]. Levels
          // not yet reached are drawn in teal.
          if (round > 6 - i)
          {
            if (i == 1)
            {
              if (cupBracket[28 + dirLeftMask] == cursorPos[0])
              {
                Painter.setColor(0xff3000);
              }
              else
              {
                Painter.setColor(0xffff00);
              }

            }
            else
            {
              if (cupBracket[(4 - i) * (10 - 2 * (4 - i)) * 2 + dirLeftMask * pathLengths[i - 1] + j / 2] == cursorPos[0])
              {
                Painter.setColor(0xff3000);
              }
              else
              {
                Painter.setColor(0xffff00);
              }
            }
          }
          else
          {
            Painter.setColor(0x336666);
          }

          int extraHeight = 10 * (pathLengths[4 - i] - 1) + j / 2 * pathLengths[4 + (4 - i)];
          int nextExtraHeight = 10 * (pathLengths[4 - (i - 1)] - 1) + j / 2 / 2 * pathLengths[4 + (4 - (i - 1))];

          // Line of the slot
          Painter.getGraphics().drawLine(
              (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i) * dirLeft + 1 * dirLeft) * 2,
              ((1 + 45) + extraHeight) * 2,
              (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
              ((1 + 45) + extraHeight) * 2);
          // Thickened above and below
          Painter.getGraphics().drawLine(
              (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i) * dirLeft + 1 * dirLeft) * 2,
              ((1 + 45) + extraHeight) * 2 + 1,
              (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
              ((1 + 45) + extraHeight) * 2 + 1);
          Painter.getGraphics().drawLine(
              (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i) * dirLeft + 1 * dirLeft) * 2,
              ((1 + 45) + extraHeight) * 2 - 1,
              (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
              ((1 + 45) + extraHeight) * 2 - 1);

          // A link is lit only when the entrant at this level also advanced to the next level
          // inward.
          if (i != 1)
          {
            if (cupBracket[16 + (4 - i) * (10 - 2 * (4 - i)) + dirLeftMask * pathLengths[i - 2] + j / 2 / 2] == cupBracket[(4 - i) * (10 - 2 * (4 - i)) * 2 + dirLeftMask * pathLengths[i - 1] + j / 2]
                && round > 6 - i + 1)
            {
              if (cupBracket[16 + (4 - i) * (10 - 2 * (4 - i)) + dirLeftMask * pathLengths[i - 2] + j / 2 / 2] == cursorPos[0])
              {
                Painter.setColor(0xff3000);
              }
              else
              {
                Painter.setColor(0xffff00);
              }
            }
            else
            {
              Painter.setColor(0x336666);
            }

            // Connecting line within the slot
            Painter.getGraphics().drawLine(
                (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
                ((1 + 45) + extraHeight) * 2,
                (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
                ((1 + 45) + nextExtraHeight) * 2);
            // Thickened
            Painter.getGraphics().drawLine(
                (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2 - 1,
                ((1 + 45) + extraHeight) * 2,
                (8 + 160 * dirLeftMask - 36 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2 - 1,
                ((1 + 45) + nextExtraHeight) * 2);
            Painter.getGraphics().drawLine(
                (8 + 160 * dirLeftMask - 35 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
                ((1 + 45) + extraHeight) * 2,
                (8 + 160 * dirLeftMask - 35 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2,
                ((1 + 45) + nextExtraHeight) * 2);
            Painter.getGraphics().drawLine(
                (8 + 160 * dirLeftMask - 35 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2 - 1,
                ((1 + 45) + extraHeight) * 2,
                (8 + 160 * dirLeftMask - 35 * dirLeft - 8 * (4 - i + 1) * dirLeft) * 2 - 1,
                ((1 + 45) + nextExtraHeight) * 2);

          }
        }
      }
    }

    int left = 78;
    int top = 93;
    int w = 20;
    int h = 11;
    int levelFrames[] = {4, 4, 3, 1, 0, 2};
    int frame = levelFrames[competitionType];

    // The clip window is one frame wide (20 px). The sheet is shifted by the frame for
    // competitionType, so competitionType 3 picks frame 1 at x - 20.
    Painter.setClip(left, top + 11, w, h + 11);
    Painter.setClip(left, top + 11, w, h + 11);
    SpriteSheet.drawPixels(painter, iconSheet, 0, iconWidth, left - frame * 20, top + 11, iconWidth, iconHeight, true);
    Painter.setClip(0, 0, 176, 208);
    drawTextKey(181, 1, 182, 174, 13);

  }

  /**
   * Writes (true) or reads (false) the unlock mask as 9 bytes, one per bit, in record 1. If a read
   * finds no record, the current mask is stored as the default.
   */
  private static void storeLockState(boolean bool)
  {
    // Record of the unlock state
    try
    {
      byte dataBuf[] = new byte[9];

      saveStore = RecordStore.openRecordStore("lockinfo", true);
      if (bool)
      {
        // Write
        for (int i = 0; i < 9; i++)
        {
          if ((lockedTeams & (1 << i)) != 0)
          {
            dataBuf[i] = 1;
          }
          else
          {
            dataBuf[i] = 0;
          }
        }
        saveStore.setRecord(1, dataBuf, 0, dataBuf.length);
      }
      else
      {
        // Read
        if (saveStore.getNumRecords() > 0)
        {
          saveStore.getRecord(1, dataBuf, 0);
          lockedTeams = 0;
          for (int i = 0; i < 9; i++)
          {
            if (dataBuf[i] == 1)
            {
              lockedTeams |= (1 << i);
            }
          }
        }
        else
        {
          // Write the defaults
          for (int i = 0; i < 9; i++)
          {
            if ((lockedTeams & (1 << i)) != 0)
            {
              dataBuf[i] = 1;
            }
            else
            {
              dataBuf[i] = 0;
            }
          }
          saveStore.addRecord(dataBuf, 0, dataBuf.length);
        }
      }

      saveStore.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * keyID 44..52 map to bits 0..8. For example, 46 checks bit 2. Any other id is never locked.
   */
  private static boolean isLocked(int keyID)
  {
    if (keyID >= 44 && keyID < 53 && (lockedTeams & (1 << (keyID - 44))) != 0)
    {
      return true;
    }
    return false;
  }

  /**
   * Save layout, 426 bytes: 0-2 header, 3-258 standings (32 x 8 bytes), 259-290 cupBracket, 291-292
   * matchLengthIndex/difficultyLevel, 293-324 indexMap, 325-329 flags, 330-339 teamForm, 340-371
   * squadAssists, 372-403 squadGoals, 404-425 squadRatings. Shorts are stored low byte first.
   */
  private static void packCompetitionState()
  {
    // Layout of the stored data
    saveBuf[0] = (byte) round;
    saveBuf[1] = (byte) playerTeam;
    saveBuf[2] = (byte) competitionSize;
    for (int i = 0; i < 32; i++)
    {
      System.arraycopy(standings[i], 0, saveBuf, 3 + i * 8, 8);

    }
    System.arraycopy(cupBracket, 0, saveBuf, 259, 32);
    saveBuf[291] = (byte) matchLengthIndex;
    saveBuf[292] = (byte) difficultyLevel;
    for (int i = 0; i < 32; i++)
    {
      saveBuf[293 + i] = indexMap[i];
    }
    if (eliminated)
    {
      saveBuf[325] = 1;
    }
    else
    {
      saveBuf[325] = 0;
    }
    saveBuf[326] = matchResult;
    saveBuf[327] = (byte) (secondLeg ? 1 : 0);

    // the last match's score: the first leg's when a second leg follows (resetGame copies it into
    // previousHomeScore and previousAwayScore at that leg's kick-off)
    saveBuf[328] = (byte) GameState.homeTeam.score;
    saveBuf[329] = (byte) GameState.awayTeam.score;
    for (int i = 0; i < 10; i++)
    {
      saveBuf[330 + i] = teamForm[i];
    }
    for (int i = 0; i < 16; i++)
    {
      saveBuf[340 + 2 * i] = (byte) (squadAssists[i] & 0x00FF);
      saveBuf[340 + 2 * i + 1] = (byte) ((squadAssists[i] & 0xFF00) >> 8);
    }
    for (int i = 0; i < 16; i++)
    {
      saveBuf[372 + 2 * i] = (byte) (squadGoals[i] & 0x00FF);
      saveBuf[372 + 2 * i + 1] = (byte) ((squadGoals[i] & 0xFF00) >> 8);
    }
    for (int i = 0; i < 11; i++)
    {
      saveBuf[404 + 2 * i] = (byte) (squadRatings[i] & 0x00FF);
      saveBuf[404 + 2 * i + 1] = (byte) ((squadRatings[i] & 0xFF00) >> 8);
    }
  }

  /**
   * Reverses packCompetitionState byte for byte, so the offsets here must match it. The low byte is
   * masked with 0xFF so its sign does not spread into the high bits. The high byte is shifted and
   * keeps the sign of the short.
   */
  private static void unpackCompetitionState()
  {
    round = saveBuf[0];
    // The cursor starts on the saved selected cell.
    cursorPos[0] = playerTeam = saveBuf[1];
    competitionSize = saveBuf[2];
    for (int i = 0; i < 32; i++)
    {
      System.arraycopy(saveBuf, 3 + i * 8, standings[i], 0, 8);
    }
    System.arraycopy(saveBuf, 259, cupBracket, 0, 32);
    matchLengthIndex = saveBuf[291];
    // Must follow the read of matchLengthIndex. For example, 5 minutes gives 300000 ms.
    timeLeftMs = matchMinutes[matchLengthIndex] * 60 * 1000;
    difficultyLevel = saveBuf[292];
    for (int i = 0; i < 32; i++)
    {
      indexMap[i] = saveBuf[293 + i];
    }
    eliminated = (saveBuf[325] == 1);
    matchResult = saveBuf[326];
    secondLeg = (saveBuf[327] == 1);

    GameState.homeTeam.score = saveBuf[328];
    GameState.awayTeam.score = saveBuf[329];
    for (int i = 0; i < 10; i++)
    {
      teamForm[i] = saveBuf[330 + i];
    }
    for (int i = 0; i < 16; i++)
    {
      squadAssists[i] = (short) (saveBuf[340 + 2 * i] & 0xFF);
      squadAssists[i] |= (saveBuf[340 + 2 * i + 1]) << 8;
    }
    for (int i = 0; i < 16; i++)
    {
      squadGoals[i] = (short) (saveBuf[372 + 2 * i] & 0xFF);
      squadGoals[i] |= saveBuf[372 + 2 * i + 1] << 8;
    }
    for (int i = 0; i < 11; i++)
    {
      squadRatings[i] = (short) (saveBuf[404 + 2 * i] & 0xFF);
      squadRatings[i] |= saveBuf[404 + 2 * i + 1] << 8;
    }

    // pairTable and standingsOrder are not in the save. They are rebuilt from the restored
    // competitionSize, and allocLeagueTables must run first because buildPairTable fills the arrays
    // it creates.
    if (competitionType > 3)
    {
      allocLeagueTables();
      buildPairTable();
    }

    // These values are reset on every load rather than restored from the save.
    tacticDefence = 5;
    tacticAttack = 5;
    tacticPreset = 2;
  }

  /**
   * A write updates record 1 if it exists and adds it otherwise. canContinue is set only after a
   * successful load.
   */
  private static void syncRecord(boolean mode, String key)
  {
    try
    {
      if (competitionType <= 3)
      {
        saveBuf = new byte[426];
      }
      else
      {
        saveBuf = new byte[426];
      }
      saveStore = RecordStore.openRecordStore(key, true);
      if (mode)
      {
        if (saveStore.getNumRecords() > 0)
        {
          packCompetitionState();
          saveStore.setRecord(1, saveBuf, 0, saveBuf.length);
        }
        else
        {
          packCompetitionState();
          saveStore.addRecord(saveBuf, 0, saveBuf.length);
        }
      }
      else
      {
        if (saveStore.getNumRecords() > 0)
        {
          saveStore.getRecord(1, saveBuf, 0);
          unpackCompetitionState();
          canContinue = true;
        }
      }
      saveStore.closeRecordStore();
      // The buffer is dropped after each sync and reallocated on the next one.
      saveBuf = null;

    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * pairTable is n x n and standingsOrder has one entry per slot. Both must be reallocated whenever
   * competitionSize changes.
   */
  private static void allocLeagueTables()
  {
    pairTable = new byte[(competitionSize) >> 1][(competitionSize) >> 1];
    standingsOrder = new byte[competitionSize];
  }

  /**
   * Clears the round counter and all 8 bytes of every cell's record.
   */
  private static void clearCounts()
  {
    round = 0;
    for (int i = 0; i < (competitionSize); i++)
    {
      for (int j = 0; j < 8; j++)
      {
        standings[i][j] = 0;
      }
    }
  }

  /**
   * -1 marks a slot with no team.
   */
  private static void clearSlots()
  {
    for (int i = 0; i < (competitionSize); i++)
    {
      indexMap[i] = -1;
    }
  }

  // Builds the round-robin table: pairTable[i][j] is the round in which i meets j
  private static void buildPairTable()
  {
    byte teamCount = (byte) ((competitionSize) >> 1);

    {
      for (int i = 0; i < (competitionSize) >> 1; i++)
      {
        for (int j = 0; j < (competitionSize) >> 1; j++)
        {
          pairTable[i][j] = 0;
        }
      }
      for (byte i = 1; i < teamCount; i++)
      {
        pairTable[0][i] = i;
      }
      for (byte i = 1; i < teamCount - 1; i++)
      {
        for (int j = i + 1; j < teamCount; j++)
        {
          // Start one round after the previous row's round for this column. Move forward while
          // team i already used that round against a lower-numbered team.
          byte candidate = (byte) (pairTable[i - 1][j] + 1);
          boolean settled = false;
          while (!settled)
          {
            // Wrap back into 1..n-1. For example, with n = 8 a candidate of 8 becomes 1.
            if (candidate > teamCount - 1)
            {
              candidate -= (teamCount - 1);
            }
            boolean used = false;
            for (int k = 0; k < i; k++)
            {
              if (pairTable[k][i] == candidate)
              {
                used = true;
                candidate++;
                break;
              }
            }
            if (!used)
            {
              settled = true;
            }
          }
          pairTable[i][j] = candidate;
        }
      }

    }
  }

  /**
   * Lists the pairs meeting in the next round for both groups. The second group's indices are
   * offset by 16. Each pair takes 4 slots, of which only the first two are written. The rest stay
   * -1.
   */
  private static void listLeagueFixtures()
  {
    int pointer = 0;

    for (int j = 0; j < competitionSize * 2; j++)
    {
      roundFixtures[j] = -1;
    }
    for (int i = 0; i < 2; i++)
    {
      for (int ii = 0; ii < (competitionSize) >> 1; ii++)
      {
        for (int jj = 0; jj < (competitionSize) >> 1; jj++)
        {
          if (pairTable[ii][jj] == round + 1)
          {
            roundFixtures[pointer * 4] = (byte) (i == 0 ? ii : ii + 16);
            roundFixtures[pointer * 4 + 1] = (byte) (i == 0 ? jj : jj + 16);

            // Finds the opponent of cursorPos[0]. flipped is true when cursorPos[0] is the first
            // team of the pair.
            if (roundFixtures[pointer * 4] == cursorPos[0])
            {
              cursorPos[1] = roundFixtures[pointer * 4 + 1];
              flipped = true;
            }
            else if (roundFixtures[pointer * 4 + 1] == cursorPos[0])
            {
              cursorPos[1] = roundFixtures[pointer * 4];
              flipped = false;
            }
            pointer++;
          }
        }
      }
    }

    loadTeam(1, indexMap[cursorPos[1]], 0);
  }

  /**
   * Plays the round (round). Columns 2-4 of standings count results and column
   * 1 holds points: the first team gets 3 on k == 3, each team gets 1 on k == 2, otherwise the
   * second team gets 3.
   */
  private static void playLeagueRound()
  {
    historyLength = 0;
    for (int i = 0; i < 2; i++)
    {
      int groupOffset = i == 0 ? 0 : 16;
      for (int ii = 0; ii < (competitionSize) >> 1; ii++)
      {
        for (int jj = 0; jj < (competitionSize) >> 1; jj++)
        {
          if (pairTable[ii][jj] == round)
          {
            byte k = playFixture(ii + groupOffset, jj + groupOffset);
            standings[ii + groupOffset][5 - k]++;
            standings[jj + groupOffset][1 + k]++;
            if (k == 3)
            {
              standings[ii + groupOffset][1] += 3;
            }
            else if (k == 2)
            {
              standings[ii + groupOffset][1]++;
              standings[jj + groupOffset][1]++;
            }
            else
            {
              standings[jj + groupOffset][1] += 3;
            }

          }
        }
      }

    }
  }
    private static Image smallImage;

    private static void sortIndices() {
        int half = competitionSize >> 1;
        byte[] flags = new byte[competitionSize];
        short[] scores = new short[competitionSize];
        for (int i = 0; i < competitionSize; i++) {
            standingsOrder[i] = (byte) i;
            flags[i] = standings[i][1];
            scores[i] = readShort(standings[i], 5);
        }
        // Both passes sort descending by flag byte, then by score. Pass 0 covers positions from 0
        // up to half; pass 1 covers from 16 up to half + 16. Each range is ordered on its own.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = pass == 0 ? 0 : 16; i < half + (pass == 0 ? 0 : 16); i++) {
                for (int j = i + 1; j < half + (pass == 0 ? 0 : 16); j++) {
                    if (flags[i] < flags[j] || (flags[i] == flags[j] && scores[i] < scores[j])) {
                        byte tmpByte = flags[i];
                        flags[i] = flags[j];
                        flags[j] = tmpByte;

                        byte tmpIndex = standingsOrder[i];
                        standingsOrder[i] = standingsOrder[j];
                        standingsOrder[j] = tmpIndex;

                        short tmpScore = scores[i];
                        scores[i] = scores[j];
                        scores[j] = tmpScore;
                    }
                }
            }
        }
        // If cursorPos[0] is not found, playoffPosition keeps its old value.
        for (int i = 0; i < competitionSize; i++) {
            if (standingsOrder[i] == cursorPos[0]) {
                playoffPosition = i;
            }
        }
    }

    private static void packSaveState() {
        int unused = 0;
        // Save layout: 0-281 resultCounts, 282 lastSavedCup, 283-294 cupWinners, 295 playedMatches,
        // 296-298 flags, 299-306 settings. saveBuffer must hold at least 307 bytes. With returnScreen
        // 120, bytes 0-295 keep their previous contents.
        if (returnScreen != 120) {
            for (int i = 0; i < 282; i++) {
                saveBuffer[i] = resultCounts[i];
            }
            saveBuffer[282] = (byte) lastSavedCup;
            System.arraycopy(cupWinners, 0, saveBuffer, 283, 12);
            saveBuffer[295] = (byte) playedMatches;
        }
        saveBuffer[296] = (byte) (showNames ? 1 : 0);
        saveBuffer[297] = (byte) (radarEnabled ? 1 : 0);
        saveBuffer[298] = (byte) (vibrationOn ? 1 : 0);
        // In guestMode, bytes 299-306 are neither written nor read.
        if (guestMode) {
            return;
        }
        // Each value is stored as a single byte, so anything outside -128..127 wraps.
        saveBuffer[299] = (byte) difficultyLevel;
        saveBuffer[300] = (byte) matchLengthIndex;
        saveBuffer[301] = (byte) (assetsLoaded ? 1 : 0);
        saveBuffer[302] = (byte) timeOfDay;
        saveBuffer[303] = (byte) weather;
        saveBuffer[304] = (byte) stadiumIndex;
        saveBuffer[305] = (byte) skyIndex;
        saveBuffer[306] = (byte) drawRule;
    }

    private static void unpackSaveState() {
        int unused = 0;
        for (int i = 0; i < 282; i++) {
            resultCounts[i] = saveBuffer[i];
        }
        // Bytes read back signed: a stored 200 returns as -56. A flag is true only when its byte
        // is exactly 1.
        lastSavedCup = saveBuffer[282];
        System.arraycopy(saveBuffer, 283, cupWinners, 0, 12);
        playedMatches = saveBuffer[295];
        showNames = saveBuffer[296] == 1;
        radarEnabled = saveBuffer[297] == 1;
        vibrationOn = saveBuffer[298] == 1;
        if (guestMode) {
            return;
        }
        difficultyLevel = saveBuffer[299];
        matchLengthIndex = saveBuffer[300];
        assetsLoaded = saveBuffer[301] == 1;
        timeOfDay = saveBuffer[302];
        weather = saveBuffer[303];
        stadiumIndex = saveBuffer[304];
        skyIndex = saveBuffer[305];
        drawRule = saveBuffer[306];
    }

    // write == true stores the current state; otherwise loads it, creating the record on first use
    private static void saveGame(boolean write) {
        try {
            if (write) {
                saveStore = RecordStore.openRecordStore("game_sav", true);
                packSaveState();
                if (saveStore.getNumRecords() > 0) {
                    saveStore.setRecord(1, saveBuffer, 0, saveBuffer.length);
                } else {
                    saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            } else {
                saveStore = RecordStore.openRecordStore("game_sav", true);
                if (saveStore.getNumRecords() > 0) {
                    saveStore.getRecord(1, saveBuffer, 0);
                    unpackSaveState();
                } else {
                    packSaveState();
                    saveStore.addRecord(saveBuffer, 0, saveBuffer.length);
                }
            }
            saveStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void recordTrophy() {
        int index = competitionType;
        // Each level uses a pair in cupWinners: a marker of 1 and its indexMap value. The 12 bytes
        // cover level indices 0..5.
        cupWinners[index * 2] = 1;
        cupWinners[index * 2 + 1] = indexMap[cursorPos[0]];
        lastSavedCup = index;
        saveGame(true);
    }

    private static void runCheatCode() {
        if (!cheatUnlocked) {
            if (animTick == 1) {
                cheatStep = 0;
            }
            // cheatStep is only read while locked, so it never indexes past the sequence. A wrong
            // key restarts it, and it also restarts when animTick is 1.
            if (isKeyPressed(cheatSequence[cheatStep])) {
                cheatStep++;
            } else if (anyKeyPressed()) {
                cheatStep = 0;
            }
            if (cheatStep == cheatSequence.length) {
                // Once unlocked, the flag never clears here, and the overlay draws on every call.
                cheatUnlocked = true;
            }
        }
        if (cheatUnlocked) {
            Painter.setClip(0, 0, 176, 208);
            Painter.clipRect(0, 0, 176, 208);
            Painter.setColor(0xFFFFFF);
            Painter.drawString("Cheat mode enabled", 0, 20, 0);
        }
    }

    private static void runDebugMenu() {
        // Only active while GameState.state is 0. Key 4096 toggles the menu, and closing it sets
        // debugOn.
        if (GameState.state != 0) {
            return;
        }
        if (isKeyPressed(4096)) {
            debugMenuOpen = !debugMenuOpen;
            if (!debugMenuOpen) {
                debugOn = true;
            }
        }
        if (debugMenuOpen) {
            fillScreen(0);
            Painter.setColor(0xFFFFFF);
            Painter.drawString(getString(406), 0, 0, 0);
            Painter.drawString(getString(407), 0, 24, 0);
            Painter.drawString(getString(408), 0, 36, 0);
            Painter.drawString(getString(409), 0, 48, 0);
            Painter.drawString(getString(410), 0, 60, 0);
            // Each choice sets both teams and matchPeriod before endPeriod runs, then closes the
            // menu.
            if (isKeyPressed(64)) {
                GameState.homeTeam.score = 3;
                GameState.awayTeam.score = 0;
                matchPeriod = 99;
                endPeriod();
                debugMenuOpen = false;
            } else if (isKeyPressed(256)) {
                GameState.homeTeam.score = 0;
                GameState.awayTeam.score = 0;
                matchPeriod = 99;
                endPeriod();
                debugMenuOpen = false;
            } else if (isKeyPressed(4)) {
                GameState.homeTeam.score = 0;
                GameState.awayTeam.score = 3;
                matchPeriod = 99;
                endPeriod();
                debugMenuOpen = false;
            }
            if (!debugMenuOpen) {
                debugOn = true;
            }
        }
    }

    private static void runSecretCode() {
        if (!secretUnlocked) {
            if (animTick == 1) {
                secretStep = 0;
            }
            // Key masks must arrive in the order 1024, 128, 2, 1024; any other key press resets
            // progress.
            if ((secretStep == 0 && isKeyPressed(1024)) || (secretStep == 1 && isKeyPressed(128)) || (secretStep == 2 && isKeyPressed(2)) || (secretStep == 3 && isKeyPressed(1024))) {
                secretStep++;
            } else if (anyKeyPressed()) {
                secretStep = 0;
            }
            if (secretStep == 4) {
                secretUnlocked = true;
                lockedTeams = 0;
            }
        }
        if (secretUnlocked) {
            Painter.setClip(0, 0, 176, 208);
            Painter.clipRect(0, 0, 176, 208);
            Painter.setColor(0xFFFFFF);
            Painter.drawString(getString(415), 0, 180, 0);
        }
    }

    public final void hideNotify() {
        hidden = true;
        forcedRedraw = true;
        keysDown = 0;
        // Screen 50 of mode 2 keeps its mode and locks the camera. Mode 4 switches to mode 2. Both
        // go to screen 3 in guestMode.
        if (mode == 4 || (mode == 2 && screenId == 50)) {
            if (mode == 2 && screenId == 50) {
                cameraLocked = true;
            } else {
                setMode(2);
            }
            setScreen(3);
            guestMode = true;
        }
        try {
            stopSound();
        } catch (Exception e) {
        }
        System.gc();
    }

    public final void showNotify() {
        hidden = false;
        firstFrame = true;
        if (mode == 5 && !firstLoad) {
            firstRun = true;
        }
        // selectedItem is reset before the mode checks, which may raise it to 1.
        selectedItem = 0;
        if (screenId == 101) {
            scrollY = 0;
        }
        listTop = 0;
        if (mode == 1) {
            selectedItem = 1;
        }
        if ((mode == 2 && (screenId == 124 || screenId == 53) && selectedItem == 0) || mode == 9) {
            selectedItem = 1;
        }
        resetKeys();
        System.gc();
        try {
            // Sound is stopped before lastMenu's sound may replay, so two tracks never overlap.
            stopSound();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mode == 4 || (lastMenu == 9 && mode != 6)) {
            playSound(lastMenu);
        }
    }
    private static boolean showPageArrows;

    private static int readInputByte() {
        // Reading past the end yields 0xFF instead of throwing, so a truncated stream still
        // decodes to outLength bytes.
        if (inputPos == inputLength) {
            return 0xFF;
        }
        return inputBytes[inputPos++] & 0xFF;
    }

    private static void initRangeDecoder(byte[] data, int size) {
        inputBytes = data;
        inputLength = size;
        inputPos = 0;
        codeValue = 0L;
        rangeValue = 0xFFFFFFFFL;
        // Five bytes are primed into a long. Later shifts never lose the high bits, because range
        // stays at most 32 bits wide.
        for (int i = 0; i < 5; i++) {
            codeValue = (codeValue << 8) | readInputByte();
        }
    }

    private static int decodeBit(int probIndex) {
        // Probabilities are 11-bit, on a 2048 scale. Each decoded bit moves its probability 1/32
        // of the way toward that outcome.
        long bound = (rangeValue >> 11) * probTable[probIndex];
        if (codeValue < bound) {
            rangeValue = bound;
            int delta = 2048 - probTable[probIndex];
            probTable[probIndex] += delta >> 5;
            // Renormalise once range drops below 2^24, shifting in one more input byte.
            if (rangeValue < 0x1000000L) {
                codeValue = (codeValue << 8) | readInputByte();
                rangeValue <<= 8;
            }
            return 0;
        } else {
            rangeValue -= bound;
            codeValue -= bound;
            probTable[probIndex] -= probTable[probIndex] >> 5;
            if (rangeValue < 0x1000000L) {
                codeValue = (codeValue << 8) | readInputByte();
                rangeValue <<= 8;
            }
            return 1;
        }
    }

    /**
     * Bits follow the match byte until the first mismatch. After that, the plain literal tree
     * finishes the byte.
     */
    private static int decodeMatchedLiteral(int probBase, byte matchByte) {
        int symbol = 1;
        do {
            int matchBit = (matchByte >> 7) & 1;
            matchByte = (byte) (matchByte << 1);
            int bit = decodeBit(probBase + ((1 + matchBit) << 8) + symbol);
            symbol = (symbol << 1) | bit;
            if (matchBit != bit) {
                while (symbol < 0x100) {
                    symbol = (symbol << 1) | decodeBit(probBase + symbol);
                }
                break;
            }
        } while (symbol < 0x100);
        return symbol;
    }

    /**
     * The result is 0x100..0x1FF; callers mask it down to the byte.
     */
    private static int decodeBitTree8(int probBase) {
        int symbol = 1;
        while ((symbol = (symbol << 1) | decodeBit(probBase + symbol)) < 0x100) {
        }
        return symbol;
    }

    /**
     * The leading 1 is removed at the end. For 3 bits, paths 8..15 return 0..7.
     */
    private static int decodeBitTree(int probBase, int numBits) {
        int sym = 1;
        for (int bitsLeft = numBits; bitsLeft > 0; bitsLeft--) {
            sym = (sym << 1) + decodeBit(probBase + sym);
        }
        return sym - (1 << numBits);
    }

    /**
     * Choice bits select a low range (0-7) or mid range (8-15), both per posState, or a shared
     * high range (16-271).
     */
    private static int decodeLength(int probBase, int posState) {
        if (decodeBit(probBase + 0) == 0) {
            return decodeBitTree(probBase + 2 + (posState << 3), 3);
        }
        if (decodeBit(probBase + 1) == 0) {
            return 8 + decodeBitTree(probBase + 130 + (posState << 3), 3);
        }
        return 16 + decodeBitTree(probBase + 258, 8);
    }

    /**
     * Bits arrive least significant first.
     */
    private static int decodeReverseBitTree(int probBase, int numBits) {
        int m = 1;
        int sym = 0;
        for (int i = 0; i < numBits; i++) {
            int bit = decodeBit(probBase + m);
            m = (m << 1) + bit;
            sym |= bit << i;
        }
        return sym;
    }

    /**
     * Each bit has fixed even odds and no adaptive probability.
     */
    private static int decodeDirectBits(int numBits) {
        long range = rangeValue;
        long code = codeValue;
        int res = 0;
        for (int i = numBits; i > 0; i--) {
            range >>= 1;
            res <<= 1;
            if (code >= range) {
                code -= range;
                res |= 1;
            }
            if (range < 0x1000000L) {
                range <<= 8;
                code = (code << 8) | readInputByte();
            }
        }
        rangeValue = range;
        codeValue = code;
        return res;
    }

    // LZMA stream decoder writing outLength bytes into outputBuffer
    private static void decompressLzma(int available, int lc, int lp, int pb, byte[] input, int outLength) {
        int inputSize = input.length;
        // The probability table layout is: 0 isMatch, 192 isRep, 204/216/228 rep choices, 240
        // isRep0Long, 432 distance slots, 688 distance extras, 802 align bits, 818 match lengths,
        // 1332 rep lengths, 1846 literals. For example, lc=3 and lp=0 give 1846 + 768*8 = 7990
        // entries.
        int probCount = 1846 + (768 << (lc + lp));
        short[] probs = probTable;
        int state = 0;
        int matched = 0;
        int lastByte = 0;
        int rep0 = 1, rep1 = 1, rep2 = 1, rep3 = 1;
        int outPos = 0;
        int posMask = (1 << pb) - 1;
        int lpMask = (1 << lp) - 1;
        int unused = 0;
        if (available < probCount * 2) {
            return;
        }
        // 1024 is half of the 2048 scale, so every bit starts at even odds.
        for (int i = 0; i < probCount; i++) {
            probs[i] = 1024;
        }
        initRangeDecoder(input, inputSize);
        while (outPos < outLength) {
            int posState = outPos & posMask;
            if (decodeBit(0 + (state << 4) + posState) == 0) {
                // Each literal context has 768 probabilities and is chosen by the low lp bits of
                // the position and the top lc bits of the previous byte.
                int probBase = 1846 + 768 * (((outPos & lpMask) << lc) + (((lastByte & 0xFF) >> (8 - lc))));
                // After a literal, states 0-3 go to 0, 4-9 drop by 3 and 10-11 drop by 6, so the
                // state stays in 0..11.
                if (state < 4) {
                    state = 0;
                } else if (state < 10) {
                    state -= 3;
                } else {
                    state -= 6;
                }
                // Right after a match, the literal is decoded against the byte at distance rep0.
                if (matched != 0) {
                    lastByte = decodeMatchedLiteral(probBase, outputBuffer[outPos - rep0]) & 0xFF;
                    matched = 0;
                } else {
                    lastByte = decodeBitTree8(probBase) & 0xFF;
                }
                outputBuffer[outPos++] = (byte) lastByte;
            } else {
                matched = 1;
                int len;
                if (decodeBit(192 + state) == 1) {
                    if (decodeBit(204 + state) == 0) {
                        // A short rep copies exactly one byte from rep0 and skips length decoding.
                        if (decodeBit(240 + (state << 4) + posState) == 0) {
                            state = state < 7 ? 9 : 11;
                            lastByte = outputBuffer[outPos - rep0] & 0xFF;
                            outputBuffer[outPos++] = (byte) lastByte;
                            continue;
                        }
                    } else {
                        int dist;
                        if (decodeBit(216 + state) == 0) {
                            dist = rep1;
                        } else {
                            if (decodeBit(228 + state) == 0) {
                                dist = rep2;
                            } else {
                                dist = rep3;
                                rep3 = rep2;
                            }
                            rep2 = rep1;
                        }
                        rep1 = rep0;
                        rep0 = dist;
                    }
                    len = decodeLength(1332, posState);
                    state = state < 7 ? 8 : 11;
                } else {
                    rep3 = rep2;
                    rep2 = rep1;
                    rep1 = rep0;
                    state = state < 7 ? 7 : 10;
                    len = decodeLength(818, posState);
                    int dist;
                    // The distance slot tree is chosen by length, capped at 3. Slots 0-3 are the
                    // distance itself. For slot 6: bitsCount = 2 and base = 8, giving distances
                    // 8..11 before the +1.
                    if ((dist = decodeBitTree(432 + ((len < 4 ? len : 3) << 6), 6)) >= 4) {
                        int bitsCount = (dist >> 1) - 1;
                        int base = (2 | (dist & 1)) << bitsCount;
                        // Slots below 14 take their extra bits from per-slot trees. Larger slots
                        // take direct bits first, then 4 reverse-coded align bits.
                        if (dist < 14) {
                            rep0 = base + decodeReverseBitTree(688 + base - dist - 1, bitsCount);
                        } else {
                            int bits;
                            rep0 = (bits = base + (decodeDirectBits(bitsCount - 4) << 4)) + decodeReverseBitTree(802, 4);
                        }
                    } else {
                        rep0 = dist;
                    }
                    // Distances are coded minus one, so rep0 counts back at least one byte.
                    rep0++;
                }
                // Lengths decode as 0..271, so copies are 2..273 bytes. The copy stops at
                // outLength even if len is not used up.
                len += 2;
                do {
                    lastByte = outputBuffer[outPos - rep0] & 0xFF;
                    outputBuffer[outPos++] = (byte) lastByte;
                } while (--len > 0 && outPos < outLength);
            }
        }
    }

    // 13-byte header: properties byte, 4-byte little-endian output size, then unused bytes
    private static void unpackLzmaBlock(byte[] packed) throws Exception {
        byte[] header = new byte[13];
        // Trailing bytes past the real stream are harmless, because decoding stops at outSize.
        byte[] payload = new byte[packed.length - 13];
        System.arraycopy(packed, 0, header, 0, 13);
        System.arraycopy(packed, 13, payload, 0, payload.length);
        int[] props = new int[5];
        for (int i = 0; i < 5; i++) {
            props[i] = header[i] & 0xFF;
        }
        int outSize = 0;
        for (int j = 0; j < 4; j++) {
            outSize += (header[j + 5] & 0xFF) << (j << 3);
        }
        int remaining = props[0];
        int pb = 0;
        for (; remaining >= 45; remaining -= 45) {
            pb++;
        }
        int lp = 0;
        for (; remaining >= 9; remaining -= 9) {
            lp++;
        }
        int lc = remaining;
        int probCount = 1846 + (768 << (lc + lp));
        // A new outputBuffer is allocated on each call, so a stream returned earlier keeps its own
        // array.
        outputBuffer = new byte[outSize];
        probTable = new short[probCount];
        decompressLzma(probCount * 2, lc, lp, pb, payload, outSize);
        // The probability table and input are released after every block, to free heap between
        // loads.
        probTable = null;
        inputBytes = null;
        System.gc();
    }

    // Files listed in cachedNames keep their packed bytes in cachedData after the first read
    public static InputStream openCompressedResource(String name) {
        ByteArrayInputStream stream = null;
        try {
            int i = 0;
            while (true) {
                if (cachedNames[i].equals(name)) {
                    System.out.println("Catched file : " + name);
                    break;
                }
                // i reaching cachedNames.length marks a name that is not in the cache list.
                if (++i >= cachedNames.length) {
                    System.out.println("Not catched file : " + name);
                    break;
                }
            }
            if (i >= cachedNames.length) {
                InputStream resourceAsStream = "a".getClass().getResourceAsStream(name);
                int read = 0;
                int n;
                // A stream may hand the file over in several parts.
                while (read < loadBuffer.length && (n = resourceAsStream.read(loadBuffer, read, loadBuffer.length - read)) > 0) {
                    read += n;
                }
                System.out.println("Not Cache Buffered size : " + read);
                resourceAsStream.close();
                unpackLzmaBlock(loadBuffer);
                stream = new ByteArrayInputStream(outputBuffer);
                System.gc();
                return stream;
            }
            if (cachedData[i] == null) {
                InputStream resourceAsStream = "a".getClass().getResourceAsStream(name);
                int read = 0;
                int n;
                // A stream may hand the file over in several parts.
                while (read < loadBuffer.length && (n = resourceAsStream.read(loadBuffer, read, loadBuffer.length - read)) > 0) {
                    read += n;
                }
                System.out.println("Cache Buffered size : " + read);
                cachedData[i] = new byte[read];
                System.arraycopy(loadBuffer, 0, cachedData[i], 0, read);
                resourceAsStream.close();
                System.gc();
            }
            unpackLzmaBlock(cachedData[i]);
            stream = new ByteArrayInputStream(outputBuffer);
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stream;
    }

    private static void loadOptions() {
        try {
            if (wapIndexes == null) {
                wapIndexes = new int[4];
            }
            if (bsIndexes == null) {
                bsIndexes = new int[4];
            }
            for (int i = 0; i < 3; i++) {
                // A "DEL" state marks an option as skipped. Entries 0-2 are only ever set here,
                // never cleared.
                if (pageUrls[i] != null && pageUrls[i].compareTo("DEL") == 0) {
                    skipFlags[i] = 1;
                }
            }
            skipFlags[3] = noUrlsEnabled(wapUrls);
            skipFlags[4] = noUrlsEnabled(bsUrls);
            // Option 5 is skipped when it is missing, deleted, or lacks string 376.
            skipFlags[5] = (pageUrls[5] == null || pageUrls[5].compareTo("DEL") == 0 || pageUrls[5].indexOf(getString(376)) < 0) ? 1 : 0;
            skipFlags[6] = (pageUrls[6] != null && pageUrls[6].compareTo("DEL") == 0) ? 1 : 0;
            showPageArrows = hasManyUnset(skipFlags);
            if (moreGamesSheet == null) {
                try {
                    moreGamesSheet = new SpriteSheet();
                    moreGamesSheet.frameType = -1;
                    // A 600-byte loadBuffer exists only for the SpriteSheet load. A failed load is
                    // ignored, and moreGamesSheet stays with index -1.
                    loadBuffer = new byte[600];
                    moreGamesSheet.load(getString(375));
                    loadBuffer = null;
                } catch (Exception e) {
                }
            }
            paintPage();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Counts every call, including ones that threw.
        frameTick++;
    }
    public static int colorCyan;
    public static int colorRed;
    public static int colorYellow;
    public static int playerColorA;
    public static int playerColorB;
    public static int colorBlue;

    private static void paintPage()
    {
        // pages flagged as skipped are passed over
        if(skipFlags[pageIndex] == 1) {
            pageIndex = pageIndex + 1;
            return;
        }
        // linkBlinkStep cycles through 0 to 4, and the red banner is skipped while it is 0, so the
        // banner blinks off one frame in five.
        linkBlinkStep = (linkBlinkStep + 1) % 5;
        Painter.setClip(0, 0, 176, 208);
        // background gradient, drawn from the middle outwards
        for(int i = 0; i <= 52;i++)
        {
            switch(pageIndex)
            {
            default:
                Painter.setColor(0, 0, 240 - 4 * i);
                break;

            case 5:
                Painter.setColor(0, 152 -  2 * i, 163 -  3 * i);
                break;
            }
            // i=0 fills rows 102 to 105, and i=52 fills rows 0 to 1 and 208 to 209, so the whole
            // 176×208 area is covered. The default blue runs from 240 down to 32.
            Painter.fillRect(0, (104 - (i + 1) *  2), 176, 2);
            Painter.fillRect(0, (104 +  i *  2), 176, 2);
        }

        // Once set, hasLink stays 1 until a page change or exit resets it to 0.
        if(pageUrls[pageIndex] != null && pageUrls[pageIndex].indexOf(getString(376)) >= 0)
            hasLink = 1;
        moreGamesSheet.drawParts(painter, 3, 160, 192, 0, 0, 0);
        if(pageIndex == 3 || pageIndex == 4 || pageUrls[pageIndex] != null && pageUrls[pageIndex].indexOf(getString(376)) >= 0)
            moreGamesSheet.drawParts(painter, 2, 0, 192, 0, 0, 0);
        switch(pageIndex)
        {
        default:
            break;

        case 5:
            Painter.drawImage(menuImages[4], 88, 2, Graphics.TOP | Graphics.HCENTER);
            drawText(painter, getString(360), 88, 95, 2, 1, 0);
            drawText(painter, getString(362), 88, 110, 2, 1, 3);
            if(linkBlinkStep != 0 && hasLink == 1)
            {
                Painter.setClip(27, 172, 120, 18);
                Painter.setColor(16711680);
                Painter.fillRect(27, 172, 120, 18);
                drawWrappedText(getString(372), 88, 177, 10, 1, 1, 0, -1);
            }
            break;

        case 0:
        case 1:
        case 2:
            Painter.drawImage(menuImages[pageIndex], 88, 2, Graphics.TOP | Graphics.HCENTER);
            drawWrappedText(getString(pageTextIds[pageIndex]), 88, 180, 10, 1, 1, 2, -1);
            if(linkBlinkStep != 0 && hasLink == 1)
            {
                String text = getString(371);
                int lineCount = countLines(text);
                Painter.setColor(16711680);
                Painter.fillRect(40, 100, 96, lineCount <= 1 ? 17 : 27);
                drawWrappedText(text, 88, 105, 10, 1, 1, 0, -1);
            }
            break;

        case 6:
            Painter.drawImage(menuImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
            drawText(painter, getString(359), 88, 55, 2, 1, 3);
            drawText(painter, getString(360), 88, 95, 2, 1, 0);
            drawText(painter, getString(361), 88, 110, 2, 1, 3);
            drawTextLines(363, 88, 125, 10, 1, 1, 0, -1);
            if(linkBlinkStep != 0 && hasLink == 1)
            {
                Painter.setClip(27, 172, 120, 18);
                Painter.setColor(16711680);
                Painter.fillRect(27, 172, 120, 18);
                drawWrappedText(getString(372), 88, 177, 10, 1, 1, 0, -1);
            }
            break;

        case 3:
        {
            Painter.drawImage(menuImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
            drawText(painter, getString(357), 88, 55, 2, 1, 3);
            int count = 0;
            for(int i = 1; i < 5; i++)
            {
                if(wapUrls[i - 1] == null || wapUrls[i - 1].compareTo("DEL") == 0 || wapUrls[i - 1].indexOf(getString(376)) < 0)
                    continue;
                // wapIndexes maps a 1-based on-screen row to the 1-based entry number. If entries 2
                // and 4 are usable, wapIndexes holds {2,4}, and selecting row 2 opens wapUrls[3] in
                // handleSelect.
                wapIndexes[count++] = i;
                Painter.setClip(0, 0, 208, 176);
                drawText(painter, getString(wapTextIds[i]), 40, 54 + count * 30, 2, 0, i != 4 ? 0 : 3);
                Painter.drawImage(menuImages[4 + i], 22, 50 + count * 30, Graphics.TOP | Graphics.LEFT);
                // itemCount is one more than the number of rows drawn, so valid selections run
                // from 1 to itemCount-1.
                itemCount = count + 1;
            }

            Painter.setColor(16711680);
            // The frame follows the row spacing of 30. A selectedLinkRow of 1 puts it at y=75,
            // around the first row's icon at y=80.
            Painter.drawRect(20, 45 + selectedLinkRow * 30, 135, 25);
            break;
        }

        case 4:
        {
            Painter.drawImage(menuImages[3], 88, 2, Graphics.TOP | Graphics.HCENTER);
            drawText(painter, getString(358), 88, 55, 2, 1, 3);
            int count = 0;
            for(int i = 1; i < 5; i++)
            {
                if(bsUrls[i - 1] == null || bsUrls[i - 1].compareTo("DEL") == 0 || bsUrls[i - 1].indexOf(getString(376)) < 0)
                    continue;
                bsIndexes[count++] = i;
                Painter.setClip(0, 0, 208, 176);
                drawText(painter, getString(bsTextIds[i]), 40, 54 + count * 30, 2, 0, i != 4 ? 0 : 3);
                Painter.drawImage(menuImages[8 + i], 22, 50 + count * 30, Graphics.TOP | Graphics.LEFT);
                itemCount = count + 1;
            }

            Painter.setColor(16711680);
            Painter.drawRect(20, 45 + selectedLinkRow * 30, 135, 25);
            break;
        }
        }
        if(showPageArrows)
        {
            moreGamesSheet.drawParts(painter, 0, frameTick % 4, 105, 0, 0, 0);
            moreGamesSheet.drawParts(painter, 1, 176 - frameTick % 4, 105, 0, 0, 0);
        }
        handleInput();
    }

    private static void handleInput()
    {
        if(isKeyPressed(4))
        {
            hasLink = 0;
            selectedLinkRow = 1;
            pageIndex++;
            if(pageIndex > 6)
                pageIndex -= 7;
            if(skipFlags[pageIndex] == 1)
                nextEnabledPage(6);
        } else
        if(isKeyPressed(64))
        {
            hasLink = 0;
            selectedLinkRow = 1;
            pageIndex--;
            if(pageIndex < 0)
                pageIndex += 7;
            if(skipFlags[pageIndex] == 1)
                prevEnabledPage();
        } else
        if(isKeyPressed(1))
        {
            // Moving up from row 1 wraps to the last row. With itemCount 3, row 1 becomes 3 and
            // then 2.
            if(selectedLinkRow <= 1)
                selectedLinkRow = itemCount;
            selectedLinkRow = selectedLinkRow - 1;
        } else
        if(isKeyPressed(16))
        {
            // Moving down past the last row wraps back to row 1.
            selectedLinkRow = selectedLinkRow + 1;
            if(selectedLinkRow >= itemCount)
                selectedLinkRow = 1;
        } else
        if(isKeyPressed(4096))
        {
            try
            {
                // References are dropped and the collector is run before switching mode, which
                // frees the page images and sprite.
                pageIndex = 0;
                frameTick = 0;
                hasLink = 0;
                linkBlinkStep = 0;
                bsIndexes = null;
                wapIndexes = null;
                moreGamesSheet = null;
                System.gc();
                Thread.sleep(200L);
                nextScreen = 101;
                setMode(5);
            }
            catch(Exception e) { }
            // This runs even if the sleep is interrupted, so the screen change always happens.
            setScreen(101);
        } else
        if(isKeyPressed(8448) && (hasLink == 1 || pageIndex == 3 || pageIndex == 4))
        {
            setScreen(133);
        }
    }

    /**
     * Wraps below 0 to 6. Like nextEnabledPage, it needs at least one page whose skip flag is not
     * 1.
     */
    private static void prevEnabledPage()
    {
        hasLink = 0;
        selectedLinkRow = 1;
        pageIndex -= 1;
        if(pageIndex < 0)
            pageIndex += 7;
        if(skipFlags[pageIndex] == 1)
            prevEnabledPage();
    }

    /**
     * Wraps past first back to 0. With first=6, page 6 becomes 7 and then 0. At least one page
     * must have a skip flag other than 1, or the recursion does not end.
     */
    private static void nextEnabledPage(int first)
    {
        hasLink = 0;
        selectedLinkRow = 1;
        pageIndex += 1;
        if(pageIndex > first)
            pageIndex -= first + 1;
        if(skipFlags[pageIndex] == 1)
            nextEnabledPage(first);
    }

    /**
     * Returns 1 only when none of the four entries is usable; null, "DEL", or lacking
     * getString(376) counts as unusable. m starts at 1 and gains one per usable entry, so two
     * usable entries give m=3 and a result of 0.
     */
    private static int noUrlsEnabled(String urlStatus[])
    {
        int m = 1;
        for(int i = 1; i < 5; i++)
        {
            m++;
            if(urlStatus[i - 1] == null || urlStatus[i - 1].compareTo("DEL") == 0 || urlStatus[i - 1].indexOf(getString(376)) < 0)
                m--;
        }

        if(m == 1)
            return 1;
        return 0;
    }

    /**
     * Returns false only when exactly one element is zero. No zeros, or two or more zeros, give
     * true; for example {0,5,0} gives true.
     */
    private static boolean hasManyUnset(int values[])
    {
        int count = 0;
        for(int i = 0; i < values.length; i++)
            if(values[i] == 0)
                count++;

        if(count == 1)
            return false;
        return true;
    }

    private static void loadUrls()
    {
        pageUrls = new String[7];
        wapUrls = new String[4];
        bsUrls = new String[4];
        try
        {
            pageUrls[0] = GloftRF07.instance.getAppProperty("URL-ASP3");
            pageUrls[1] = GloftRF07.instance.getAppProperty("URL-MDPL");
            pageUrls[2] = GloftRF07.instance.getAppProperty("URL-TO07");
            // Pages 3 and 4 take their rows from wapUrls and bsUrls, so their own entries are
            // fixed to "DEL".
            pageUrls[3] = "DEL";
            pageUrls[4] = "DEL";
            pageUrls[5] = GloftRF07.instance.getAppProperty("URL-SPORTS");
            pageUrls[6] = GloftRF07.instance.getAppProperty("URL-OPERATOR");
            wapUrls[0] = GloftRF07.instance.getAppProperty("URL-WH-RG07");
            wapUrls[1] = GloftRF07.instance.getAppProperty("URL-WH-GANG");
            wapUrls[2] = GloftRF07.instance.getAppProperty("URL-WH-SCDA");
            wapUrls[3] = GloftRF07.instance.getAppProperty("URL-WH");
            bsUrls[0] = GloftRF07.instance.getAppProperty("URL-BS-MMN");
            bsUrls[1] = GloftRF07.instance.getAppProperty("URL-BS-AND1");
            bsUrls[2] = GloftRF07.instance.getAppProperty("URL-BS-KIKO");
            // fall back to an alternative entry when the third one is not a usable link
            if(bsUrls[2] == null || bsUrls[2].indexOf("http://") == -1 || bsUrls[2] == "DEL")
            {
                // Only indexes 1 to 4 of bsTextIds are read by the page-4 row loop.
                altMenuIcon = true;
                bsTextIds = (new int[] {
                    358, 367, 368, 370, 374
                });
                bsUrls[2] = GloftRF07.instance.getAppProperty("URL-BS-SPTM");
            }
            bsUrls[3] = GloftRF07.instance.getAppProperty("URL-BS");
            // If any property lookup throws, these normalising loops are skipped and entries may
            // remain null, which is why later code still checks for null.
            for(int i = 0; i < pageUrls.length; i++)
                if(pageUrls[i] == null)
                    pageUrls[i] = "";
                else
                    pageUrls[i] = pageUrls[i].trim();

            for(int i = 0; i < 4; i++)
            {
                if(wapUrls[i] == null)
                    wapUrls[i] = "";
                else
                    wapUrls[i] = wapUrls[i].trim();
                if(bsUrls[i] == null)
                    bsUrls[i] = "";
                else
                    bsUrls[i] = bsUrls[i].trim();
            }

        }
        catch(Exception e) { }
        allUrlsDisabled = areAllUrlsDisabled();
    }

    /**
     * The first loop returns false unless every pageUrls entry is exactly "DEL". Then every
     * wapUrls entry and every bsUrls entry must be missing, "DEL" or empty.
     */
    private static boolean areAllUrlsDisabled()
    {
        int disabledCount = 0;
        if(pageUrls != null)
        {
            for(int i = 0; i < pageUrls.length; i++)
            {
                if(pageUrls[i] == null)
                    return false;
                if(pageUrls[i].compareTo("") == 0)
                    return false;
                if(pageUrls[i].compareTo("DEL") != 0)
                    return false;
            }

        }
        if(wapUrls != null)
        {
            for(int i = 0; i < wapUrls.length; i++)
                if(wapUrls[i] == null || wapUrls[i].compareTo("DEL") == 0 || wapUrls[i].compareTo("") == 0)
                    disabledCount++;

            if(disabledCount != 4)
                return false;
            disabledCount = 0;
        }
        if(bsUrls != null)
        {
            for(int i = 0; i < bsUrls.length; i++)
                if(bsUrls[i] == null || bsUrls[i].compareTo("DEL") == 0 || bsUrls[i].compareTo("") == 0)
                    disabledCount++;

            if(disabledCount == 4)
                return true;
            return false;
        } else
        {
            return true;
        }
    }

    private static void paintSplash()
    {
        if(frameTick == 0)
        {
            // The page is painted only on the first tick. Later ticks draw the overlay over
            // whatever is already on the canvas.
            paintPage();
            frameTick++;
        }
        Painter.setClip(0, 0, 176, 208);
        Painter.setColor(51);
        Painter.fillRect(0, 167, 176, 41);
        Painter.setColor(0);
        // Starting at -208 makes the 45-degree lines, each 208 wide, reach the left edge as well.
        // They are spaced 3 pixels apart.
        int x = -208;
        for(; x < 176; x += 3)
            Painter.drawLine(x, 0, x + 208, 208);

        drawButton(25, 86, 125, 60, 17, 14150576, 1);
        drawWrappedText(getString(304), 88, 100, 10, 1, 1, 0, -1);
        moreGamesSheet.drawParts(painter, 3, 160, 192, 0, 0, 0);
        moreGamesSheet.drawParts(painter, 2, 0, 192, 0, 0, 0);
        handleSelect();
    }

    private static void handleSelect()
    {
        if(isKeyPressed(8448))
        {
            // The game is stopped before any platform request is made.
            stopGame();
            try
            {
                if(pageIndex == 3)
                    GloftRF07.instance.platformRequest(wapUrls[wapIndexes[selectedLinkRow - 1] - 1]);
                else
                if(pageIndex == 4)
                    GloftRF07.instance.platformRequest(bsUrls[bsIndexes[selectedLinkRow - 1] - 1]);
                // This is checked separately from the page 3 and page 4 branches, so a page link
                // can be requested in addition to a list entry.
                if(hasLink == 1)
                    GloftRF07.instance.platformRequest(pageUrls[pageIndex]);
            }
            catch(Exception e) { }
        } else
        if(isKeyPressed(4096))
            setScreen(132);
    }

    /**
     * Music players for the MIDlet's own sound thread (GloftRF07.run starts
     * musicPlayers[activePlayer]). Nothing requests a track there: playSound plays the music
     * itself through musicPlayer, so these stay empty.
     */
    public static Player[] musicPlayers;
    public static int activePlayer = -1;
    /**
     * The unwrapped text of the in-match message box. drawMessage and the instructions of
     * drawFrame set it; loadMessage copies it into message, which drawMessageScreen wraps.
     */
    private static String messageText = "";

    /**
     * Constructor set-up, before the paint thread starts (FullCanvas is already full screen, and
     * firstLoad, true from the static block, sends the first unload pass on to the sound question).
     * loadBuffer does not exist yet, so nothing is loaded here: an empty key queue and string
     * cache, and the buffer of one replay frame.
     */
    private void initialize() {
        resetKeys();
        // -1 marks a free slot of getString's 20-slot cache.
        for (int i = 0; i < cachedStringIds.length; i++) {
            cachedStringIds[i] = -1;
        }
        // One recorded frame: never longer than the 1290-word replay ring it is copied into.
        replayFrame = new short[1290];
    }

    /**
     * Start-up step 1, before the off-screen images are made. Painter draws on the Graphics paint
     * hands it and the static block already made the banner cache (images[10]), so nothing is
     * left to set up here.
     */
    private static void initDisplay() {
    }

    /**
     * Start-up step 3, the first step with loadBuffer: texts, levels and sprite sheets (initData;
     * the fonts are sheets 14 to 16), the sound bank, then the line metrics of the three fonts
     * drawText uses: glyphOffsets is the highest glyph top and glyphHeights the lowest glyph
     * bottom, relative to the pen position.
     */
    private static void loadFont() {
        initData();
        loadSounds();
        for (int font = 0; font < 3; font++) {
            SpriteSheet sheet = SpriteSheet.sheets[14 + font];
            int top = 0;
            int bottom = 0;
            // Part records: byte 0 and bits 6-7 of byte 3 are the image, byte 2 the y offset.
            for (int i = 0; i < sheet.partData.length; i += 4) {
                int image = (sheet.partData[i + 3] & 0xC0) << 2 | sheet.partData[i] & 0xFF;
                int y = sheet.partData[i + 2];
                if (y < top) {
                    top = y;
                }
                if (y + (sheet.frameHeights[image] & 0xFF) > bottom) {
                    bottom = y + (sheet.frameHeights[image] & 0xFF);
                }
            }
            glyphOffsets[font] = (byte) top;
            glyphHeights[font] = (byte) bottom;
        }
    }

    /**
     * Start-up step 9: the two crowd sprites loaded right after are the second tile layer of the
     * stadium map, which drawMapTiles draws from layerTiles with the scan width in layerX.
     */
    private static void initCrowd() {
        crowdSprites = layerTiles;
        crowdWidths = layerX;
        crowdHeights = layerY;
    }

    /**
     * Match keys. The player's side reads them itself in Unit.updateAll (isKeyDown, isKeyPressed,
     * isKeyReleased on the edges updateKeyEdges took at the start of paint), and the pause key is
     * handled by paint, so nothing is left to do here.
     */
    private static void updateInput() {
    }

    /**
     * One frame of the match: the clock (updateTimer), then the objects, players, rules and ball
     * (updateGame). The replay frame is recorded while drawing (drawEntities opens and closes it
     * with beginReplayFrame and endReplayFrame).
     */
    private static void updateMatch(boolean flag) {
        updateTimer();
        updateGame();
    }

    /**
     * Match-load step 1: the teams of the match. Screen 103 and the competition code already put
     * them in cursorPos; practice (matchType 2 and 6) always plays teams 0 and 1, which screen
     * 131 loads without touching cursorPos.
     */
    private static void chooseTeams() {
        if (matchType == 2 || matchType == 6) {
            cursorPos[0] = 0;
            cursorPos[1] = 1;
        }
    }

    /**
     * Match-load step 1, after releaseMatchData: what the last match leaves behind and resetGame
     * does not clear, the replay viewer's position and frame, and a special shot still showing.
     */
    private static void resetMatchState() {
        currentCursor = 0;
        replayFrameLength = 0;
        replayPlaying = false;
        forwardSteps = 0;
        specialShotActive = false;
        // the goals of this match, counted on screen 106 for the cup table (playFixture)
        playerGoals = 0;
        opponentGoals = 0;
        // a tutorial left from Training keeps its dialog open
        GameState.dialogOpen = false;
    }

    /**
     * Start of the match (resetGame, after startNextPhase): the clock counts from now, not from
     * the last frame of the previous match or menu, and the walk-out (state 11) gets its
     * commentary, which drawPreMatch layer 0 scrolls from timer 90. It is one of texts 226 to 229,
     * picked as the comment after a goal is; 228 is the short one that scrolls more slowly.
     */
    private static void beginPhase() {
        lastTimeMillis = System.currentTimeMillis();
        activeFrame = 226 + randomInRange(0, 3);
        message = getString(activeFrame);
    }

    /**
     * Sets the crowd cycle drawFrame runs (-1 idle, 0 rising, 1 holding, 2 falling back). The end
     * of the state-14 card show calls setCrowdState(2), so the crowd quietens again.
     */
    private static void setCrowdState(int state) {
        crowdState = state;
    }

    /** True while the square wipe runs; in state 9 drawFrame then draws it and hides the radar. */
    private static boolean isTransitioning() {
        return GameState.transitioning;
    }

    /**
     * Starts each frame of drawMessageScreen from the unwrapped text, since the wrapped copy is
     * written back into message.
     */
    private static void loadMessage() {
        message = messageText;
    }

    private static void drawHud() {
        if (guestMode) {
            drawFrame();
        }
    }
}
