/*
 * Keeps the chosen UI language code in SharedPreferences and lists the codes on offer.
 */
package com.rentador.airviaconnect;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class SettingsRepository {
    public static final String LANG_KEY = "LANG_KEY";
    SharedPreferences sharedPreferences;

    public SettingsRepository(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    String getLanguage() {
        // Falls back to "en" when no language has been saved.
        return sharedPreferences.getString(LANG_KEY, "en");
    }

    List<String> getLanguages() {
        List<String> langs = new ArrayList<>();
        langs.add("en");
        langs.add("es");
        langs.add("fr");
        return langs;
    }

    void setLanguage(String language) {
        // apply updates the in-memory value at once and writes to disk in the background.
        sharedPreferences.edit().putString(LANG_KEY, language).apply();
    }
}
