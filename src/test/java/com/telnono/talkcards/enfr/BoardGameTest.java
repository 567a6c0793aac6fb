/*
 * Drives the BoardGame activity under Robolectric. The board opens either from the free promo set
 * or from a bought bundle, and the tests check its layout, flip-and-match play, scoring and
 * ranking, shuffle and shake, expert mode and the option toggles. Each board is reached through
 * the app's own screens: start the main activity, click through options and sets, then open the
 * board with the intent that screen started. Time moves only when a test idles the main looper, so
 * the one-second pauses after each move happen when the test advances the clock.
 */
package com.telnono.talkcards.enfr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.telnono.talkcards.core.BoardGame;
import com.telnono.talkcards.core.actors.Score;
import com.telnono.talkcards.core.util.ScoresDBOpenHelper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowToast;

public class BoardGameTest extends TalkmemoryTestCase {

    /**
     * The ten words of the free set; each is on two tiles, and the promo tests find tiles by these
     * texts.
     */
    private static final List<String> PROMO_WORDS = Arrays.asList("yes", "no / not", "to the left", "to the right",
            "good", "bad", "I am...", "You are...", "to talk", "I like...");

    /**
     * Kept so that addAccelerometer can pause and resume the same activity.
     */
    private ActivityController<BoardGame> controller;

    private BoardGame open(Intent intent) {
        // setup takes the activity through creation to resumed before the test reads the board.
        controller = Robolectric.buildActivity(BoardGame.class, intent).setup();
        idle();
        return controller.get();
    }

    /** FREE, then its play button, after the given option toggles are switched off. */
    private BoardGame promoBoard(int... togglesOff) {
        Talkmemory app = start();
        // Options first, so the toggles clicked below take effect before a set is chosen.
        app.findViewById(R.id.mainButtonOptions).performClick();
        for (int toggle : togglesOff) {
            app.findViewById(toggle).performClick();
        }
        app.findViewById(R.id.mainButtonSets).performClick();
        // FREE needs no purchase, unlike the bundle in bundleBoard.
        bundleItem(app, "FREE").performClick();
        app.findViewById(R.id.setPromo).performClick();
        // The board opens with the very intent the sets screen started.
        return open(nextStarted(app));
    }

    private BoardGame bundleBoard(int set) throws InterruptedException {
        Talkmemory app = start();
        // The bundle must be bought before its item is clicked; the given set button then picks
        // which of its sets the board shows.
        buy("01");
        bundleItem(app, "Basics 01").performClick();
        app.findViewById(set).performClick();
        return open(nextStarted(app));
    }

    /**
     * Walks the grid row by row, so list indexes follow the screen from the top left.
     */
    private static List<ViewFlipper> tiles(BoardGame board) {
        TableLayout grid = board.findViewById(R.id.gridview);
        List<ViewFlipper> tiles = new ArrayList<ViewFlipper>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            TableRow row = (TableRow) grid.getChildAt(i);
            for (int j = 0; j < row.getChildCount(); j++) {
                tiles.add((ViewFlipper) row.getChildAt(j));
            }
        }
        return tiles;
    }

    /** The tiles by word, in the order the words first appear on the board. */
    private static Map<String, List<ViewFlipper>> pairs(BoardGame board) {
        Map<String, List<ViewFlipper>> pairs = new LinkedHashMap<String, List<ViewFlipper>>();
        for (ViewFlipper tile : tiles(board)) {
            // Keying by main-language text groups the two tiles of each word, and LinkedHashMap
            // keeps board order, so get(0) is the tile nearer the top left.
            pairs.computeIfAbsent(text(tile, R.id.tileMainLanguage), word -> new ArrayList<ViewFlipper>()).add(tile);
        }
        return pairs;
    }

    private static List<String> sortedWords(BoardGame board) {
        List<String> words = new ArrayList<String>();
        for (ViewFlipper tile : tiles(board)) {
            words.add(text(tile, R.id.tileMainLanguage));
        }
        // Sorted so that a set's words can be compared whatever the shuffle.
        Collections.sort(words);
        return words;
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock and runs what was posted for that time, such as the
        // turn-back after a move.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Finds every pair, a second apart. */
    private static void win(BoardGame board) {
        for (List<ViewFlipper> pair : pairs(board).values()) {
            pair.get(0).performClick();
            pair.get(1).performClick();
            // The second after each pair lets the board finish the move; without it the next taps
            // would come while two tiles are up and be ignored.
            idleFor(1000);
        }
    }

    private static void saveScore(BoardGame board, String set, String name, int movements, int seconds) {
        Score score = new Score(name, movements, seconds);
        score.setBundle(set);
        // Writes straight to the database, so a test can fill the ranking before the game ends.
        new ScoresDBOpenHelper(board).insertScore(score);
    }

    private static void assertNewBoard(BoardGame board, List<ViewFlipper> before) {
        List<ViewFlipper> after = tiles(board);
        assertEquals(20, after.size());
        // A new board builds new tile views, so the old first tile must be gone from the 20.
        assertFalse(after.contains(before.get(0)));
    }

    @Test
    public void thePromoGameHasTheTenPromoWordsTwiceInRowsOfFive() {
        BoardGame board = promoBoard();

        TableLayout grid = board.findViewById(R.id.gridview);
        // Ten pairs make 20 tiles, laid out as 4 rows of 5.
        assertEquals(4, grid.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(5, ((TableRow) grid.getChildAt(i)).getChildCount());
        }
        Map<String, List<ViewFlipper>> pairs = pairs(board);
        assertEquals(PROMO_WORDS.size(), pairs.size());
        assertTrue(pairs.keySet().containsAll(PROMO_WORDS));
        for (List<ViewFlipper> pair : pairs.values()) {
            assertEquals(2, pair.size());
        }
        assertEquals("oui", text(pairs.get("yes").get(0), R.id.tileSecondLanguage));
        ImageView picture = pairs.get("yes").get(0).findViewById(R.id.tileImage);
        // Before any flip, the yes tile's picture comes from promo01.
        assertEquals(R.drawable.promo01, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals("free", text(board.getWindow().getDecorView(), R.id.boardGameTheme));
    }

    @Test
    public void aSetGameIsReadFromTheUnzippedBundle() throws Exception {
        BoardGame board = bundleBoard(R.id.set02);

        assertEquals("Colours", text(board.getWindow().getDecorView(), R.id.boardGameTheme));
        List<String> expected = new ArrayList<String>();
        for (String word : Arrays.asList("red", "blue", "green", "yellow", "black", "white", "orange", "pink", "grey",
                "brown")) {
            expected.add(word);
            expected.add(word);
        }
        Collections.sort(expected);
        assertEquals(expected, sortedWords(board));
        assertEquals(4, ((TableLayout) board.findViewById(R.id.gridview)).getChildCount());
        ViewFlipper red = pairs(board).get("red").get(0);
        assertEquals("rouge", text(red, R.id.tileSecondLanguage));
        assertNotNull(((ImageView) red.findViewById(R.id.tileImage)).getDrawable());
        // sounds grows by one for each sound played, so a single flip must add exactly one.
        int played = sounds.size();
        red.performClick();
        // Child 1 of the flipper is the face-up side.
        assertEquals(1, red.getDisplayedChild());
        assertEquals(played + 1, sounds.size());
    }

    @Test
    public void aMixedGameTakesThreeFourAndThreeWordsOfTheBundlesSets() throws Exception {
        BoardGame board = bundleBoard(R.id.setMixed);

        assertEquals("Mixed", text(board.getWindow().getDecorView(), R.id.boardGameTheme));
        Map<String, List<ViewFlipper>> pairs = pairs(board);
        assertEquals(10, pairs.size());
        // Counts how many of the ten words on the board come from each of the bundle's three sets.
        int[] fromSet = new int[3];
        List<List<String>> sets = Arrays.asList(
                Arrays.asList("hello", "goodbye", "please", "thank you", "good evening", "good night", "see you soon",
                        "welcome", "sorry", "excuse me"),
                Arrays.asList("red", "blue", "green", "yellow", "black", "white", "orange", "pink", "grey", "brown"),
                Arrays.asList("one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten"));
        for (Map.Entry<String, List<ViewFlipper>> pair : pairs.entrySet()) {
            assertEquals(2, pair.getValue().size());
            for (int set = 0; set < 3; set++) {
                fromSet[set] += sets.get(set).contains(pair.getKey()) ? 1 : 0;
            }
        }
        // Three words from the first set, four from the second and three from the third.
        assertEquals("[3, 4, 3]", Arrays.toString(fromSet));

        // The ranking of a mixed game keeps "Mixed" as its theme.
        board.findViewById(R.id.rankingLayout).performClick();
        assertEquals("Mixed", text(board.getWindow().getDecorView(), R.id.boardGameTheme));
    }

    @Test
    public void playFlipsTilesCountsMovesAndHidesPairs() {
        BoardGame board = promoBoard();
        View screen = board.getWindow().getDecorView();
        Map<String, List<ViewFlipper>> pairs = pairs(board);
        ViewFlipper yes = pairs.get("yes").get(0);
        ViewFlipper no = pairs.get("no / not").get(0);
        // Five seconds pass before the first tap, so the check on the chronometer's base shows the
        // clock starts at the first move, not when the board opens.
        idleFor(5000);

        int played = sounds.size();
        long firstMove = SystemClock.elapsedRealtime();
        yes.performClick();
        idle();
        assertEquals(1, yes.getDisplayedChild());
        assertEquals(played + 1, sounds.size());
        ImageView picture = yes.findViewById(R.id.tileImage);
        // Once flipped, the picture no longer comes from promo01.
        assertNotEquals(R.drawable.promo01, shadowOf(picture.getDrawable()).getCreatedFromResId());
        assertEquals(firstMove, ((Chronometer) board.findViewById(R.id.boardGameTime)).getBase());

        no.performClick();
        // The move is counted as soon as the second tile of the pair is up.
        assertEquals("# 1", text(screen, R.id.boardGameMoves));
        // A second later a mismatch turns both tiles face down again.
        idleFor(1000);
        assertEquals(0, yes.getDisplayedChild());
        assertEquals(0, no.getDisplayedChild());

        yes.performClick();
        pairs.get("yes").get(1).performClick();
        assertEquals("# 2", text(screen, R.id.boardGameMoves));
        // A match stays visible until the second has passed, then both tiles are hidden.
        assertEquals(View.VISIBLE, yes.getVisibility());
        idleFor(1000);
        assertEquals(View.INVISIBLE, yes.getVisibility());
        assertEquals(View.INVISIBLE, pairs.get("yes").get(1).getVisibility());
    }

    @Test
    public void aTapWhileTwoTilesAreUpIsIgnoredOrTurnsAMismatchBack() {
        BoardGame board = promoBoard();
        View screen = board.getWindow().getDecorView();
        Map<String, List<ViewFlipper>> pairs = pairs(board);
        ViewFlipper good = pairs.get("good").get(0);

        pairs.get("yes").get(0).performClick();
        pairs.get("yes").get(1).performClick();
        // A third tap while a matching pair is up changes nothing and counts no move.
        good.performClick();
        assertEquals(0, good.getDisplayedChild());
        assertEquals("# 1", text(screen, R.id.boardGameMoves));
        idleFor(1000);

        ViewFlipper bad = pairs.get("bad").get(0);
        pairs.get("no / not").get(0).performClick();
        bad.performClick();
        // With a mismatch up, a third tap turns the mismatch back at once and flips the tapped
        // tile as the start of the next move.
        good.performClick();
        assertEquals(0, pairs.get("no / not").get(0).getDisplayedChild());
        assertEquals(0, bad.getDisplayedChild());
        assertEquals(1, good.getDisplayedChild());
        assertEquals("# 2", text(screen, R.id.boardGameMoves));
    }

    @Test
    public void aWinningRecordAsksForANameSavesItAndShowsTheRanking() {
        BoardGame board = promoBoard();
        win(board);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(board.getString(R.string.boardgame_save_record_title), shadowOf(dialog).getTitle().toString());
        ((EditText) shadowOf(dialog).getView()).setText("Ann");
        // OK with a name typed saves the score under the set name "free".
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(board.getString(R.string.boardgame_save_success), ShadowToast.getTextOfLatestToast());
        List<Score> saved = new ScoresDBOpenHelper(board).getScoreList("free");
        assertEquals(1, saved.size());
        assertEquals(10, saved.get(0).getMovements());
        // Ten pairs give 10 moves. The clock starts at the first tap, and nine one-second pauses
        // pass before the last pair, so the result is 9 seconds.
        assertEquals("9", saved.get(0).getTime());
        View ranking = board.getWindow().getDecorView();
        assertEquals("1. Ann", text(ranking, R.id.playerName1));
        assertEquals("9 secs", text(ranking, R.id.time1));
    }

    @Test
    public void anEmptyNameIsRefusedAndNothingIsSaved() {
        BoardGame board = promoBoard();
        win(board);

        // OK pressed with no name typed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(board.getString(R.string.boardgame_save_editable_null), ShadowToast.getTextOfLatestToast());
        assertTrue(new ScoresDBOpenHelper(board).getScoreList("free").isEmpty());
    }

    @Test
    public void aResultThatBeatsTheThirdIsARecordAndOneThatDoesNotStartsANewGame() {
        BoardGame board = promoBoard();
        // Against a (10, 1), b (10, 2) and c (11, 0), a game of 10 moves in 9 seconds beats c, so
        // it is a record and the name dialog opens.
        saveScore(board, "free", "a", 10, 1);
        saveScore(board, "free", "b", 10, 2);
        saveScore(board, "free", "c", 11, 0);
        win(board);
        AlertDialog record = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(record.isShowing());
        record.dismiss();

        board = promoBoard();
        // With d (10, 3) added, the best three are a, b and d, all ahead of 10 moves in 9 seconds,
        // so this game is no record.
        saveScore(board, "free", "d", 10, 3);
        List<ViewFlipper> before = tiles(board);
        win(board);
        // No new dialog appears, since the latest is still the first game's, and the board starts
        // over instead.
        assertSame(record, ShadowAlertDialog.getLatestAlertDialog());
        assertNewBoard(board, before);
    }

    @Test
    public void theRankingShowsTheSetsBestThreeAndATapStartsANewGame() {
        BoardGame board = promoBoard();
        saveScore(board, "free", "slow", 14, 50);
        saveScore(board, "free", "fast", 12, 40);
        // A score for another set, which the free ranking must leave out.
        saveScore(board, "Colours", "other", 10, 5);
        List<ViewFlipper> before = tiles(board);

        board.findViewById(R.id.rankingLayout).performClick();
        View ranking = board.getWindow().getDecorView();
        assertEquals("1. fast", text(ranking, R.id.playerName1));
        assertEquals("# 12", text(ranking, R.id.movements1));
        assertEquals("40 secs", text(ranking, R.id.time1));
        assertEquals("2. slow", text(ranking, R.id.playerName2));
        // With only two scores for the set, the third line shows the no-results text.
        assertEquals("Geen resultaten", text(ranking, R.id.movements3));
        assertEquals("free", text(ranking, R.id.boardGameTheme));

        // A tap on the scores area leaves the ranking for a fresh board.
        board.findViewById(R.id.scoresArea).performClick();
        assertNewBoard(board, before);
    }

    @Test
    public void shuffleAndAShakeWhileShakeIsOnStartANewBoard() {
        BoardGame board = promoBoard();
        pairs(board).get("yes").get(0).performClick();
        pairs(board).get("no / not").get(0).performClick();
        // Shuffle is pressed while a mismatch is up.
        board.findViewById(R.id.shuffleLayout).performClick();
        ViewFlipper first = tiles(board).get(0);
        first.performClick();
        idleFor(1000);
        // The first tile of the new board, flipped and left for a second, stays up, so the old
        // mismatch's pending turn-back doesn't touch the new tiles.
        assertEquals("the last board's mismatch leaves the new board alone", 1, first.getDisplayedChild());

        List<ViewFlipper> before = tiles(board);
        int played = sounds.size();
        board.findViewById(R.id.shuffleLayout).performClick();
        assertNewBoard(board, before);
        // Shuffle plays one sound.
        assertEquals(played + 1, sounds.size());

        before = tiles(board);
        addAccelerometer(board);
        // A 1.5 g jolt doesn't count as a shake, so the board is unchanged; 3 g does.
        shake(board, 1.5f, 0L);
        assertSame(before.get(0), tiles(board).get(0));
        shake(board, 3f, 0L);
        assertNewBoard(board, before);
    }

    @Test
    public void aShakeDoesNothingWhileShakeIsOff() {
        // The shake toggle is switched off in the options before the board opens.
        BoardGame board = promoBoard(R.id.shakeToggleButton);
        List<ViewFlipper> before = tiles(board);
        addAccelerometer(board);
        shake(board, 3f, 0L);
        assertSame(before.get(0), tiles(board).get(0));
    }

    private void addAccelerometer(BoardGame board) {
        SensorManager sensors = (SensorManager) board.getSystemService(android.content.Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // The sensor is added after the board opened, so a pause and resume give the activity a
        // new chance to register for it.
        controller.pause().resume();
    }

    private static void shake(BoardGame board, float gravities, long nanos) {
        SensorManager sensors = (SensorManager) board.getSystemService(android.content.Context.SENSOR_SERVICE);
        Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        SensorEvent event = SensorEventBuilder.newBuilder(accelerometer,
                new float[] { gravities * SensorManager.GRAVITY_EARTH, 0f, 0f }).setTimestamp(nanos).build();
        shadowOf(sensors).sendSensorEventToListeners(event);
    }

    @Test
    public void expertModeHidesTheTextsAndPicturesAndShowsThemAgain() {
        BoardGame board = promoBoard();
        ToggleButton expert = board.findViewById(R.id.boardGameExpertMode);

        // Expert mode hides every tile's texts and picture; a second click shows them again.
        expert.performClick();
        for (ViewFlipper tile : tiles(board)) {
            assertEquals(View.INVISIBLE, tile.findViewById(R.id.tileMainLanguage).getVisibility());
            assertEquals(View.INVISIBLE, tile.findViewById(R.id.tileSecondLanguage).getVisibility());
            assertEquals(View.INVISIBLE, tile.findViewById(R.id.tileImage).getVisibility());
        }
        expert.performClick();
        for (ViewFlipper tile : tiles(board)) {
            assertEquals(View.VISIBLE, tile.findViewById(R.id.tileMainLanguage).getVisibility());
            assertEquals(View.VISIBLE, tile.findViewById(R.id.tileImage).getVisibility());
        }
    }

    @Test
    public void aTapOnTheFirstTileAgainOpensItsPopup() {
        BoardGame board = promoBoard();
        ViewFlipper yes = pairs(board).get("yes").get(0);
        yes.performClick();
        // A second tap on the one tile that is up opens a popup with that tile's texts and
        // picture.
        yes.performClick();

        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        assertEquals("yes", text(popup.getWindow().getDecorView(), R.id.tileMainLanguagePopup));
        assertEquals("oui", text(popup.getWindow().getDecorView(), R.id.tileSecondLanguagePopup));
        ImageView picture = popup.findViewById(R.id.tileImagePopup);
        assertNotNull(picture.getDrawable());
        int played = sounds.size();
        // Tapping the popup's picture plays the word's sound.
        picture.performClick();
        assertEquals(played + 1, sounds.size());
    }

    @Test
    public void pictureTextAndSoundOffShowOnTheBoard() {
        ViewFlipper tile = tiles(promoBoard(R.id.pictureToggleButton, R.id.textToggleButton)).get(0);
        assertEquals(View.GONE, tile.findViewById(R.id.tileImage).getVisibility());
        // With text off, both labels are empty rather than hidden.
        assertEquals("", text(tile, R.id.tileMainLanguage));
        assertEquals("", text(tile, R.id.tileSecondLanguage));

        BoardGame board = promoBoard(R.id.soundToggleButton);
        tile = tiles(board).get(0);
        int played = sounds.size();
        tile.performClick();
        // With sound off a flip plays nothing, yet with expert mode on the next flip plays a
        // sound.
        assertEquals(played, sounds.size());
        ((ToggleButton) board.findViewById(R.id.boardGameExpertMode)).performClick();
        tiles(board).get(1).performClick();
        assertEquals(played + 1, sounds.size());
    }

    @Test
    public void backLeavesTheBoardAndFromTheRankingStartsANewGame() {
        BoardGame board = promoBoard();
        List<ViewFlipper> before = tiles(board);
        board.findViewById(R.id.rankingLayout).performClick();
        // Back while the ranking is shown gives a fresh board and keeps the activity open.
        board.onBackPressed();
        assertNewBoard(board, before);
        assertFalse(board.isFinishing());

        // Back on the board itself finishes the activity.
        board.onBackPressed();
        assertTrue(board.isFinishing());
    }
}
