package com.eltenix.analytics.internal.platform.repository;

/**
 * Facts about the device: identifiers, screen, locale and build constants.
 */
public interface IDeviceRepository {

    /**
     * One of the codes of DeviceType.
     */
    int getDeviceType();

    double getScreenInches();

    /**
     * "WIDTHxHEIGHT" with the larger side first.
     */
    String getScreenResolution();

    String getAndroidId();

    String getDeviceVersionKey();

    String getEltenixUDID();

    String getLanguage();

    String getMacAddress();

    String getManufacturer();

    String getModel();

    String getODIN();

    String getOsKey();

    int getScreenDPI();

    int getTimezoneOffset();

    String getUserAgent();

    boolean isRooted();
}
