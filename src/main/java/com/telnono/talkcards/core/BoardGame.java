/*
 * Runs a memory-matching card game. Tiles from a TilesSet are laid out as ViewFlippers in rows of
 * five, and tapping two tiles flips them and compares them as one move. init builds the board from
 * intent extras: a named set, the promo set, or a mix of three sets. play records the two picks in
 * flippedTile1/flippedTile2, and moveSuccess or moveFailed then starts a one-second timer that
 * hides the pair or turns it back before stop clears the picks. After ten matches checkEndGame
 * measures the chronometer, may save a Score through ScoresDBOpenHelper and shows the ranking,
 * while two background threads animate GIF frames of the picked tiles through a shared Handler.
 */
package com.telnono.talkcards.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.telnono.talkcards.core.actors.Score;
import com.telnono.talkcards.core.actors.Tile;
import com.telnono.talkcards.core.actors.TilesSet;
import com.telnono.talkcards.core.util.DeviceUtil;
import com.telnono.talkcards.core.util.GIFDecoder;
import com.telnono.talkcards.core.util.ScoresDBOpenHelper;
import com.telnono.talkcards.core.util.ShakeListener;
import com.telnono.talkcards.enfr.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Each round's state lives in fields of this activity. init, reset and the end-of-game path
 * replace the layout and clear these fields, so any new per-round field has to be cleared in init
 * as well.
 */
public class BoardGame extends Activity {

    protected static final String TAG = BoardGame.class.getName();
    /**
     * Equals the ten pairs a mixed game deals (3 + 4 + 3). checkEndGame tests with ==, so
     * winnerMoves must reach exactly this value for a round to end.
     */
    private static final int NUMBER_OF_CORRECT_MOVES_TO_WIN = 10;
    // Identifiers for the preferences
    public static final String BUNDLE_SELECTED = "BUNDLE_SELECTED";
    /**
     * Intent extra that picks the game mode: "no" selects the mixed game, "PROMO" the promo set,
     * and any other value is read as a set identifier.
     */
    public static final String SET_SELECTED = "SET_SELECTED";
    /**
     * These three extras name the sets that launchMixedGame draws from, in order, three, four and
     * three words.
     */
    public static final String MIXED_SET01_SELECTED = "MIXED_SET01_SELECTED";
    public static final String MIXED_SET02_SELECTED = "MIXED_SET02_SELECTED";
    public static final String MIXED_SET03_SELECTED = "MIXED_SET03_SELECTED";

    /**
     * Replaced by every loadXMLSetFile or loadPromoSetFile call. Its name keys the stored scores,
     * which is why the mixed game reassigns it to the combined set at the end.
     */
    private TilesSet currentSet;
    /**
     * The only player for tile and effect sounds. Each play method releases the old one first, so
     * at most one of these sounds plays at a time.
     */
    private MediaPlayer mp;
    /**
     * First pick of the current move, or null when no tile is face up.
     */
    private Tile flippedTile1;
    private ViewFlipper flippedView1;
    /**
     * Second pick. While it is non-null a move is waiting for its timer, and the click handler
     * rejects new picks.
     */
    private Tile flippedTile2;
    private ViewFlipper flippedView2;
    /**
     * Non-null only while a matched pair waits to be hidden. The click handler checks it to tell a
     * pending match from a pending mismatch.
     */
    private CountDownTimer succesTimer;
    /**
     * Non-null only while an unmatched pair waits to be turned back. A tap during that wait cuts
     * it short in addTiles.
     */
    private CountDownTimer moveTimer;
    /**
     * Null until the first pick of a round. The launch methods null it, so play creates a new one
     * with a fresh base.
     */
    private Chronometer chronometer;
    private Typeface customFace;
    /**
     * Pairs of picks made this round, shown as "# n" and stored with a record.
     */
    private int movements = 0;
    /**
     * Matched pairs this round, compared with NUMBER_OF_CORRECT_MOVES_TO_WIN.
     */
    private int winnerMoves = 0;
    private boolean soundEnabled = true;
    private boolean pictureEnabled = true;
    private boolean textEnabled = true;
    /**
     * Set when play starts and cleared after a first pick or by stop. It stays true from a second
     * pick until that move's timer fires, and during that time the popup plays no file sounds.
     */
    private boolean playing = false;
    private boolean shakeEnabled = true;
    private ShakeListener shakeListener;
    /**
     * On click Listener for the shuffle button.
     */
    private View.OnClickListener shuffleLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A tap on the shuffle area plays the shuffle sound and deals a new board.
            BoardGame.this.reset();
        }
    };
    /**
     * On click Listener for the ranking button.
     */
    private View.OnClickListener rankingLayoutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Replaces the board with the ranking screen. The round in progress is dropped,
            // because returning runs init.
            playRankingSound();
            showScores(getScoresList());
        }
    };
    /**
     * On click Listener for the expert mode.
     */
    private CompoundButton.OnCheckedChangeListener expertModeClickListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            System.out.println("expertMode " + isChecked);
            // Visits every tile in every row. It relies on addTiles having put only ViewFlippers
            // inside TableRows.
            TableLayout gridview = (TableLayout) findViewById(R.id.gridview);
            for (int i = 0; i < gridview.getChildCount(); i++) {
                TableRow row = (TableRow) gridview.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    ViewFlipper tile = (ViewFlipper) row.getChildAt(j);
                    // Each tile is switched according to the three display flags, so expert mode
                    // can show a face part that the preferences hide.
                    Tile.setExpertMode(tile, isChecked, pictureEnabled, textEnabled, soundEnabled);
                }
            }
        }

    };

    /**
     * Bundle directory with "/sets" appended by init, used as the middle of every set path.
     */
    private String bundleSelected = "";
    /**
     * True while the ranking layout is shown, so the back key returns to a new board instead of
     * closing the activity.
     */
    private boolean inScoresList = false;
    /**
     * Set by onPause once a round's chronometer exists. It switches the tick listener from the
     * real clock to a counter that advances one second per tick.
     */
    private boolean resume = false;
    /**
     * The last real-clock reading while running, then a counter advanced by 1000 ms per tick after
     * a pause.
     */
    private long elapsedTime;
    /**
     * The text last shown on the chronometer. onPause writes it back so the display does not jump.
     */
    private String currentTime = "";
    private Chronometer.OnChronometerTickListener tickListener = new Chronometer.OnChronometerTickListener() {

        @Override
        public void onChronometerTick(Chronometer chrono) {

            // Example: a base of 10,000 ms and a clock of 135,000 ms give 125 s, which is shown as
            // "2:5" because the fields are not zero-padded. checkEndGame measures the real clock
            // against the base, not this text.
            if (!resume) {
                long minutes = ((SystemClock.elapsedRealtime() - chrono.getBase()) / 1000) / 60;
                long seconds = ((SystemClock.elapsedRealtime() - chrono.getBase()) / 1000) % 60;
                currentTime = minutes + ":" + seconds;
                chrono.setText(currentTime);
                elapsedTime = SystemClock.elapsedRealtime();
            } else {
                // After a pause, the time is taken from elapsedTime, which held the last running
                // reading, so each tick adds one second to that value. The time spent paused is
                // left out of the display.
                long minutes = ((elapsedTime - chrono.getBase()) / 1000) / 60;
                long seconds = ((elapsedTime - chrono.getBase()) / 1000) % 60;
                currentTime = minutes + ":" + seconds;
                chrono.setText(currentTime);
                elapsedTime += 1000L;
            }

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title request has to come before any setContentView, which init performs below.
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The font is loaded once and reused by every launch and by the ranking screen.
        customFace = Typeface.createFromAsset(getAssets(), "fonts/MARKERFW.TTF");

        // Load preferences
        soundEnabled = this.getIntent().getExtras().getBoolean(TalkmemoryCore.PREFERENCES_SOUND);
        // Each of these reads needs the intent to carry extras. An absent boolean key reads as
        // false.
        pictureEnabled = this.getIntent().getExtras().getBoolean(TalkmemoryCore.PREFERENCES_PICTURE);
        textEnabled = this.getIntent().getExtras().getBoolean(TalkmemoryCore.PREFERENCES_TEXT);
        shakeEnabled = this.getIntent().getExtras().getBoolean(TalkmemoryCore.PREFERENCES_SHAKE);


        // Makes the volume keys adjust the music stream, which every MediaPlayer here uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Builds the first board. The chronometer stays null until the first tile is picked.
        init();

    }

    @Override
    protected void onResume() {
        // A new listener is made on every resume. onPause pauses it and onStop drops the
        // reference.
        shakeListener = new ShakeListener(this);
        shakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
            @Override
            public void onShake() {
                // The listener stays registered even when shaking is turned off, and the flag is
                // checked on each shake.
                if (shakeEnabled) {
                    reset();
                }
            }
        });
        // Restarts only a round that is already timed. By now onPause has set resume, so the ticks
        // count on from the frozen value.
        if (chronometer != null) {
            chronometer.start();
        }
        super.onResume();
    }

    /**
     * Same as the shuffle button: the sound plays, then init deals a fresh board.
     */
    private void reset() {
        playShuffleSound();
        init();
    }

    /**
     * Initializes the game
     */
    public void init() {
        // Replacing the content view discards every tile view from the previous round, so all
        // per-round state below is cleared together with it, and stop cancels the round's pending
        // timers and animations, which would otherwise act on the new board.
        setContentView(R.layout.boardgame);

        // With true, stop also waits for both GIF threads to end, and only then nulls their target
        // views. Without the wait, a late frame could be drawn into a discarded view.
        stop(true);
        // The move counters and the timer display are reset here because the launch methods below
        // do not clear all of them.
        movements = 0;
        winnerMoves = 0;
        resume = false;
        elapsedTime = 0L;
        currentTime = "";
        // Get the name of the bundle selected
        bundleSelected = this.getIntent().getExtras().getString(BUNDLE_SELECTED) + "/sets";

        // Looked up after setContentView, so this is the new empty grid that addTiles fills.
        TableLayout gridview = (TableLayout) findViewById(R.id.gridview);
        gridview.setBackgroundResource(this.getIntent().getExtras().getInt(TalkmemoryCore.DEFAULT_BACKGROUND));

        // An absent SET_SELECTED extra would throw here, because equals is called on the value.
        if (!this.getIntent().getExtras().getString(SET_SELECTED).equals("no")) {
            if (this.getIntent().getExtras().getString(SET_SELECTED).equals("PROMO"))
                launchPromoGame(gridview);
            else
                launchNormalGame(gridview);
        } else {
            launchMixedGame(gridview);
        }
    }

    /**
     * Builds a ten-pair board: three, four and three distinct tiles from three sets, each added
     * with a copy so that both cards of a pair compare equal.
     */
    private void launchMixedGame(TableLayout gridview) {
        TilesSet playSet = new TilesSet();
        playSet.setName("Mixed");
        playSet.setDescription("Mixed Set");

        // Add 3 words from a highlighted set
        this.loadXMLSetFile(this.getIntent().getExtras().getString(MIXED_SET01_SELECTED));

        // Walks the freshly shuffled deck from index 0 and skips any tile that contains reports as
        // already taken, so cont can run ahead of i. A set with too few usable tiles makes
        // get(cont) go past the end and throw.
        for (int i = 0, cont = 0; i < 3; ) {
            if (!playSet.getDeck().contains(currentSet.getDeck().get(cont))) {
                playSet.addTile(currentSet.getDeck().get(cont));
                // The copy is the matching card. play treats two tiles as a pair when compareTo
                // returns 0.
                playSet.addTile(currentSet.getDeck().get(cont).copy());
                i++;
            }
            cont++;
        }

        // Add 4 words from a second highlighted set
        this.loadXMLSetFile(this.getIntent().getExtras().getString(MIXED_SET02_SELECTED));

        // Same walk for the second set, which adds four pairs. loadXMLSetFile has just replaced
        // currentSet with that set.
        for (int i = 0, cont = 0; i < 4; ) {
            if (!playSet.getDeck().contains(currentSet.getDeck().get(cont))) {
                playSet.addTile(currentSet.getDeck().get(cont));
                playSet.addTile(currentSet.getDeck().get(cont).copy());
                i++;
            }
            cont++;
        }

        // Add 3 words from a third highlighted set
        this.loadXMLSetFile(this.getIntent().getExtras().getString(MIXED_SET03_SELECTED));

        // Same walk for the third set, which adds three more pairs.
        for (int i = 0, cont = 0; i < 3; ) {
            if (!playSet.getDeck().contains(currentSet.getDeck().get(cont))) {
                playSet.addTile(currentSet.getDeck().get(cont));
                playSet.addTile(currentSet.getDeck().get(cont).copy());
                i++;
            }
            cont++;
        }

        // Shuffles so that each tile and its copy are not dealt next to each other.
        playSet.shuffle();
        // The mixed set is the current one, so its records are kept under its own name.
        currentSet = playSet;
        addTiles(gridview, playSet.getDeck());

        // Nulling the chronometer makes play create and start a new one on the round's first pick.
        movements = 0;
        if (this.chronometer != null) {
            this.chronometer.stop();
            this.chronometer = null;
        }

        ((TextView) findViewById(R.id.boardGameTheme)).setText(playSet.getName());
        // The listeners are bound again because setContentView in init replaced the views.
        findViewById(R.id.shuffleLayout).setOnClickListener(this.shuffleLayoutClickListener);
        findViewById(R.id.rankingLayout).setOnClickListener(this.rankingLayoutClickListener);
        ((ToggleButton) findViewById(R.id.boardGameExpertMode)).setOnCheckedChangeListener(this.expertModeClickListener);
    }

    /**
     * Launches the game with the indicated set
     */
    public void launchNormalGame(TableLayout gridview) {
        // Replaces currentSet with the shuffled set named by SET_SELECTED. Its deck is dealt as it
        // is, without extra copies.
        loadXMLSetFile(this.getIntent().getExtras().getString(SET_SELECTED));
        addTiles(gridview, currentSet.getDeck());

        movements = 0;
        if (this.chronometer != null) {
            this.chronometer.stop();
            this.chronometer = null;
        }

        ((TextView) findViewById(R.id.boardGameTheme)).setText(currentSet.getName());
        findViewById(R.id.shuffleLayout).setOnClickListener(this.shuffleLayoutClickListener);
        findViewById(R.id.rankingLayout).setOnClickListener(this.rankingLayoutClickListener);
        ((ToggleButton) findViewById(R.id.boardGameExpertMode)).setOnCheckedChangeListener(this.expertModeClickListener);


        ((TextView) findViewById(R.id.boardGameShuffle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameMoves)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTheme)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameExpertMode)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTime)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameRanking)).setTypeface(customFace);

    }

    /**
     * Launches the game with the promo set
     */
    public void launchPromoGame(TableLayout gridview) {
        // Loads the built-in promo tiles as currentSet under the name "free".
        loadPromoSetFile();
        addTiles(gridview, currentSet.getDeck());

        movements = 0;
        if (this.chronometer != null) {
            this.chronometer.stop();
            this.chronometer = null;
        }

        ((TextView) findViewById(R.id.boardGameTheme)).setText(currentSet.getName());
        findViewById(R.id.shuffleLayout).setOnClickListener(this.shuffleLayoutClickListener);
        findViewById(R.id.rankingLayout).setOnClickListener(this.rankingLayoutClickListener);
        ((ToggleButton) findViewById(R.id.boardGameExpertMode)).setOnCheckedChangeListener(this.expertModeClickListener);

        ((TextView) findViewById(R.id.boardGameShuffle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameMoves)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTheme)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameExpertMode)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTime)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameRanking)).setTypeface(customFace);

    }

    /**
     * Lays tiles into rows of five. Each row is attached to the grid as soon as it is created, and
     * a full row resets row to null. Example: 20 tiles give rows that fill at counts 5, 10, 15 and
     * 20, so four rows.
     */
    private void addTiles(TableLayout gridview, List<Tile> list) {
        int count = 0;
        TableRow row = null;
        // Adds all the tiles to the gridview
        for (final Tile tile : list) {
            if (row == null) {
                row = new TableRow(BoardGame.this);
                gridview.addView(row, new TableLayout.LayoutParams(
                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
            }

            // The view gets the current display flags. The click listener below holds this tile
            // and its view.
            final ViewFlipper viewFlipper = tile.createView(this, pictureEnabled, textEnabled, soundEnabled);
            viewFlipper.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    tile.setFlipped(!tile.isFlipped());

                    // Tapping the first pick again is not a move. On phones it opens the enlarged
                    // popup instead.
                    if (tile != flippedTile1) {
                        // Checks if it is faster than the minimun time allowed to click between moves
                        if (flippedTile2 != null && succesTimer == null && moveTimer != null) {
                            flipTile(flippedView1);
                            flipTile(flippedView2);
                            stop(false);
                        }
                        // A pending match, where succesTimer is set, still holds flippedTile2, so
                        // taps are ignored until it is hidden.
                        if (flippedTile2 != null) {
                            return;
                        }

                        BoardGame.this.play(viewFlipper, tile);

                    } else if (!DeviceUtil.isTablet(BoardGame.this)) {
                        // It is only shown in phones
                        // Launches a popup to see the information in a larger scale
                        BoardGame.this.launchTilePopup(
                                ((TextView) v.findViewById(R.id.tileMainLanguage)).getText().toString(),
                                ((TextView) v.findViewById(R.id.tileSecondLanguage)).getText().toString(),
                                (ImageView) v.findViewById(R.id.tileImage), tile
                        );
                    }

                    // In expert mode a sound plays even when sound is off. Promo tiles play a raw
                    // resource, and other tiles play a file from external storage.
                    if (soundEnabled || ((ToggleButton) BoardGame.this.findViewById(R.id.boardGameExpertMode)).isChecked()) {
                        if (tile.isPromo())
                            BoardGame.this.playPromoSound(tile.getSoundResourceId());
                        else
                            BoardGame.this.playSound(tile.getSoundResource());
                    }
                }
            });
            // The weight of 1 shares the row width equally among its tiles.
            row.addView(viewFlipper, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
            count++;
            // The window fits 5 columns by row
            if (count % 5 == 0) {
                // Starts a new row after every fifth tile.
                row = null;
            }
        }
        if (row != null)
            gridview.addView(row, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Stretching makes a short last row fill the full width as well.
        gridview.setStretchAllColumns(true);
    }

    /**
     * Flips the indicated tile and compares it with the last flipped tile
     *
     * @param v    view of the tile
     * @param tile the flipped tile
     */
    protected void play(ViewFlipper v, Tile tile) {
        playing = true;
        // The first pick of a round starts the clock. Its base is the current time, so measured
        // time starts from this tap.
        if (chronometer == null) {
            chronometer = (Chronometer) findViewById(R.id.boardGameTime);
            chronometer.setBase(SystemClock.elapsedRealtime());
            chronometer.start();
            chronometer.setOnChronometerTickListener(tickListener);
        }

        // The tile turns face up before it is classified as first or second pick.
        flipTile(v);

        // First pick: its image animates in GIF slot 1. A FileNotFoundException is only logged,
        // and the pick is still recorded.
        if (flippedTile1 == null && flippedTile2 == null) {
            try {
                gifView1 = (ImageView) v.findViewById(R.id.tileImage);
                InputStream fis = tile.getInputStream(BoardGame.this);
                playGIF1(fis);
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
            flippedTile1 = tile;
            flippedView1 = v;

            // Cleared because a first pick leaves nothing to resolve.
            playing = false;
        } else if (flippedTile1 != null && flippedTile2 == null) {
            try {
                gifView2 = (ImageView) v.findViewById(R.id.tileImage);
                InputStream fis = tile.getInputStream(BoardGame.this);
                playGIF2(fis);
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }
            flippedTile2 = tile;
            flippedView2 = v;

            // One move is counted per pair of picks, whether or not the two tiles match.
            movements++;
            ((TextView) findViewById(R.id.boardGameMoves)).setText("# " + movements);
            // A compareTo result of 0 is a match, which the tile-and-copy pairs satisfy.
            if (flippedTile1.compareTo(flippedTile2) == 0) {
                moveSuccess();
            } else {
                moveFailed();
            }

        }

    }

    /**
     * Handles a move where the two flipped tiles are the same
     */
    public void moveSuccess() {
        // onTick is empty, so only onFinish matters, and it runs one second after start.
        succesTimer = new CountDownTimer(1000, 1500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                playPromoSound(R.raw.couple);
                if (flippedView1 != null) {
                    // The matched cards are hidden instead of removed, so the grid keeps its
                    // layout.
                    flippedView1.setVisibility(View.INVISIBLE);
                }
                if (flippedView2 != null) {
                    flippedView2.setVisibility(View.INVISIBLE);
                }

                // Clears the picks so the next tap starts a new move.
                BoardGame.this.stop(true);
            }
        };
        succesTimer.start();

        // The match counts at once, before the pair is hidden. On the tenth match checkEndGame can
        // therefore run, and even call init, while this timer is still pending.
        winnerMoves++;
        checkEndGame();
    }

    /**
     * Handles a move where the two flipped tiles are not the same
     */
    public void moveFailed() {
        moveTimer = new CountDownTimer(1000, 1500) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // Both cards turn back after one second unless a tap in addTiles has already done
                // it.
                flipTile(flippedView2);
                flipTile(flippedView1);

                BoardGame.this.stop(true);
            }
        };
        moveTimer.start();

    }

    /**
     * Stops the timer and sets the references to the flipped tiles to null
     */
    private void stop(boolean block) {
        // Both timers are cancelled so that a pending onFinish cannot act on picks that are
        // cleared here.
        if (succesTimer != null)
            succesTimer.cancel();
        if (moveTimer != null)
            moveTimer.cancel();
        succesTimer = moveTimer = null;
        flippedTile1 = flippedTile2 = null;
        flippedView2 = flippedView1 = null;
        // block is false only on the fast-tap path in addTiles. Every other caller waits for the
        // GIF threads.
        playing = false;

        stopPlayingGif1(block);
        stopPlayingGif2(block);
    }

    /**
     * Comprobates if it is the last move and finishes the game
     */
    private void checkEndGame() {
        // The round ends on exactly the tenth match.
        if (winnerMoves == NUMBER_OF_CORRECT_MOVES_TO_WIN) {

            // Time since the base set in play, in ms. The base is not moved by pauses.
            final long elapsedMillis = SystemClock.elapsedRealtime() - chronometer.getBase();
            chronometer.stop();
            // The display state is cleared now so that the next round starts from zero.
            resume = false;
            elapsedTime = 0L;
            currentTime = "";

            // Example: a round of 83,456 ms is compared, and later saved, as 83 seconds.
            if (this.checkIfItIsRecord(elapsedMillis)) {
                AlertDialog.Builder alert = new AlertDialog.Builder(BoardGame.this);

                alert.setTitle(getString(R.string.boardgame_save_record_title));
                alert.setMessage(getString(R.string.boardgame_save_record_text));

                // Set an EditText view to get user input
                final EditText input = new EditText(BoardGame.this);
                // A name is asked for only when the result reaches the top three.
                input.setInputType(InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

                alert.setView(input);

                alert.setPositiveButton(getString(R.string.boardgame_save_popup_confirm), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Editable recordName = input.getText();
                        // With an empty name only the toast shows. The button still closes the
                        // dialog, as AlertDialog buttons do, and nothing is saved.
                        if (recordName.length() != 0) {
                            BoardGame.this.saveRecord((int) elapsedMillis / 1000, recordName.toString());
                            Toast.makeText(BoardGame.this, getString(R.string.boardgame_save_success), Toast.LENGTH_LONG).show();
                            // A separate player is used for the applause, released when it
                            // completes, so it does not touch mp.
                            final MediaPlayer mediaPlayer = MediaPlayer.create(BoardGame.this, R.raw.applause);
                            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer player) {
                                    player.release();
                                }
                            });
                            mediaPlayer.start();
                            // The ranking is read again after the insert, so it includes the new
                            // record.
                            showScores(getScoresList());
                            dialog.dismiss();
                        } else {
                            Toast.makeText(BoardGame.this, getString(R.string.boardgame_save_editable_null), Toast.LENGTH_LONG).show();

                        }
                    }
                });

                alert.setNegativeButton(getString(R.string.boardgame_save_popup_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Canceled.
                    }
                });

                alert.show();
            } else {
                // A result outside the top three starts a new board at once.
                init();
            }
        }
    }

    /**
     * Comprobates if the current result beats the third best score
     *
     * @param elapsedMillis indicates the time that the game has been running
     * @return true if the result enters the top 3
     */
    private boolean checkIfItIsRecord(long elapsedMillis) {
        ArrayList<Score> scores = getScoresList();
        // With fewer than three stored scores, any finished round counts as a record.
        if (scores.size() < 3)
            return true;
        else
            return (scores.get(2).compareTo(new Score("", movements, (int) (elapsedMillis / 1000))) > 0);

    }

    /**
     * Saves the record to the scoresBD.
     *
     * @param totalTime  indicates the total time that the user played the game
     * @param recordName indicates the name of the user introduced by textinput
     */
    private void saveRecord(int totalTime, String recordName) {
        // The score is filed under currentSet's name, which getScoresList uses as the key when
        // reading.
        Score score = new Score();
        score.setBundle(currentSet.getName());
        score.setMovements(movements);
        // Seconds are stored as a string.
        score.setTime("" + totalTime);
        score.setPlayerName(recordName);

        ScoresDBOpenHelper scoresDB = new ScoresDBOpenHelper(BoardGame.this);
        scoresDB.insertScore(score);
    }

    /**
     * Gets the records for the current theme
     *
     * @return the final record
     */
    public ArrayList<Score> getScoresList() {

        // Gets scores from the DB
        ScoresDBOpenHelper scoresDB = new ScoresDBOpenHelper(BoardGame.this);
        ArrayList<Score> scoresList;

        // A set without a name reads its scores under the fixed key "Not known".
        String cSet = currentSet.getName();
        if (cSet != null)
            scoresList = scoresDB.getScoreList(cSet);
        else
            scoresList = scoresDB.getScoreList("Not known");

        // Sorts the scores by their natural ordering
        Collections.sort(scoresList);

        // Sorted by Score's natural order, so index 0 is first place, which checkIfItIsRecord and
        // showScores rely on.
        return scoresList;
    }

    /**
     * Loads the score view to show the ranking
     *
     * @param scores list of scores to show
     */
    private void showScores(ArrayList<Score> scores) {
        // Replaces the board with the ranking layout. The tile views are discarded, so leaving
        // this screen always goes through init and a new round.
        setContentView(R.layout.boardgame_scores);
        findViewById(R.id.scoresArea).setBackgroundResource(this.getIntent().getExtras().getInt(TalkmemoryCore.DEFAULT_BACKGROUND));

        Animation anim = AnimationUtils.loadAnimation(BoardGame.this, R.anim.records_rotate_translate);
        anim.reset();

        // Sizes follow the screen. Example: at 1200 by 800 the padding is 60, first place is 400
        // by 400 with 60 side margins and 200 top margin, and second place is 300 by 266 with 266
        // top margin.
        int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

        LinearLayout scoreView;

        findViewById(R.id.scoresArea).setPadding((screenWidth/20), 0, 0, 0);
        scoreView = (LinearLayout) findViewById(R.id.score1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(screenWidth / 3, screenHeight / 2);
        lp.leftMargin = lp.rightMargin =   (screenWidth/20);
        lp.topMargin = screenHeight / 4;
        scoreView.setLayoutParams(lp);
        // Positions without a stored score show a placeholder.
        if (scores.size() > 0) {
            ((TextView) scoreView.findViewById(R.id.playerName1)).setText("1. " + scores.get(0).getPlayerName());
            ((TextView) scoreView.findViewById(R.id.movements1)).setText("# " + scores.get(0).getMovements());
            ((TextView) scoreView.findViewById(R.id.time1)).setText(scores.get(0).getTime() + " secs");
        } else {
            ((TextView) scoreView.findViewById(R.id.playerName1)).setText("");
            ((TextView) scoreView.findViewById(R.id.movements1)).setText("Geen resultaten");
            ((TextView) scoreView.findViewById(R.id.time1)).setText("");
        }
        // The same Animation instance drives all three cards.
        scoreView.clearAnimation();
        scoreView.startAnimation(anim);

        scoreView = (LinearLayout) findViewById(R.id.score2);
        lp = new LinearLayout.LayoutParams(screenWidth / 4, screenHeight / 3);
        lp.topMargin = screenHeight / 3;
        scoreView.setLayoutParams(lp);
        if (scores.size() > 1) {
            ((TextView) scoreView.findViewById(R.id.playerName2)).setText("2. " + scores.get(1).getPlayerName());
            ((TextView) scoreView.findViewById(R.id.movements2)).setText("# " + scores.get(1).getMovements());
            ((TextView) scoreView.findViewById(R.id.time2)).setText(scores.get(1).getTime() + " secs");
        } else {
            ((TextView) scoreView.findViewById(R.id.playerName2)).setText("");
            ((TextView) scoreView.findViewById(R.id.movements2)).setText("Geen resultaten");
            ((TextView) scoreView.findViewById(R.id.time2)).setText("");
        }
        scoreView.clearAnimation();
        scoreView.startAnimation(anim);

        scoreView = (LinearLayout) findViewById(R.id.score3);
        // Third place reuses the params built for second place, so both have the same size and top
        // margin.
        scoreView.setLayoutParams(lp);
        if (scores.size() > 2) {
            ((TextView) scoreView.findViewById(R.id.playerName3)).setText("3. " + scores.get(2).getPlayerName());
            ((TextView) scoreView.findViewById(R.id.movements3)).setText("# " + scores.get(2).getMovements());
            ((TextView) scoreView.findViewById(R.id.time3)).setText(scores.get(2).getTime() + " secs");
        } else {
            ((TextView) scoreView.findViewById(R.id.playerName3)).setText("");
            ((TextView) scoreView.findViewById(R.id.movements3)).setText("Geen resultaten");
            ((TextView) scoreView.findViewById(R.id.time3)).setText("");
        }
        scoreView.clearAnimation();
        scoreView.startAnimation(anim);

        ((TextView) findViewById(R.id.boardGameShuffle)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameMoves)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTheme)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTime)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameRanking)).setTypeface(customFace);
        ((TextView) findViewById(R.id.boardGameTheme)).setText(currentSet.getName());

        // On click listener fot the scores area
        findViewById(R.id.scoresArea).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping anywhere on the ranking area deals a new board.
                BoardGame.this.init();
            }
        });

        // Marks the ranking as showing, so that onBackPressed returns to the board.
        inScoresList = true;
    }

    private void flipTile(ViewFlipper v) {
        // A null view is ignored, so timers and stop may call this after the picks are gone.
        if (v != null) {
            v.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.shrink_to_middle));
            v.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.grow_from_middle));
            // Shows the next child with the shrink-then-grow animation pair.
            v.showNext();
        }
    }

    /**
     * Plays a sound file with the indicated path
     *
     * @param soundResource path of the sound file on the external storage
     */
    protected void playSound(String soundResource) {
        // The stored resource path is added directly to the storage directory, so it has to begin
        // with a path separator.
        String recordingFileName = Environment.getExternalStorageDirectory()
                + soundResource;
        try {
            File recordingFile = new File(recordingFileName);
            FileInputStream recordingInputStream = new FileInputStream(
                    recordingFile);

            // The previous player is released before the new one starts, so only one clip plays.
            if (mp != null) {
                mp.release();
                mp = null;

            }
            mp = new MediaPlayer();
            mp.setDataSource(recordingInputStream.getFD());
            recordingInputStream.close();
            mp.prepare();
            mp.start();

        } catch (Exception e) {
            // Any failure, such as an absent file, is only logged, and no sound plays.
            Log.e(TAG, e.getMessage());
        }

    }

    /**
     * Plays a promo set sound with the indicated resource id
     *
     * @param soundResource raw resource id of the sound
     */
    protected void playPromoSound(int soundResource) {
        // Same release-and-replace pattern as playSound, but for a raw resource.
        if (mp != null) {
            mp.release();
            mp = null;

        }
        mp = MediaPlayer.create(BoardGame.this, soundResource);
        mp.start();

    }

    /**
     * Launches a popup to see the information of the tile in a bigger scale
     *
     * @param mainLanguage   text in the main language
     * @param secondLanguage text in the second language
     * @param image          image shown in the tile
     * @param tile           the tile to show
     */
    protected void launchTilePopup(String mainLanguage, String secondLanguage, ImageView image, final Tile tile) {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A tap outside closes the popup, which runs the dismiss listener below.
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(R.layout.boardgame_tile_popup);

        dialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ((ImageView) dialog.findViewById(R.id.tileImagePopup)).setImageDrawable(pictureEnabled ? image.getDrawable() : null);
        ((TextView) dialog.findViewById(R.id.tileMainLanguagePopup)).setText(textEnabled ? mainLanguage : "");
        ((TextView) dialog.findViewById(R.id.tileSecondLanguagePopup)).setText(textEnabled ? secondLanguage : "");


        // Promo tiles do not take the GIF path, so animation slot 2 is used only for tiles loaded
        // from files. This is the same slot the second pick of a move uses, so that pick's
        // animation is stopped first.
        if (!tile.isPromo()) {
            stopPlayingGif2(true);
            gifView2 = (ImageView) dialog.findViewById(R.id.tileImagePopup);
            if (this.pictureEnabled) {
                try {
                    // File tiles load their image from external storage, the same way their sounds
                    // are loaded.
                    FileInputStream fis = new FileInputStream(Environment.getExternalStorageDirectory() + tile.getImageResource());
                    playGIF2(fis);
                } catch (FileNotFoundException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                // With pictures off, the popup image stays empty.
                gifView2.setImageDrawable(null);
            }
        }

        dialog.findViewById(R.id.tileImagePopup).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the image plays the tile's sound if sound is on. File sounds are skipped
                // while a move is being resolved.
                if (soundEnabled) {
                    if (tile.isPromo())
                        playPromoSound(tile.getSoundResourceId());
                    else if (!playing)
                        playSound(tile.getSoundResource());
                }
            }
        });
        // Closing the popup ends the slot-2 animation and waits for its thread.
        dialog.setOnDismissListener(new Dialog.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                BoardGame.this.stopPlayingGif2(true);
            }
        });
        dialog.show();
    }

    /**
     * Loads the information from the indicated xml file
     *
     * @param setIdentifier indicates the identifier of the xml file that will contain the theme file
     */
    private void loadXMLSetFile(String setIdentifier) {
        // Example: bundle "b" and set "s1" give <storage>/<PATH_TO_BUNDLES>/b/sets/s1/s1.xml,
        // because bundleSelected already ends in "/sets".
        String pathToXML = Environment.getExternalStorageDirectory() + "/"
                + TalkmemoryCore.PATH_TO_BUNDLES + "/" + bundleSelected
                + "/" + setIdentifier
                + "/" + setIdentifier + ".xml";
        // A new set replaces currentSet, which is why launchMixedGame has to copy tiles out before
        // it loads the next set.
        currentSet = new TilesSet();
        currentSet.setTileSetIdentifier(setIdentifier);
        currentSet.loadTiles(bundleSelected, pathToXML);
        currentSet.shuffle();

    }

    /**
     * Loads the information from all the the promo xml files
     */
    private void loadPromoSetFile() {
        currentSet = new TilesSet();
        currentSet.setTileSetIdentifier("free"); //free set
        // "free" is also the key under which promo scores are stored.
        currentSet.setName("free");
        currentSet.loadPromoTiles();
        currentSet.shuffle();

    }

    @Override
    protected void onPause() {
        // onResume always runs before this, so the listener exists here.
        shakeListener.pause();
        // Stops the display and marks resume, so the ticks after the next resume count from the
        // frozen value.
        if (chronometer != null) {
            chronometer.stop();
            chronometer.setText(currentTime);
            resume = true;
        }
        super.onPause();
    }

    @Override
    protected void onStop() {
        // onResume creates a new listener, so dropping this one is enough.
        this.shakeListener = null;
        super.onStop();
    }

    /**
     * Two animation slots: slot 1 serves the first pick, and slot 2 serves the second pick and the
     * popup. The frame fields are written by the background threads and read on the main thread by
     * mUpdateResults.
     */
    private GIFDecoder gDecoder1 = new GIFDecoder();
    private GIFDecoder gDecoder2 = new GIFDecoder();
    private ImageView gifView1 = null;
    private ImageView gifView2 = null;
    private Bitmap gifFrame1 = null;
    private Bitmap gifFrame2 = null;
    /**
     * Cleared by stopPlayingGif1 or stopPlayingGif2, which the threads check before each frame and
     * after each pass.
     */
    private boolean isPlayingGif1 = false;
    private boolean isPlayingGif2 = false;
    private Thread gifPlayingThread1;
    private Thread gifPlayingThread2;

    /**
     * Starts to play a gif in other thread using the informarion from the indicated stream
     *
     * @param stream stream with the gif data
     */
    private void playGIF1(final InputStream stream) {
        // The whole stream is decoded on the calling thread before the thread starts, and the
        // first bitmap is shown at once.
        gDecoder1.read(stream);
        gifView1.setImageBitmap(gDecoder1.getBitmap());
        isPlayingGif1 = true;
        gifPlayingThread1 = new Thread(new Runnable() {
            public void run() {
                // Each frame is published and then held for its delay. The sequence repeats only
                // when the loop count is 0, and otherwise plays once. Example: three frames of 100
                // ms make one pass of about 300 ms.
                int n = gDecoder1.getFrameCount();
                int ntimes = gDecoder1.getLoopCount();

                do {
                    for (int i = 0; i < n && isPlayingGif1; i++) {
                        gifFrame1 = gDecoder1.getFrame(i);
                        int t = gDecoder1.getDelay(i);

                        // Posting to the Handler makes the view update run on the main thread.
                        mHandler.post(mUpdateResults);

                        // A negative delay is not slept, so the next frame follows at once.
                        if (t >= 0) {
                            try {
                                Thread.sleep(t);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                    }
                }
                while (isPlayingGif1 && ntimes == 0);
            }
        });
        gifPlayingThread1.start();

    }

    /**
     * Starts to play a gif in other thread using the informarion from the indicated stream
     *
     * @param stream stream with the gif data
     */
    private void playGIF2(final InputStream stream) {
        // Same as playGIF1 for slot 2. Callers set gifView2 first, either the second pick's image
        // or the popup image.
        gDecoder2.read(stream);
        gifView2.setImageBitmap(gDecoder2.getBitmap());
        isPlayingGif2 = true;
        gifPlayingThread2 = new Thread(new Runnable() {
            public void run() {
                int n = gDecoder2.getFrameCount();
                int ntimes = gDecoder2.getLoopCount();

                do {
                    // The flag is checked before each frame, so a stop takes effect within one
                    // frame delay.
                    for (int i = 0; i < n && isPlayingGif2; i++) {
                        gifFrame2 = gDecoder2.getFrame(i);
                        int t = gDecoder2.getDelay(i);

                        mHandler.post(mUpdateResults);

                        if (t >= 0) {
                            try {
                                Thread.sleep(t);
                            } catch (InterruptedException ex) {
                                Log.e(TAG, ex.getMessage());
                            }
                        }
                    }
                }
                while (isPlayingGif2 && ntimes == 0);
            }
        });
        gifPlayingThread2.start();

    }

    /**
     * Stops the current gif animation
     *
     * @param block indicates if it is necessary to wait for the playing thread to finish
     */
    private void stopPlayingGif1(boolean block) {
        // Clearing the flag makes the thread end at its next check. With block, the caller waits
        // out the thread's current sleep, and only then is the view nulled. Frames already posted
        // then find a null view and draw nothing.
        isPlayingGif1 = false;
        if (gifPlayingThread1 != null && block) {
            try {
                gifPlayingThread1.join();
                gifView1 = null;
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

        }

    }

    /**
     * Stops the current gif animation
     *
     * @param block indicates if it is necessary to wait for the playing thread to finish
     */
    private void stopPlayingGif2(boolean block) {
        // Same as stopPlayingGif1 for slot 2, used by stop, the popup and its dismissal.
        isPlayingGif2 = false;
        if (gifPlayingThread2 != null && block) {
            try {
                gifPlayingThread2.join();
                gifView2 = null;
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }

        }

    }

    /**
     * Created while the activity is being built, so posted work runs on the main thread.
     */
    final Handler mHandler = new Handler();

    // Create runnable for posting
    final Runnable mUpdateResults = new Runnable() {
        // Every post updates both slots, so a frame from either thread also redraws the other
        // slot's last frame.
        public void run() {
            if (gifView1 != null && gifFrame1 != null)
                gifView1.setImageBitmap(gifFrame1);

            if (gifView2 != null && gifFrame2 != null)
                gifView2.setImageBitmap(gifFrame2);
        }
    };

    /**
     * Same release-and-replace pattern as playPromoSound, with the shuffle clip.
     */
    public void playShuffleSound() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(BoardGame.this, R.raw.shuffle);
        mp.start();
    }

    /**
     * Same pattern, with the ranking clip.
     */
    public void playRankingSound() {
        if (mp != null) {
            mp.release();
            mp = null;
        }
        mp = MediaPlayer.create(BoardGame.this, R.raw.ranking);
        mp.start();
    }

    @Override
    @SuppressLint("NewApi")
    public void onBackPressed() {
        // From the ranking screen, back deals a new board. From the board, back leaves the
        // activity.
        if (inScoresList) {
            inScoresList = false;
            init();
        } else {
            super.onBackPressed();
        }
    }
}
