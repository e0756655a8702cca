/*
 * Ties the toolbar and the drawer's NavigationView to the NavController of the nav host fragment.
 * A destination listener then adjusts the drawer lock, the profile button and the drawer header on
 * every destination change. The header is refilled from the UserManager singleton at each
 * destination other than login, so it shows whoever signed in last. Up navigation reuses the same
 * AppBarConfiguration, which keeps the drawer icon on top-level screens.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.navigation.NavigationView;

/**
 * The start: toolbar, drawer and the navigation graph, which opens on the login screen. The drawer
 * and the profile button wait until the user has signed in; the drawer's header shows the user.
 */
public class MainActivity extends AppCompatActivity {

    private NavController navController;
    private AppBarConfiguration appBarConfiguration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawerLayout = findViewById(R.id.drawer_layout);
        NavigationView navView = findViewById(R.id.nav_view);
        // The cast requires the layout's nav_host_fragment to be a NavHostFragment.
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        navController = navHostFragment.getNavController();

        // On these top-level destinations the toolbar shows the drawer toggle and no Up arrow. Any
        // other destination, such as profile or event creation, gets an Up arrow that pops back.
        appBarConfiguration = new AppBarConfiguration.Builder(R.id.navigation_login, R.id.navigation_home,
                R.id.navigation_tasks, R.id.navigation_calendar_full, R.id.navigation_news_full,
                R.id.navigation_forms, R.id.navigation_handbook)
                .setOpenableLayout(drawerLayout)
                .build();
        NavigationUI.setupActionBarWithNavController(this, navController, appBarConfiguration);
        NavigationUI.setupWithNavController(navView, navController);

        // The profile screen is reached only through this button; it is not a drawer item.
        findViewById(R.id.btn_profile).setOnClickListener(v -> navController.navigate(R.id.navigation_profile));

        navController.addOnDestinationChangedListener((controller, destination, arguments) -> {
            boolean onLogin = destination.getId() == R.id.navigation_login;
            // Locking the drawer closed on login stops a swipe from opening it before anyone has
            // signed in.
            drawerLayout.setDrawerLockMode(onLogin ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
            // GONE rather than INVISIBLE, so the hidden button takes no toolbar space.
            findViewById(R.id.btn_profile).setVisibility(onLogin ? View.GONE : View.VISIBLE);
            // The header is refreshed on every non-login destination, which picks up the user as
            // soon as login navigates home.
            if (!onLogin) updateNavHeader(navView);
        });
    }

    private void updateNavHeader(NavigationView navView) {
        UserManager um = UserManager.getInstance();
        ((TextView) navView.getHeaderView(0).findViewById(R.id.nav_header_name)).setText(um.getUserDisplayName());
        ((TextView) navView.getHeaderView(0).findViewById(R.id.nav_header_email)).setText(um.getUserEmail());
        // When there is no photo URL, Glide is not called and the image view keeps whatever it
        // already shows.
        if (um.getPhotoUrl() != null) {
            Glide.with(this)
                    .load(um.getPhotoUrl())
                    .apply(RequestOptions.circleCropTransform())
                    .into((ImageView) navView.getHeaderView(0).findViewById(R.id.nav_header_image));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // navigateUp opens the drawer on top-level destinations and pops the back stack elsewhere.
        // super is used only when neither applies.
        return NavigationUI.navigateUp(navController, appBarConfiguration) || super.onSupportNavigateUp();
    }
}
