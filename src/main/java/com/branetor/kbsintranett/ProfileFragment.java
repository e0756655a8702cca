/*
 * Shows the signed-in user's name, email, role and photo, all taken from the UserManager
 * singleton, along with the app's version. It has three buttons. Close goes back, update info
 * opens the form screen with formId 1, and logout signs out of the Google account. Only after that
 * sign-out task finishes does performLogout clear the local session and the network client and
 * move to the login screen.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class ProfileFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        ImageView btnClose = view.findViewById(R.id.btn_close_profile);
        ImageView profileImage = view.findViewById(R.id.profile_image);
        TextView profileName = view.findViewById(R.id.profile_name);
        TextView profileEmail = view.findViewById(R.id.profile_email);
        TextView profileRole = view.findViewById(R.id.profile_role);
        Button btnLogout = view.findViewById(R.id.btn_logout);
        Button btnUpdateInfo = view.findViewById(R.id.btn_update_info);
        TextView versionInfo = view.findViewById(R.id.tv_version_info);

        UserManager um = UserManager.getInstance();

        profileName.setText(um.getUserDisplayName());
        profileEmail.setText(um.getUserEmail());
        // Prefixes the role with the label "Rolle: ".
        profileRole.setText("Rolle: " + um.getUserRole());
        
        // Renders as "Versjon <versionName> (<versionCode>)", using the values from the build
        // configuration.
        versionInfo.setText("Versjon " + BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")");

        // When there is no photo URL, the layout's default image stays in place. Glide.with(this)
        // ties the image load to this fragment's lifecycle.
        if (um.getPhotoUrl() != null) {
            Glide.with(this)
                    .load(um.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into(profileImage);
        }

        btnClose.setOnClickListener(v -> Navigation.findNavController(view).navigateUp());

        btnUpdateInfo.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            // The form destination reads its form from the "formId" argument; this screen always
            // opens form 1.
            bundle.putInt("formId", 1);
            Navigation.findNavController(view).navigate(R.id.action_profile_to_form, bundle);
        });

        btnLogout.setOnClickListener(v -> performLogout());

        return view;
    }

    private void performLogout() {
        // Builds sign-in options with the web client id and email, so the client it creates can
        // sign out the Google account session.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(BuildConfig.WEB_CLIENT_ID)
                .requestEmail()
                .build();
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(requireActivity(), gso);

        // addOnCompleteListener runs whether sign-out succeeds or fails. Either way, the local
        // user is cleared, the Retrofit client is reset, and the app goes to the login screen, in
        // that order.
        mGoogleSignInClient.signOut().addOnCompleteListener(task -> {
            UserManager.getInstance().logout();
            RetrofitClient.clearClient();
            // The nav controller is found through the activity's nav host. requireActivity throws
            // if the fragment is no longer attached when the task completes.
            Navigation.findNavController(requireActivity(), R.id.nav_host_fragment).navigate(R.id.action_profile_to_login);
            Toast.makeText(getContext(), "Du er nå logget ut", Toast.LENGTH_SHORT).show();
        });
    }
}
