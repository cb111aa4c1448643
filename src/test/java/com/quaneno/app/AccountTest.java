/*
 * Drives FirstScreen through AppTest helpers against the test backend and checks screen text,
 * toasts, stored preferences and started activities. register is the shared setup: it completes
 * sign-up through the OTP step, so a test starts from an existing account. backend.log records
 * backend activity, and comparing its size before and after a step proves that the step sent
 * nothing, or exactly one message.
 */
package com.quaneno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign in, create account, forgot password; and the field checks of sign-in and sign-up. */
public class AccountTest extends AppTest {

    /** Signs a user up through CreateAccount and its OTP prompt; leaves the SignIn form showing. */
    private static String register(FirstScreen first) {
        String username = fillSignUp(first);
        View otp = dialog();
        type(otp, R.id.otpEditText, lastOtp());
        click(otp, R.id.next);
        return username;
    }

    /**
     * Reads the inline error that a field check set on a TextView; null means the field passed.
     */
    private static CharSequence error(View root, int id) {
        return ((TextView) root.findViewById(id)).getError();
    }

    @Test
    public void signInRefusesAWrongPasswordThenSavesTheMd5Token() {
        FirstScreen first = start(FirstScreen.class);
        String username = register(first);
        View root = first.findViewById(R.id.fragmentContainer);
        type(root, R.id.username, username);
        type(root, R.id.password, "wrong1");
        click(root, R.id.signinbtn);
        assertEquals("Invalid username or password", text(root, R.id.regSuccessMessage));
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        // A refused sign-in must leave no token in tempData and start no activity.
        assertNull(tempData("token"));
        assertNull(next());

        type(root, R.id.password, "secret1");
        click(root, R.id.signinbtn);
        // The token must equal this exact value, so any change to how it is computed breaks the
        // test; success then starts a FirstScreen intent.
        assertEquals("e52d98c459819a11775936d8dfbb7929", tempData("token"));
        assertEquals(FirstScreen.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void createAccountResendsTheOtpAndReturnsToSignInWithTheSuccessText() {
        FirstScreen first = start(FirstScreen.class);
        fillSignUp(first);
        View otp = dialog();
        // The snapshot before resending lets exactly one new entry, starting "OTP ", be attributed
        // to the resend.
        int logged = backend.log.size();
        click(otp, R.id.resendOTP);
        assertEquals(logged + 1, backend.log.size());
        assertTrue(backend.log.get(logged).startsWith("OTP "));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("OTP resent to "));

        type(otp, R.id.otpEditText, lastOtp());
        click(otp, R.id.next);
        View root = first.findViewById(R.id.fragmentContainer);
        assertEquals(View.VISIBLE, root.findViewById(R.id.regSuccessMessage).getVisibility());
        assertEquals("Account created. Sign in to continue.", text(root, R.id.regSuccessMessage));
        assertTrue(root.findViewById(R.id.signinbtn).isShown());
        // recreate checks that the sign-in form, not sign-up, is still shown after the activity is
        // re-created.
        assertTrue(recreate().findViewById(R.id.signinbtn).isShown());
    }

    @Test
    public void forgotPasswordChecksTheEmailThenShowsTheResultOrTheError() {
        FirstScreen first = start(FirstScreen.class);
        String username = register(first);
        View root = first.findViewById(R.id.fragmentContainer);

        click(root, R.id.resetnow);
        View prompt = dialog();
        type(prompt, R.id.emailAddress, "not-an-email");
        click(prompt, R.id.reset);
        // An invalid address is reported inside the same prompt, and no new dialog is read.
        assertEquals("Enter Valid Email Address", text(prompt, R.id.passwordResetResponse));

        type(prompt, R.id.emailAddress, username + "@mail.example");
        click(prompt, R.id.reset);
        View result = dialog();
        // A registered address replaces the prompt with a separate result dialog.
        assertNotEquals(prompt, result);
        assertEquals("A password reset link has been sent to " + username + "@mail.example.",
                text(result, R.id.passwordResetResponse));

        click(root, R.id.resetnow);
        prompt = dialog();
        type(prompt, R.id.emailAddress, "nobody@mail.example");
        click(prompt, R.id.reset);
        // An unknown address is reported by toast.
        assertEquals("No account is registered with this e-mail.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInAndSignUpCheckTheirFieldsBeforePosting() {
        FirstScreen first = start(FirstScreen.class);
        View root = first.findViewById(R.id.fragmentContainer);
        click(root, R.id.signinbtn);
        // Each press surfaces the next failing check in turn: the empty username, then the
        // underscore in "ravi_07", then the empty password.
        assertEquals("Enter Username", error(root, R.id.username));
        type(root, R.id.username, "ravi_07");
        click(root, R.id.signinbtn);
        assertEquals("No special characters allowed", error(root, R.id.username));
        type(root, R.id.username, "ravi07");
        click(root, R.id.signinbtn);
        assertEquals("Enter Password", error(root, R.id.password));
        assertNull(ShadowToast.getTextOfLatestToast());

        int logged = backend.log.size();
        click(root, R.id.registerFromLogin);
        type(root, R.id.firstname, "Asha");
        type(root, R.id.lastname, "Rao");
        type(root, R.id.email, "asha@");
        click(root, R.id.registerBtn);
        assertEquals("Enter Valid Email Address", error(root, R.id.email));
        // The nanoTime suffix varies the username, and with it the email, from run to run.
        String username = "asharao" + System.nanoTime() % 100000;
        type(root, R.id.email, username + "@mail.example");
        type(root, R.id.username, username);
        type(root, R.id.password, "secret1");
        type(root, R.id.mobileNumber, "98765");
        click(root, R.id.registerBtn);
        assertEquals("Mobile Number should be of 10 Digits", error(root, R.id.mobileNumber));
        // The unchanged log size proves that the invalid email and the short number stopped
        // sign-up before any request.
        assertEquals(logged, backend.log.size());

        // nanoTime % 999999999 lies within ±999999998, so the number stays between 7000000002 and
        // 8999999998, always ten digits.
        type(root, R.id.mobileNumber, String.valueOf(8000000000L + System.nanoTime() % 999999999L));
        click(root, R.id.registerBtn);
        View otp = dialog();
        click(otp, R.id.next);
        assertEquals("Enter Valid OTP", text(otp, R.id.textError));
        assertEquals(View.VISIBLE, otp.findViewById(R.id.textError).getVisibility());
    }
}
