/*
 * Builds a one-field sign-in form in code. On a non-blank token it calls TelecomApp.signIn with
 * the agent role, then opens MainActivity with the trimmed token in the "telecom.token" extra and
 * closes itself.
 */
package me.beltero.telecom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

public class LoginActivity extends AppCompatActivity {

    private EditText tokenField;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views are added in this order, field then button, and SignInTest finds them by that
        // child index, so reordering the addView calls breaks those tests.
        tokenField = new EditText(this);
        tokenField.setHint("Access token");
        tokenField.setSingleLine(true);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                signIn();
            }
        });
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(tokenField);
        form.addView(signIn);
        setContentView(form);
    }

    private void signIn() {
        // Trimming turns " tok42 " into "tok42", and turns a whitespace-only entry into an empty
        // string.
        String token = tokenField.getText().toString().trim();
        if (token.isEmpty()) {
            // On empty input the form stays open, no role is recorded and no activity is started.
            tokenField.setError("Enter your access token");
            return;
        }
        // The portal is the agent's: /agent/box_cp.php.
        TelecomApp.signIn("agent");
        startActivity(new Intent(this, MainActivity.class).putExtra("telecom.token", token));
        // Finishing the activity takes the form off the back stack, so pressing back in
        // MainActivity does not return to it.
        finish();
    }
}
