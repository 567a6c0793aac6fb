/*
 * Sorts four scores and checks the order compareTo gives. Moves decide first and seconds only
 * break ties, so b (10, 9) and a (10, 100) come before d (12, 8) and c (12, 30).
 */
package com.telnono.talkcards.core.actors;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class ScoreTest {

    @Test
    public void fewerMovesComeFirstThenFewerSeconds() {
        List<Score> scores = new ArrayList<Score>(Arrays.asList(new Score("c", 12, 30), new Score("a", 10, 100),
                new Score("b", 10, 9), new Score("d", 12, 8)));
        Collections.sort(scores);

        List<String> names = new ArrayList<String>();
        for (Score score : scores) {
            names.add(score.getPlayerName());
        }
        assertEquals(Arrays.asList("b", "a", "d", "c"), names);
        // Equal moves and seconds compare as 0 whatever the names.
        assertEquals(0, new Score("x", 10, 45).compareTo(new Score("y", 10, 45)));
    }
}
