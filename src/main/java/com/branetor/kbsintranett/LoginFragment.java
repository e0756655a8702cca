/*
 * Signs in in two steps: Google sign-in runs through an activity-result launcher, then the
 * intranet login receives the account's ID token, email, name and photo URL. onCreate builds the
 * client and registers the launcher. onCreateView wires the button to launch it. The result flows
 * into handleSignInResult, whose AuthRepository callback either navigates home or shows the error.
 * Both callback branches check isAdded, because the answer can arrive after the fragment has left
 * its activity.
 */
package com.branetor.kbsintranett;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Google sign-in, then the intranet login with the account's ID token. On success the app goes
 * home; otherwise the message shows and the login screen stays.
 */
public class LoginFragment extends Fragment {

    private GoogleSignInClient googleSignInClient;
    private ActivityResultLauncher<Intent> signInLauncher;
    private TextView statusText;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without requestIdToken, getIdToken returns null and the intranet login would receive no
        // token. The token is issued for the client ID from the build configuration.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BuildConfig.WEB_CLIENT_ID)
                .requestEmail()
                .build();
        googleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);
        // The launcher is registered in onCreate because registerForActivityResult must be called
        // before the fragment is started.
        signInLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.getData())));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        statusText = view.findViewById(R.id.status_text);
        // Each tap starts a fresh sign-in intent from the same client.
        view.findViewById(R.id.sign_in_button).setOnClickListener(v -> signInLauncher.launch(googleSignInClient.getSignInIntent()));
        return view;
    }

    private void handleSignInResult(Task<GoogleSignInAccount> task) {
        GoogleSignInAccount account;
        try {
            // getResult throws ApiException when sign-in failed or was cancelled, so a null
            // account never reaches the code below.
            account = task.getResult(ApiException.class);
        } catch (ApiException e) {
            showError("Google-innlogging feilet (kode " + e.getStatusCode() + ")");
            return;
        }
        // The status text shows progress while the intranet login runs asynchronously.
        statusText.setText("Logger inn...");
        // A missing photo is passed as null, not as the string "null".
        String photoUrl = account.getPhotoUrl() != null ? account.getPhotoUrl().toString() : null;
        AuthRepository.loginToWordPress(account.getIdToken(), account.getEmail(), account.getDisplayName(), photoUrl,
                new AuthRepository.AuthCallback() {
                    @Override
                    public void onSuccess(String role) {
                        // findNavController on a detached fragment throws, so a late answer after
                        // the user left is dropped.
                        if (!isAdded()) return;
                        NavHostFragment.findNavController(LoginFragment.this).navigate(R.id.action_login_to_home);
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // A late error is dropped for the same reason, since showError touches
                        // views and the context.
                        if (!isAdded()) return;
                        showError(errorMessage);
                    }
                });
    }

    /**
     * The status text keeps the message on screen after the toast fades.
     */
    private void showError(String message) {
        statusText.setText(message);
        Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
    }
}
