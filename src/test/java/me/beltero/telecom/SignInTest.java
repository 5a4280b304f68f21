/*
 * These tests follow the launcher path from a signed-out state, since each test first calls
 * TelecomApp.signOut. The signIn helper launches the app and lands on LoginActivity. It types into
 * the form's first child and clicks its second, relying on the order in which LoginActivity adds
 * its views.
 */
package me.beltero.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Before
    public void signedOut() {
        TelecomApp.signOut();
    }

    private static ViewGroup form(Activity login) {
        // The first child of the content view is the LinearLayout that LoginActivity passes to
        // setContentView.
        return (ViewGroup) ((ViewGroup) login.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static Activity signIn(String token) {
        Activity login = Start.launch();
        ((EditText) form(login).getChildAt(0)).setText(token);
        form(login).getChildAt(1).performClick();
        return login;
    }

    @Test
    public void startSignedOutOpensSignIn() {
        Activity main = Start.open(Start.launcher()).get();
        assertTrue(main instanceof MainActivity);
        // A signed-out MainActivity is still created, but it finishes at once and queues
        // LoginActivity.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tokenOpensAgentPortal() {
        // The surrounding spaces are trimmed off, so the portal URL carries just "tok42" in its _t
        // parameter.
        Activity login = signIn(" tok42 ");
        assertTrue(login.isFinishing());
        assertEquals("agent", TelecomApp.currentRole);
        Activity main = Start.open(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(main.isFinishing());
        assertEquals("https://box-portal.example/agent/box_cp.php?_t=tok42",
            shadowOf(((MainActivity) main).getBridge().getWebView()).getLastLoadedUrl());
    }

    @Test
    public void emptyTokenKeepsSignIn() {
        // Whitespace-only input counts as empty. The field shows an error, the form stays open, no
        // session is set and nothing is started.
        Activity login = signIn("  ");
        assertNotNull(((EditText) form(login).getChildAt(0)).getError());
        assertFalse(login.isFinishing());
        assertFalse(TelecomApp.isLoggedIn());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void signOutAsksForSignInAgain() {
        signIn("tok42");
        // The same launcher intent reaches MainActivity or LoginActivity depending only on the
        // TelecomApp session state.
        assertTrue(Start.launch() instanceof MainActivity);
        TelecomApp.signOut();
        assertTrue(Start.launch() instanceof LoginActivity);
    }
}
