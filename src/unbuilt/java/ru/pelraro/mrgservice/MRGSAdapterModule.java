/*
 * Abstract base that implements o_2's four Activity methods as empty bodies, so subclasses
 * override only the ones they need.
 */
package ru.pelraro.mrgservice;

import android.app.Activity;

/**
 * MRGService module that relies on an Activity
 */
public abstract class MRGSAdapterModule implements o_2 {
    @Override
    public void a(Activity activity) {

    }

    @Override
    public void f(Activity activity) {

    }

    @Override
    public void e(Activity activity) {

    }

    @Override
    public void d(Activity activity) {

    }
}
