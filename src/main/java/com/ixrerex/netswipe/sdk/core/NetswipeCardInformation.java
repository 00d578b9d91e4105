/*
 * Holds card details as strings plus a detected type value, and can be passed between Android
 * components as a Parcelable. Calling a(String) stores the number, derives f and b from it through
 * h, and sets h_2 when f is missing from the list g given to the constructor. Parceling carries a,
 * b, f, c, d and e in that order. g and h_2 are not written, so a rebuilt copy has a null g and a
 * false h_2.
 */
package com.ixrerex.netswipe.sdk.core;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixrerex.netswipe.sdk.b.h;

import java.util.ArrayList;

public class NetswipeCardInformation implements Parcelable {

    /**
     * Android reads this static field to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new c();
    private String d;
    private String a;
    private String b;
    private com.ixrerex.netswipe.sdk.c.a_2 f = com.ixrerex.netswipe.sdk.c.a_2.UNKNOWN;
    private String c;
    private String e;
    private ArrayList g;
    // true when the detected card type is not in the list given to the constructor
    private boolean h_2 = false;

    /**
     * These reads must follow the same order as writeToParcel. Any change to one side needs the
     * same change to the other.
     */
    public NetswipeCardInformation(Parcel parcel) {
        this.a = parcel.readString();
        this.b = parcel.readString();
        this.f = (com.ixrerex.netswipe.sdk.c.a_2) parcel.readSerializable();
        this.c = parcel.readString();
        this.d = parcel.readString();
        this.e = parcel.readString();
    }

    public NetswipeCardInformation(ArrayList g) {
        this.g = g;
    }

    public String a() {
        return this.a;
    }

    /**
     * f has to be set first, because both the membership check and the derivation of b use it. g
     * must be non-null here, which holds for instances built with the list constructor.
     */
    public void a(String number) {
        this.a = number;
        this.f = h.b(number);
        this.h_2 = !this.g.contains(this.f);
        this.b = h.a(number, this.f);
    }

    public String b() {
        return this.b;
    }

    public void b(String value) {
        this.c = value;
    }

    public com.ixrerex.netswipe.sdk.c.a_2 c() {
        return this.f;
    }

    public void c(String value) {
        this.d = value;
    }

    public String d() {
        return this.c;
    }

    public void d(String value) {
        this.e = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String e() {
        return this.d;
    }

    public boolean f() {
        return this.h_2;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(this.a);
        parcel.writeString(this.b);
        // writeSerializable requires the type value to be Serializable, and the constructor casts
        // it back after readSerializable.
        parcel.writeSerializable(this.f);
        parcel.writeString(this.c);
        parcel.writeString(this.d);
        parcel.writeString(this.e);
    }
}
