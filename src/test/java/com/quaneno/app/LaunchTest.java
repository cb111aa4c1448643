/*
 * Checks the launch path from start to finish. With no session, the first screen shows its sign-in
 * fragment. After sign-up and sign-in, a new launch of the same screen shows its other view and
 * moves on to home.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;

import org.junit.Test;

/** The README's start command: the launcher with no session, sign-up and sign-in, then home. */
public class LaunchTest extends AppTest {

    @Test
    public void launchesSignsUpAndInAndReachesHome() {
        FirstScreen first = start(FirstScreen.class);
        assertEquals(View.VISIBLE, first.findViewById(R.id.fragmentContainer).getVisibility());
        assertNotNull(first.findViewById(R.id.signinbtn));

        String username = signUpAndIn();
        assertEquals(username, tempData("username"));

        // A second instance is needed because the first was created before any session existed, so
        // only a fresh launch shows how the stored session changes the first screen.
        FirstScreen again = start(FirstScreen.class);
        assertEquals(View.VISIBLE, again.findViewById(R.id.nonFragmentView).getVisibility());
        assertEquals(HomeScreen.class.getName(), next().getComponent().getClassName());
    }
}
