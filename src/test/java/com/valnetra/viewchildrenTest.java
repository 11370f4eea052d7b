/*
 * Checks that the children screen lists a logged-in parent's two children, with each row's name,
 * IC, class and campus joined by | and compared with the expected text.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class viewchildrenTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    @Test
    public void listsTheParentsChildrenLoadedWithTheFeed() throws Exception {
        // The screen is started with no extras, so it depends on what this login leaves behind.
        MainActivityTest.open("parent", "parent123");

        viewchildren screen = Robolectric.setupActivity(viewchildren.class);
        ListView list = (ListView) screen.findViewById(R.id.ChildrenListView);
        assertEquals(2, list.getAdapter().getCount());
        String[] expected = {"Peter Parent|IC : IC-1001|Class : Grade 1A|Campus : North Campus",
                "Polly Parent|IC : IC-1002|Class : Grade 1B|Campus : South Campus"};
        for (int i = 0; i < 2; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i], text(row, R.id.txtChildName) + "|" + text(row, R.id.txtChildIC) + "|" + text(row, R.id.txtChildClass) + "|" + text(row, R.id.txtChildCampus));
        }
    }

    /**
     * Throws a ClassCastException if the view with this id is not a TextView, or a
     * NullPointerException if the row lacks it.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
