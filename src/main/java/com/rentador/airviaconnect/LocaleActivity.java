/*
 * Gives each screen a base context built from a copy of the current configuration with the stored
 * language as its locale, so every resource lookup resolves in that language.
 */
package com.rentador.airviaconnect;

import android.content.Context;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Locale;

/**
 * Base of the app's screens: each shows in the language that SettingsRepository stores.
 */
public class LocaleActivity extends AppCompatActivity {
    private static final String PREFERENCES = "settings";
    protected SettingsRepository settingsRepository;

    @Override
    protected void attachBaseContext(Context base) {
        // Created here, before onCreate runs, so subclasses find it ready.
        settingsRepository = new SettingsRepository(base.getSharedPreferences(PREFERENCES, MODE_PRIVATE));
        Configuration configuration = new Configuration(base.getResources().getConfiguration());
        configuration.setLocale(new Locale(settingsRepository.getLanguage()));
        super.attachBaseContext(base.createConfigurationContext(configuration));
    }
}
