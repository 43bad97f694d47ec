/*
 * Callbacks that put the device's power, fan mode and level, ionisation, filter state, particle
 * level, humidity and temperature on screen, and close the screen.
 */
package com.rentador.airviaconnect;

/**
 * What OperationPresenter shows of the device's reports.
 */
public interface IOperationView {
    void onoffShow(boolean isOn);

    void windShow(boolean isAuto, int level);

    void anionShow(boolean isOn);

    void showFilterExpired(boolean expired);

    void pmShow(int level);

    void showHumidity(String humidity);

    void showTemperature(String temperature);

    void finishActivity();
}
