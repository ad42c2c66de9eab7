/*
 * Single callback an adapter implements so its rows can be rebuilt on demand.
 */
package com.belvenix.mobile.zsxnclient.adapter;

public interface AdapterReloader {

    public abstract void onReload();

}
