/*
 * Checks how NumberAdapter turns one ResultEntry into a row. bind builds a one-item adapter,
 * creates a holder and binds position 0, and the tests read the holder's views. entry fills only
 * the fields a case varies, and lastBall tells which drawable resource the sixth top ball got.
 */
package com.melvinix.loteria;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import common.ResultEntry;

/** NumberAdapter's rules for balls, multiplier, date, red last ball and Pega rows. */
@RunWith(RobolectricTestRunner.class)
public class NumberAdapterTest {

    private static NumberAdapter.NumberViewHolder bind(ResultEntry entry, View.OnClickListener listener) {
        ArrayList<ResultEntry> items = new ArrayList<>();
        items.add(entry);
        // The row is inflated under R.style.AppTheme through a ContextThemeWrapper, so theme
        // attributes in its layout resolve; the FrameLayout only serves as the parent for
        // inflation.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        NumberAdapter adapter = new NumberAdapter(context, items, listener);
        NumberAdapter.NumberViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(holder, 0);
        return holder;
    }

    private static ResultEntry entry(int type, String date, String numbers, String numbers2) {
        ResultEntry entry = new ResultEntry();
        entry.setType(type);
        entry.setDate(date);
        entry.setNumbers(numbers);
        entry.setNumbers2(numbers2);
        // Every entry gets multiplier 3, which is why the type 3 row expects the text x3.
        entry.setMultiplier(3);
        return entry;
    }

    private static int lastBall(NumberAdapter.NumberViewHolder holder) {
        // Compares resource ids rather than drawables: Robolectric's shadow remembers the id the
        // background was loaded from.
        return shadowOf(holder.topBall6.getBackground()).getCreatedFromResId();
    }

    @Test
    public void sixBallGames() {
        // Numbers are dash-separated pairs, and the expected ball texts drop the leading zero, so
        // 01 shows as 1 and the sixth, 09, as 9; the ISO date is expected as day, short Spanish
        // month and year.
        NumberAdapter.NumberViewHolder powerball = bind(entry(3, "2015-01-03", "01-02-03-04-05-09", null), v -> { });
        assertEquals("Powerball", powerball.title.getText().toString());
        assertEquals("3 ene 2015", powerball.date.getText().toString());
        assertEquals("1", powerball.topBall1.getText().toString());
        assertEquals("9", powerball.topBall6.getText().toString());
        assertEquals("x3", powerball.multiplier.getText().toString());
        assertEquals(R.drawable.circle_red_bg, lastBall(powerball));

        // The type 1 row keeps the multiplier visible but its last ball plain, and with winner
        // never set it expects the no-winner text.
        NumberAdapter.NumberViewHolder lotoBefore = bind(entry(1, "2016-05-24", "01-02-03-04-05-09", null), v -> { });
        assertEquals(R.drawable.circle_bg, lastBall(lotoBefore));
        assertEquals(View.VISIBLE, lotoBefore.multiplier.getVisibility());
        assertEquals("No hubo ganador", lotoBefore.winner.getText().toString());

        ResultEntry revanchaEntry = entry(2, "2016-05-25", "01-02-03-04-05-09", null);
        // setWinner(1) is what switches the winner text; the type 2 row also hides the multiplier
        // and shows a red last ball.
        revanchaEntry.setWinner(1);
        NumberAdapter.NumberViewHolder revancha = bind(revanchaEntry, v -> { });
        assertEquals("25 may 2016", revancha.date.getText().toString());
        assertEquals(R.drawable.circle_red_bg, lastBall(revancha));
        assertEquals(View.GONE, revancha.multiplier.getVisibility());
        assertEquals("¡Hubo ganador!", revancha.winner.getText().toString());
    }

    @Test
    public void pegaRows() {
        // For types 5 and 6 each digit is one ball: 482 fills three top balls (the third is 2) and
        // hides the fourth. The empty numbers2 hides the bottom row and night icon, and a null
        // listener is accepted.
        NumberAdapter.NumberViewHolder dayOnly = bind(entry(5, "2020-02-01", "482", ""), null);
        assertEquals("", dayOnly.title.getText().toString());
        assertEquals("2", dayOnly.topBall3.getText().toString());
        assertEquals(View.GONE, dayOnly.topBall4.getVisibility());
        assertEquals(View.VISIBLE, dayOnly.dayIcon.getVisibility());
        assertEquals(View.GONE, dayOnly.nightIcon.getVisibility());
        assertEquals(View.GONE, dayOnly.bottomBall1.getVisibility());
        assertEquals(View.GONE, dayOnly.winner.getVisibility());

        // 0482 keeps its zero as the first ball, and the non-empty 5160 shows the night icon and
        // fills the bottom row, whose fourth ball is 0.
        NumberAdapter.NumberViewHolder dayAndNight = bind(entry(6, "2020-02-01", "0482", "5160"), v -> { });
        assertEquals("Pega 4", dayAndNight.title.getText().toString());
        assertEquals("0", dayAndNight.topBall1.getText().toString());
        assertEquals("2", dayAndNight.topBall4.getText().toString());
        assertEquals(View.VISIBLE, dayAndNight.nightIcon.getVisibility());
        assertEquals("0", dayAndNight.bottomBall4.getText().toString());
        assertEquals(View.GONE, dayAndNight.multiplier.getVisibility());
    }
}
